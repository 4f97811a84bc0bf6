package self.research.ontology.owlEditor.service.infer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.service.MainGraphRevisionService;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.SparqlQueryScope;
import self.research.ontology.owlEditor.service.StorageManager;

/**
 * Snapshot reads straight from the project repository, scoped to the graphs of a {@link SparqlQueryScope}.
 *
 * <p>The draft revision combines the stored draft graph version with the dataset's draft write stamp. The main
 * revision combines the main graph revision with the published graph version.
 */
@SuppressWarnings("deprecation")
@Component
public class RepositoryInferenceSource implements InferenceSource {

  private final SparqlDatasetService datasetService;
  @Autowired(required = false)
  private StorageManager storageManager;
  @Autowired(required = false)
  private MainGraphRevisionService mainGraphRevisionService;

  public RepositoryInferenceSource(SparqlDatasetService datasetService) {
    this.datasetService = datasetService;
  }

  @Override
  public String revision(SparqlQueryScope scope, String userId) {
    String projectId = scope.projectId();
    if (scope.draft()) {
      // Without a storage manager the persisted part is 0, so a draft revision reads like
      // "draft:0.5". With draft version 3 and write stamp 5 it is "draft:3.5".
      long persisted = storageManager != null
          ? storageManager.getDraftGraphVersion(projectId, userId) : 0L;
      return "draft:" + persisted + "." + datasetService.getDraftWriteStamp(projectId, userId);
    }

    // Main scope: main graph revision followed by the published graph version; -1 when a service is absent.
    long mainRevision = mainGraphRevisionService != null ? mainGraphRevisionService.getRevision(projectId) : -1L;
    long publishedVersion = storageManager != null ? storageManager.getPublicGraphVersion(projectId) : -1L;
    // With both services absent this gives "main:-1.-1". The "draft:" and "main:" prefixes keep a
    // draft revision from ever equalling a main one.
    return "main:" + mainRevision + "." + publishedVersion;
  }

  @Override
  public List<Statement> read(SparqlQueryScope scope, int maxStatements) {
    // An empty graph list gives an empty context array, which RDF4J reads as every context in the
    // repository.
    IRI[] contexts = scope.graphs().stream()
        .map(g -> SimpleValueFactory.getInstance().createIRI(g))
        .toArray(IRI[]::new);
    List<Statement> out = new ArrayList<>();
    try (RepositoryConnection conn = datasetService.getRepository(scope.projectId()).getConnection();
        RepositoryResult<Statement> result = conn.getStatements(null, null, null, false, contexts)) {
      while (result.hasNext()) {
        out.add(result.next());
        // The check runs after adding, so exactly maxStatements triples still pass. Statement
        // maxStatements+1 throws, and try-with-resources closes the result and the connection.
        if (out.size() > maxStatements) {
          throw new InferenceException("too_large",
              "The ontology has more than " + maxStatements
                  + " triples, which is above the limit for inferred queries.");
        }
      }
    }
    return out;
  }
}
