package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.service.delta.DeltaSparql;
import self.research.ontology.owlEditor.service.delta.ExactDelta;
import self.research.ontology.owlEditor.service.delta.ExactReversal;
import self.research.ontology.owlEditor.service.spreadsheet.ImportTriples;
import self.research.ontology.owlEditor.util.SparqlSafety;

/**
 * What the graph a row wrote into (the main graph, or its author's draft) says now, as undo and
 * redo need to know it before they act.
 */
@Slf4j
@Service
public class RollbackGraphFacts {

    private static final int LOOKBACK = 200;
    private static final int REFERENCES = 200;

    private final SparqlDatasetService datasetService;
    private final HistoryChangeRepository history;
    private final RawUpdateHistory rawHistory;

    public RollbackGraphFacts(SparqlDatasetService datasetService, HistoryChangeRepository history,
                              RawUpdateHistory rawHistory) {
        this.datasetService = datasetService;
        this.history = history;
        this.rawHistory = rawHistory;
    }

    /**
     * Whether the row's exact delta stands in the graph as applied ({@code applied}: its inserted
     * statements there, its deleted ones gone) or as not applied (the other way round). A row
     * without a readable delta holds neither way.
     */
    public boolean deltaHolds(String projectId, HistoryChange change, boolean applied) {
        Optional<ExactDelta> delta = ExactReversal.deltaOf(change);
        if (delta.isEmpty()) return false;
        String graph = graphOf(projectId, change.isDraft(), change.getUserId());
        Model present = applied ? delta.get().inserted() : delta.get().deleted();
        Model absent = applied ? delta.get().deleted() : delta.get().inserted();
        if (!present.isEmpty() && !ask(graph, DeltaSparql.block("", present, true))) return false;
        Model ground = new LinkedHashModel();
        Model blank = new LinkedHashModel();
        absent.forEach(st -> (st.getSubject() instanceof BNode || st.getObject() instanceof BNode ? blank : ground).add(st));
        for (Statement st : ground) {
            if (ask(graph, DeltaSparql.block("", new LinkedHashModel(List.of(st)), true))) return false;
        }
        return blank.isEmpty() || !ask(graph, DeltaSparql.block("", blank, true));
    }

    /**
     * Whether nothing the row's exact delta deleted stands in the graph: none of its statements
     * without blank nodes, and none of its blank-node structures whole.
     */
    public boolean deletedGone(String projectId, HistoryChange change) {
        Optional<ExactDelta> delta = ExactReversal.deltaOf(change);
        if (delta.isEmpty() || delta.get().deleted().isEmpty()) return false;
        String graph = graphOf(projectId, change.isDraft(), change.getUserId());
        Map<BNode, Model> parts = DeltaSparql.structures(delta.get().deleted());
        Model ground = parts.remove(null);
        return (ground == null || ground.stream().noneMatch(st -> ask(graph,
                DeltaSparql.block("", new LinkedHashModel(List.of(st)), true))))
                && parts.values().stream().noneMatch(part -> ask(graph, DeltaSparql.block("", part, true)));
    }

    /**
     * Whether changes made by others after this rename name the entity's new IRI, so taking the
     * rename back would leave them pointing at nothing.
     */
    public boolean laterUsesNewName(String projectId, HistoryChange change) {
        if (RollbackMutationPlanner.kindOf(change) != RollbackMutationPlanner.Kind.RENAME
                || change.getNewValue() == null || change.getId() == null) {
            return false;
        }
        String name = change.getNewValue();
        for (HistoryChange later : history.findByProjectId(projectId,
                PageRequest.of(0, LOOKBACK, Sort.by(Sort.Direction.DESC, "timestamp")))) {
            if (change.getId().equals(later.getId())) return false;
            if (later.isReverted() || RollbackWorkSupport.isRollbackEntry(later)
                    || later.isDraft() != change.isDraft()
                    || later.getUserId() != null && later.getUserId().equalsIgnoreCase(change.getUserId())) {
                continue;
            }
            if (name.equals(later.getNewValue()) || later.getSubChanges() != null
                    && later.getSubChanges().stream().anyMatch(sub -> name.equals(sub.getNewValue()))) {
                return true;
            }
        }
        return false;
    }

    /** Whether this store records the exact delta of its changes (so a row without one is old or too large). */
    public boolean storeRecordsExact(String projectId, boolean draft) {
        return rawHistory.enabled();
    }

    /** Whether the IRI is the subject or object of any statement. */
    public boolean entityExists(String projectId, String iri, boolean draft, String userId) {
        if (iri == null || iri.isBlank()) return false;
        String term = "<" + SparqlSafety.safeIri(iri) + ">";
        return ask(graphOf(projectId, draft, userId),
                "{ { " + term + " ?p ?o } UNION { ?s ?p " + term + " } }");
    }

    /** Whether statements other than {@code own} point at the IRI from another subject. */
    public boolean referencedOutside(String projectId, String iri, boolean draft, String userId, Model own) {
        if (iri == null || iri.isBlank()) return false;
        String term = "<" + SparqlSafety.safeIri(iri) + ">";
        String query = "SELECT ?s ?p FROM <" + graphOf(projectId, draft, userId) + "> WHERE { ?s ?p " + term
                + " FILTER(?s != " + term + ") } LIMIT " + REFERENCES;
        var vf = SimpleValueFactory.getInstance();
        try (RepositoryConnection connection = datasetService.getRepository().getConnection();
             TupleQueryResult rows = connection.prepareTupleQuery(query).evaluate()) {
            for (BindingSet row : rows) {
                if (!(row.getValue("s") instanceof org.eclipse.rdf4j.model.Resource s)
                        || !own.contains(s, vf.createIRI(row.getValue("p").stringValue()), vf.createIRI(iri))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the entity has this value on this predicate; null when it can't be asked. */
    public Boolean statementPresent(String projectId, String iri, String predicate, String value,
                                    boolean draft, String userId) {
        if (iri == null || predicate == null || value == null) return null;
        try {
            return ask(graphOf(projectId, draft, userId), "{ <" + SparqlSafety.safeIri(iri) + "> <"
                    + SparqlSafety.safeIri(predicate) + "> ?v FILTER(str(?v) = "
                    + ImportTriples.literal(value, null, null) + ") }");
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not check a statement of {} in project {}: {}", iri, projectId, e.getMessage());
            return null;
        }
    }

    private String graphOf(String projectId, boolean draft, String userId) {
        return draft ? datasetService.getDraftGraphUri(projectId, userId) : SparqlDatasetService.mainGraphUri(projectId);
    }

    private boolean ask(String graph, String pattern) {
        try (RepositoryConnection connection = datasetService.getRepository().getConnection()) {
            return connection.prepareBooleanQuery("ASK { GRAPH <" + graph + "> " + pattern.trim() + " }").evaluate();
        }
    }
}
