package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.util.Models;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import self.research.ontology.common.preview.PreviewStamp;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.service.delta.CanonicalGraph;
import self.research.ontology.owlEditor.service.delta.DeltaSparql;
import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * The production supports for rule import, adapted to the editor's own write
 * path.
 *
 * <p>Restores are written as raw SPARQL updates computed from an exact delta
 * of the rule subgraph, and verified against the graph afterwards.
 */
@Component
public class RuleImportLedger implements RuleService.ImportSupport {

    private final HistoryChangeRepository history;

    private final RawUpdateHistory raw;

    private final OntologyMutationService mutations;

    private final ProjectWriteLockRegistry locks;

    private final OntologyVersionStamps stamps;

    @Autowired
    public RuleImportLedger(HistoryChangeRepository history,
            RawUpdateHistory raw,
            @Lazy OntologyMutationService mutations,
            ProjectWriteLockRegistry locks,
            @Autowired(required = false) OntologyVersionStamps stamps) {
        // stamps may be null when no such bean exists; stamp then returns null.
        this.history = history;
        this.raw = raw;
        // This is injected lazily, so it is first resolved when a restore has a non-empty delta to
        // write.
        this.mutations = mutations;
        this.locks = locks;
        this.stamps = stamps;
    }

    @Override
    public <T> T exclusive(String projectId, Callable<T> work) throws Exception {
        return locks.runExclusive(projectId, work);
    }

    @Override
    public List<HistoryChange> byImportId(String projectId, String importId) {
        return history.findByProjectIdAndImportId(projectId, importId);
    }

    @Override
    public boolean recorded(String projectId, String changeSetId) {
        // Recorded only when at least one history row carries an exact delta.
        List<HistoryChange> entries = history.findByProjectIdAndChangeSetIdOrderByTimestampDesc(projectId, changeSetId);
        return !entries.isEmpty() && entries.stream().anyMatch(HistoryChange::carriesExactDelta);
    }

    @Override
    public Model snapshot(String projectId, boolean draft, String userId) {
        // acceptPartialRead is fixed at true here rather than passed in by callers.
        return raw.snapshot(projectId, draft, userId, true);
    }

    @Override
    public void restore(String projectId, boolean draft, String userId, Model before) {
        // A null read aborts before anything is written.
        Model after = raw.snapshot(projectId, draft, userId, true);
        if (after == null) {
            throw new IllegalStateException("The graph could not be read to put it back");
        }

        // Only the rule subgraph and its declarations are diffed. Changes elsewhere in the graph
        // since before was taken are left as they are.
        Model[] scoped = RuleGraphScope.pair(before, after);
        ExactDelta delta = ExactDelta.between(CanonicalGraph.canonicalise(scoped[0]),
                CanonicalGraph.canonicalise(scoped[1]));
        // An empty delta skips the write, but the verification below still runs.
        if (!delta.isEmpty()) {
            // Raw update so the reversed delta is written triple for triple,
            // rule blank nodes included.
            mutations.applyRawUpdate(projectId, DeltaSparql.reverse(delta), draft, userId);
        }

        // Verify against the graph as it IS, not against the delta just applied:
        // a delta that did not execute is exactly what this check must see.
        Model again = raw.snapshot(projectId, draft, userId, true);
        // before is scoped again against the new snapshot, because the declaration set depends on
        // both sides.
        Model[] check = RuleGraphScope.pair(before, again);
        if (!Models.isomorphic(CanonicalGraph.canonicalise(check[0]),
                CanonicalGraph.canonicalise(check[1]))) {
            throw new IllegalStateException("The graph could not be put back exactly");
        }
    }

    @Override
    public PreviewStamp stamp(String projectId, boolean draft, String userId) {
        return stamps == null ? null : stamps.current(projectId, draft, userId);
    }
}
