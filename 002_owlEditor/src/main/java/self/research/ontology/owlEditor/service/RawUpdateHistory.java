package self.research.ontology.owlEditor.service;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;
import self.research.ontology.owlEditor.service.delta.CanonicalGraph;

/**
 * History for raw SPARQL updates: snapshot the graph before the update runs, snapshot it again
 * afterwards, and record the difference as a manual entry carrying the exact before/after delta.
 */
@Component
public class RawUpdateHistory {

    private static final Logger log = LoggerFactory.getLogger(RawUpdateHistory.class);

    private final SparqlDatasetService datasetService;

    /** Optional; without it nothing is snapshotted or recorded. */
    @Autowired(required = false)
    @Nullable
    private OntologyHistoryService historyService;

    /** Optional and lazily injected; used only for draft writes. */
    @Autowired(required = false)
    @Lazy
    @Nullable
    private DraftTrackingService draftTrackingService;

    /**
     * When it is authoritative for a project, public snapshots are taken from the OWLAPI ontology
     * cache instead of the triple store.
     */
    @Autowired(required = false)
    @Nullable
    private DesktopOwlApiMutationService desktopOwlApi;

    @Autowired(required = false)
    @Nullable
    private ProjectOntologyCache ontologyCache;

    public RawUpdateHistory(SparqlDatasetService datasetService) {
        this.datasetService = datasetService;
    }

    /** True when a change can actually be recorded — lets the caller skip the work when it can't. */
    public boolean enabled() {
        // Only the history service is required. Draft tracking, the OWLAPI service and the cache
        // may all be absent.
        return historyService != null;
    }

    /**
     * Snapshot the graph the update will write into (draft sandbox, or the public graph), or null
     * when no history is kept or the read fails; either way nothing is recorded afterwards.
     */
    public Model snapshot(String projectId, boolean draft, String userId) {
        return snapshot(projectId, draft, userId, false);
    }

    /**
     * As {@link #snapshot(String, boolean, String)}; {@code unbounded} drops the triple limit on
     * draft reads.
     */
    public Model snapshot(String projectId, boolean draft, String userId, boolean unbounded) {
        if (historyService == null) return null;
        // The draft graph is looked up per user, so without a user id there is nothing to read.
        // The null result makes record skip later.
        if (draft && (userId == null || userId.isBlank())) return null;
        try {
            // Public writes on a project the OWLAPI service reports as authoritative are read from
            // the ontology cache. An empty result becomes null, and nothing is recorded.
            if (!draft && desktopOwlApi != null && desktopOwlApi.isAuthoritative(projectId)) {
                return OwlApiModelSnapshot.of(ontologyCache, projectId).orElse(null);
            }
            return draft ? readDraft(projectId, userId, unbounded) : readPublic(projectId);
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not read the graph before the raw update for project {}: {}", projectId, e.getMessage());
            return null;
        }
    }

    /**
     * Take a fresh snapshot and record the change from {@code before} to it. Graphs within the
     * whole-graph limit are canonicalised first; rule changes are scoped to the rule's graph slice.
     */
    public void record(String projectId, boolean draft, String userId, String username,
                       Model before) {
        record(projectId, draft, userId, username, before, null);
    }

    /** Record using an already-resolved provenance envelope. */
    public void record(String projectId, boolean draft, String userId, String username,
                       Model before, ChangeOrigin base) {
        // A null before-snapshot means the snapshot step declined or failed, so nothing is
        // recorded.
        if (before == null || historyService == null) return;
        boolean rule = base != null && base.ruleNote() != null;
        // Rule records read the draft graph without the triple limit.
        Model after = snapshot(projectId, draft, userId, rule);
        if (after == null) return;
        if (rule) {
            // Index 0 holds the scoped before-graph and index 1 the scoped after-graph.
            Model[] scoped = RuleGraphScope.pair(before, after);
            recordRule(projectId, draft, userId, username, scoped[0], scoped[1], base);
            return;
        }
        // A bounded draft read returns at most the limit plus one triples. With a limit of N, a
        // truncated read yields N+1, fails this check and is left uncanonicalised.
        boolean stable = before.size() <= Limit.WHOLE_GRAPH_MAX_TRIPLES.value()
                && after.size() <= Limit.WHOLE_GRAPH_MAX_TRIPLES.value();
        Model oldSide = stable ? CanonicalGraph.canonicalise(before) : before;
        Model newSide = stable ? CanonicalGraph.canonicalise(after) : after;
        // The exact delta is built from the raw before and after models, not the canonicalised
        // sides.
        ChangeOrigin origin = ExactOrigins.withDelta(
                base == null ? ChangeOrigin.manual() : base, before, after);
        // Draft tracking applies only when no enclosing draft record scope is active.
        boolean eligible = new CodeViewHistoryRecorder(historyService, draft && !DraftRecordScope.active() ? draftTrackingService : null)
                .record(projectId, userId, username,
                        oldSide,
                        newSide,
                        draft, origin, false);
        // A change too large to canonicalise counts as observed even when the recorder reports it
        // ineligible.
        DraftRecordScope.observed(origin.changeSetId(), eligible || !stable);
    }

    private void recordRule(
            String projectId,
            boolean draft,
            String userId,
            String username,
            Model before,
            Model after,
            ChangeOrigin base
    ) {
        ChangeOrigin origin = ExactOrigins.withRuleDelta(base, before, after);
        // Rule changes are always canonicalised with no size check, since their draft snapshot was
        // read without the limit.
        boolean eligible = new CodeViewHistoryRecorder(historyService, draft && !DraftRecordScope.active() ? draftTrackingService : null)
                .record(
                        projectId,
                        userId,
                        username,
                        CanonicalGraph.canonicalise(before),
                        CanonicalGraph.canonicalise(after),
                        draft,
                        origin,
                        false
                );
        DraftRecordScope.observed(origin.changeSetId(), eligible);
    }

    private Model readPublic(String projectId) {
        // The query result is closed when the model has been built.
        try (GraphQueryResult result = datasetService.execConstructAll(projectId)) {
            return QueryResults.asModel(result);
        }
    }

    private Model readDraft(String projectId, String userId, boolean unbounded) {
        SparqlDatasetService.ProjectGraphTarget target = datasetService.graphTarget(projectId);
        String graph = datasetService.getDraftGraphUri(projectId, userId);
        // The limit is one above the whole-graph maximum, so a graph that exceeds it can be told
        // apart from one exactly at the maximum. The graph URI is placed into the query text as
        // is.
        String query = "CONSTRUCT { ?s ?p ?o } FROM <" + graph + "> WHERE { ?s ?p ?o }"
                + (unbounded ? "" : " LIMIT " + (Limit.WHOLE_GRAPH_MAX_TRIPLES.value() + 1));
        // The connection is closed once the model has been built.
        try (RepositoryConnection connection = TolerantRdfParsing.apply(target.repository().getConnection())) {
            return QueryResults.asModel(connection.prepareGraphQuery(query).evaluate());
        }
    }
}
