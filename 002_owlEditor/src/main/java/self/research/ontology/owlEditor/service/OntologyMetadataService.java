package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.util.SparqlSafety;

/**
 * A project's ontology header and prefixes: the ontology IRI and version IRI (the
 * {@code owl:Ontology} node of the main graph, or of the user's draft graph), the prefix
 * declarations, and the cached summary of the project record.
 *
 * <p>Prefixes are not triples: those of the main graph are kept by {@link SparqlDatasetService},
 * those of a draft on its {@link DraftSession}.
 */
@Service
@Slf4j
public class OntologyMetadataService {

    /** The prefixes every project has; a deleted one falls back to its namespace here. */
    public static final Map<String, String> STANDARD_PREFIXES = Map.of(
            "rdf", RDF.NAMESPACE, "rdfs", RDFS.NAMESPACE, "owl", OWL.NAMESPACE, "xsd", XSD.NAMESPACE);

    private static final String PREFIXES = "PREFIX owl: <" + OWL.NAMESPACE + ">\n";

    private final SparqlDatasetService datasetService;
    private final OntologyMutationService mutationService;
    private final OntologyIndexService indexService;
    private final ProjectMetadataService projectMetadata;
    private final DraftSessionRepository sessions;

    public OntologyMetadataService(SparqlDatasetService datasetService,
                                   OntologyMutationService mutationService,
                                   OntologyIndexService indexService,
                                   ProjectMetadataService projectMetadata,
                                   DraftSessionRepository sessions) {
        this.datasetService = datasetService;
        this.mutationService = mutationService;
        this.indexService = indexService;
        this.projectMetadata = projectMetadata;
        this.sessions = sessions;
    }

    /** The ontology IRI of the main graph, or of {@code userId}'s draft; null when it has none. */
    public String currentOntologyIri(String projectId, boolean draft, String userId) {
        return ontologyNode(projectId, draft, userId).filter(Value::isIRI).map(Value::stringValue).orElse(null);
    }

    /**
     * Moves the ontology header to {@code ontologyIri} and sets its version IRI: null keeps the
     * current one, blank removes it. One history row, none while a rollback runs.
     *
     * @throws IllegalArgumentException when an IRI is not usable or the graph has no ontology;
     *         nothing is written then
     */
    public void updateOntologyIRIs(String projectId, String ontologyIri, String versionIri,
                                   boolean draft, String userId, String username) {
        String iri = SparqlSafety.safeIri(ontologyIri);
        boolean dropVersion = versionIri != null && versionIri.isBlank();
        if (draft) {
            mutationService.readyDraft(projectId, userId);
        }
        if (ontologyNode(projectId, draft, userId).isEmpty()) {
            throw new IllegalArgumentException("Project " + projectId + (draft ? " (draft)" : "")
                    + " has no ontology (no owl:Ontology node), so its IRI cannot be set");
        }
        StringBuilder sparql = new StringBuilder(PREFIXES)
                .append("DELETE { ?o ?p ?v } INSERT { <").append(iri).append("> ?p ?v } ")
                .append("WHERE { ?o a owl:Ontology ; ?p ?v }");
        if (versionIri != null) {
            sparql.append(" ;\n").append(PREFIXES)
                    .append("DELETE WHERE { <").append(iri).append("> owl:versionIRI ?old }");
            if (!dropVersion) {
                sparql.append(" ;\n").append(PREFIXES).append("INSERT DATA { <").append(iri)
                        .append("> owl:versionIRI <").append(SparqlSafety.safeIri(versionIri)).append("> }");
            }
        }
        if (PrefixRollbackActions.historySuppressed()) {
            mutationService.applyRawUpdate(projectId, sparql.toString(), draft, userId);
        } else {
            mutationService.applyRawUpdateWithHistory(projectId, sparql.toString(), draft, userId, username);
        }
        log.info("[METADATA] Ontology IRI of project {}{} set to {} (version {}) by {}",
                projectId, draft ? " (draft)" : "", iri, versionIri, userId);
        if (!draft) {
            try {
                refreshOntologyMetadata(projectId);
            } catch (RuntimeException e) {
                log.warn("[METADATA] Could not refresh the summary of project {}: {}", projectId, e.getMessage());
            }
        }
    }

