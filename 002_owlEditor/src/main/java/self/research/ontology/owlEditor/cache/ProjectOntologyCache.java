package self.research.ontology.owlEditor.cache;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.common.admission.ReservationLedger;
import self.research.ontology.owlEditor.service.SparqlDatasetService;

/**
 * The projects' ontologies as OWL API objects, the most recently used few kept in memory.
 * {@link #get} only reports what is held; {@link #load} reads a project's main graph when it is
 * not held yet.
 */
@Component
@Slf4j
public class ProjectOntologyCache {

    /** A held ontology and the manager it belongs to. */
    public record CachedOntology(OWLOntologyManager manager, OWLOntology ontology) {}

    private final BoundedOntologyLru ontologies;
    private final SparqlDatasetService datasetService;

    public ProjectOntologyCache(@Value("${ontocode.ontology-cache.max-entries:8}") int maxEntries,
                                SparqlDatasetService datasetService) {
        this.ontologies = new BoundedOntologyLru(maxEntries, "projectOntologies");
        this.datasetService = datasetService;
    }

    @Autowired(required = false)
    void setCapacityLedger(ReservationLedger ledger) {
        ontologies.bindAccount(ledger.cacheAccount("projectOntologies"));
    }

    /** The held ontology of the project; empty when none is held. */
    public Optional<CachedOntology> get(String projectId) {
        return Optional.ofNullable(ontologies.get(projectId)).map(ProjectOntologyCache::cached);
    }

    public boolean has(String projectId) {
        return ontologies.get(projectId) != null;
    }

    /** The held ontology, read from the project's main graph first when none is held. */
    public CachedOntology load(String projectId) throws Exception {
        return cached(ontologies.getOrLoad(projectId, () -> {
            String rdfXml = datasetService.exportNamedGraph(projectId,
                    SparqlDatasetService.mainGraphUri(projectId), RDFFormat.RDFXML);
            OWLOntology loaded = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(
                    new StringDocumentSource(rdfXml), new OWLOntologyLoaderConfiguration()
                            .setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT));
            log.info("[CACHE] Loaded project {} ({} axioms)", projectId, loaded.getAxiomCount());
            return loaded;
        }));
    }

    /** Holds {@code ontology} as the project's, replacing what was held. */
    public void put(String projectId, OWLOntology ontology) {
        ontologies.put(projectId, ontology);
    }

    /** Forgets the project's ontology, after its main graph changed behind it. */
    public void invalidate(String projectId) {
        ontologies.remove(projectId);
    }

    private static CachedOntology cached(OWLOntology ontology) {
        return new CachedOntology(ontology.getOWLOntologyManager(), ontology);
    }
}