    /** The caller's prefixes (their draft's when they read it), as {@code prefix}/{@code namespace} entries. */
    public List<Map<String, String>> getPrefixes(String projectId) {
        List<Map<String, String>> entries = new ArrayList<>();
        datasetService.getPrefixes(projectId)
                .forEach((prefix, namespace) -> entries.add(Map.of("prefix", prefix, "namespace", namespace)));
        return entries;
    }

    /** Sets {@code prefix} to {@code namespace}; a different {@code oldPrefix} is renamed to it. */
    public void updatePrefix(String projectId, String prefix, String namespace, String oldPrefix,
                             boolean draft, String draftOwner, String userId, String username) {
        editPrefixes(projectId, draft, draftOwner, prefixes -> {
            if (oldPrefix != null) {
                prefixes.remove(oldPrefix);
            }
            prefixes.put(prefix, namespace);
        });
        log.info("[METADATA] Prefix {}: <{}> set in project {}{} by {} ({})",
                prefix, namespace, projectId, draft ? " (draft)" : "", userId, username);
    }

    public void deletePrefix(String projectId, String prefix, boolean draft, String draftOwner,
                             String userId, String username) {
        editPrefixes(projectId, draft, draftOwner, prefixes -> prefixes.remove(prefix));
        log.info("[METADATA] Prefix {} deleted in project {}{} by {} ({})",
                prefix, projectId, draft ? " (draft)" : "", userId, username);
    }

    /** Recomputes the summary kept on the project record from the main graph. */
    public void refreshOntologyMetadata(String projectId) {
        projectMetadata.writeMeta(projectId, indexService.computeMetadata(projectId));
    }

    /** The {@code owl:Ontology} node (IRI or blank) of the main graph or of the user's draft graph. */
    private Optional<Value> ontologyNode(String projectId, boolean draft, String userId) {
        String graph = draft ? datasetService.getDraftGraphUri(projectId, userId)
                : SparqlDatasetService.mainGraphUri(projectId);
        try (TupleQueryResult rows = datasetService.select(List.of(graph),
                PREFIXES + "SELECT ?o WHERE { ?o a owl:Ontology } ORDER BY DESC(isIRI(?o)) LIMIT 1")) {
            return rows.hasNext() ? Optional.of(rows.next().getValue("o")) : Optional.empty();
        }
    }

    /** Applies {@code edit} to the prefixes of the main graph, or of the owner's draft. */
    private void editPrefixes(String projectId, boolean draft, String draftOwner,
                              Consumer<Map<String, String>> edit) {
        if (draft) {
            DraftSession session = sessions.findByProjectIdAndUserId(projectId, draftOwner)
                    .orElseThrow(() -> new DraftNotReadyException(
                            "There is no draft of project " + projectId + " for " + draftOwner));
            Map<String, String> prefixes = session.getPrefixes() == null || session.getPrefixes().isEmpty()
                    ? mainPrefixes(projectId) : new LinkedHashMap<>(session.getPrefixes());
            edit.accept(prefixes);
            session.setPrefixes(prefixes);
            sessions.save(session);
            return;
        }
        Map<String, String> prefixes = mainPrefixes(projectId);
        edit.accept(prefixes);
        List<Namespace> namespaces = new ArrayList<>();
        prefixes.forEach((prefix, namespace) -> namespaces.add(new SimpleNamespace(prefix, namespace)));
        datasetService.rememberPrefixes(projectId, namespaces);
    }

    /** The main graph's prefixes, whatever the current caller reads. */
    private Map<String, String> mainPrefixes(String projectId) {
        return new LinkedHashMap<>(datasetService.projectPrefixes(projectId));
    }
}
