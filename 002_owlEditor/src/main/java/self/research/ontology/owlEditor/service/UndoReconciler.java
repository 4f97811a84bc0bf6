package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.UndoIntentDocument;
import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Completes or settles undo operations that were interrupted, by checking each step of the
 * recorded change against the current state.
 *
 * <p>Only steps still at their source state (or re-runnable steps) are applied. A step at its
 * target state already ran; a step in a conflicting state belongs to changes made since, and the
 * operation is handed over for someone to look at instead of being overwritten.
 */
@Service
public class UndoReconciler {

    private static final Logger log = LoggerFactory.getLogger(UndoReconciler.class);

    /** Where one step stands: before the operation (source), after it (target), or elsewhere. */
    enum State { SOURCE, TARGET, CONFLICT, UNKNOWN, ALWAYS }

    /**
     * One step of an operation. {@code data} marks steps whose state tells whether the operation
     * already ran them; the others are re-runnable bookkeeping.
     */
    private record Step(State state, boolean data, Runnable apply) {}

    private record EntryPlan(HistoryChange entry, RollbackMutationPlanner.Plan plan, List<Step> steps) {}

    private final UndoIntentService intents;
    private final HistorySyncService historySync;
    private final RollbackMutationPlanner planner;
    private final RollbackGraphFacts facts;
    private final OntologyMutationService mutations;
    private final RollbackActionRunner actions;
    private final ProjectWriteLockRegistry locks;

    public UndoReconciler(UndoIntentService intents, HistorySyncService historySync,
                          RollbackMutationPlanner planner, RollbackGraphFacts facts,
                          OntologyMutationService mutations, RollbackActionRunner actions,
                          ProjectWriteLockRegistry locks) {
        this.intents = intents;
        this.historySync = historySync;
        this.planner = planner;
        this.facts = facts;
        this.mutations = mutations;
        this.actions = actions;
        this.locks = locks;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void reconcileOnStartup() {
        try {
            Map<String, Integer> perProject = new LinkedHashMap<>();
            intents.unresolvedEverywhere().forEach(intent ->
                perProject.merge(intent.getProjectId(), 1, Integer::sum));
            for (String projectId : perProject.keySet()) {
                try {
                    locks.runExclusive(projectId, () -> resolveLocked(projectId));
                } catch (Exception e) {
                    log.error("[UNDO] Could not reconcile interrupted undo operations of project {}: {}",
                            projectId, e.getMessage(), e);
                }
            }
        } catch (RuntimeException e) {
            log.error("[UNDO] Startup reconciliation of undo operations failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Resolves every unfinished undo operation of the project. The caller must hold the
     * project's write lock.
     *
     * @return how many interrupted undo operations were resolved.
     */
    public int resolveLocked(String projectId) {
        int resolved = 0;
        // Every unresolved intent counts, whether it ends committed, failed or handed over;
        // reconcile never lets a runtime failure escape.
        for (UndoIntentDocument intent : intents.unresolved(projectId)) {
            reconcile(intent);
            resolved++;
        }
        return resolved;
    }

    /**
     * Any runtime failure while deciding hands the intent over, so one bad intent never stops the
     * loop.
     */
    void reconcile(UndoIntentDocument intent) {
        try {
            decide(intent);
        } catch (RuntimeException e) {
            log.error("[UNDO] Reconciling undo operation {} failed: {}", intent.getId(), e.getMessage(), e);
            intents.needsAttention(intent,
                    "It could not be checked after the interruption: " + e.getMessage());
        }
    }

    private void decide(UndoIntentDocument intent) {
        boolean undo = "UNDO".equals(intent.getDirection());
        List<EntryPlan> plans = new ArrayList<>();
        // A null id list counts as empty, and ids whose entry can't be loaded are skipped.
        for (String id : intent.getChangeIds() == null ? List.<String>of() : intent.getChangeIds()) {
            HistoryChange entry = historySync.getHistoryChange(id);
            if (entry != null) plans.add(plan(intent.getProjectId(), entry, undo, intent.getUndoAuditId()));
        }
        if (plans.isEmpty()) {
            intents.fail(intent, "Nothing had been recorded for this request, so nothing was changed");
            return;
        }
        List<Step> steps = plans.stream().flatMap(p -> p.steps().stream()).toList();

        boolean notStarted = intent.getStage() == null || intent.getStage() == UndoIntentDocument.Stage.STARTED;
        // A step whose state can't be checked can only be settled safely if nothing had started.
        if (steps.stream().anyMatch(s -> s.state() == State.UNKNOWN)) {
            if (notStarted) {
                intents.fail(intent, "The request stopped before it started changing anything");
            } else {
                intents.needsAttention(intent,
                        "This kind of change can't be checked after an interruption");
            }
            return;
        }
        // Only data steps tell whether the work ran; ALWAYS action steps never do.
        List<Step> data = steps.stream().filter(Step::data).toList();

        // A single conflicting data step hands the whole operation over, even when others reached
        // their target.
        if (data.stream().anyMatch(s -> s.state() == State.CONFLICT)
                || historyContradicts(plans, data, undo)) {
            intents.needsAttention(intent, "The ontology no longer matches the recorded change");
            return;
        }
        // No data step reached its target: nothing was applied.
        if (data.stream().noneMatch(s -> s.state() == State.TARGET)) {
            intents.fail(intent, "The request stopped before anything was applied, so it is safe to try again");
            return;
        }

        // Apply each step still at its source state (or re-runnable regardless), then mark the
        // entries. A step already at its target state is left untouched.
        int applied = 0;
        for (EntryPlan p : plans) {
            for (Step s : p.steps()) {
                if (s.state() != State.SOURCE && s.state() != State.ALWAYS) continue;
                s.apply().run();
                applied++;
            }
            // Each entry is marked right after its own steps, so a failure later leaves earlier
            // entries marked; reconcile then hands the intent over.
            markHistory(p, undo, intent.getAuditId());
        }
        log.warn("[UNDO] Finished interrupted undo operation {} after restart ({} step(s) completed)",
                intent.getId(), applied);
        // The count passed is the number of entries, not of steps run.
        intents.commit(intent, intent.getAuditId(), plans.size());
    }

    /**
     * Some data step is at its source state, none at its target, yet the history already records
     * the entry as done in this direction: neither finishing nor aborting fits.
     */
    private boolean historyContradicts(List<EntryPlan> plans, List<Step> data, boolean undo) {
        boolean someSource = data.stream().anyMatch(s -> s.state() == State.SOURCE);
        // For an undo this means an entry is already reverted; for a redo, that an entry is not.
        boolean marked = plans.stream().anyMatch(p -> p.entry().isReverted() == undo);
        return someSource && marked
                && data.stream().noneMatch(s -> s.state() == State.TARGET);
    }

    private EntryPlan plan(String projectId, HistoryChange entry, boolean undo, String undoAuditId) {
        RollbackMutationPlanner.Plan plan = undo
                ? planner.planUndo(entry, RollbackMutationPlanner.active(entry))
                : planner.planRedo(entry, RollbackMutationPlanner.revertedBy(entry, undoAuditId));

        List<Step> steps = new ArrayList<>();
        // Writes go to the draft only when the entry belongs to a user's draft.
        boolean draft = entry.isDraft() && entry.getUserId() != null && !entry.getUserId().isBlank();
        // All raw updates form one step, so the entry is judged as fully at source, fully at
        // target, or in conflict.
        if (entry.carriesExactDelta()) {
            State state = graphState(projectId, entry, undo);
            steps.add(new Step(state, true,
                    () -> plan.rawUpdates().forEach(u -> mutations.applyRawUpdate(projectId, u, draft, entry.getUserId()))));
        } else if (!plan.mutations().isEmpty() || !plan.rawUpdates().isEmpty()) {
            // Without an exact delta the graph state of these mutations can't be checked.
            steps.add(new Step(State.UNKNOWN, true, () -> { }));
        }
        for (RollbackAction action : plan.actions()) {
            steps.add(actionStep(projectId, entry, action));
        }
        return new EntryPlan(entry, plan, steps);
    }

    /** TARGET when the delta already holds in the operation's direction, SOURCE when it holds before it, else CONFLICT. */
    private State graphState(String projectId, HistoryChange entry, boolean undo) {
        // The target is tested first, so a state matching both directions counts as already done.
        if (facts.deltaHolds(projectId, entry, !undo)) return State.TARGET;
        return facts.deltaHolds(projectId, entry, undo) ? State.SOURCE : State.CONFLICT;
    }

    /**
     * A document restore is a target step when the store already holds the restored document,
     * a source step when it still holds the expected one, and a conflict otherwise. Other action
     * kinds are always re-run.
     */
    private Step actionStep(String projectId, HistoryChange entry, RollbackAction action) {
        Runnable run = () -> actions.run(projectId, action, entry.isDraft(), entry.getUserId());
        if (!"document.restore".equals(action.type())) {
            return new Step(State.ALWAYS, false, run);
        }
        // Builds the end state of the restore, so holds can tell whether it already ran.
        RollbackAction target = action.document() == null
                ? RollbackAction.restoreDocument(action.store(), action.documentId(), action.expectedDocument(), null)
                : RollbackAction.restoreDocument(action.store(), action.documentId(), action.document(), action.document());
        if (actions.holds(projectId, target, entry.isDraft(), entry.getUserId())) return new Step(State.TARGET, true, run);
        // At its recorded source state -> finish; elsewhere -> conflict, never overwrite.
        boolean source = actions.holds(projectId, action, entry.isDraft(), entry.getUserId());
        return new Step(source ? State.SOURCE : State.CONFLICT, true, run);
    }

    private void markHistory(EntryPlan entryPlan, boolean undo, String auditId) {
        HistoryChange entry = entryPlan.entry();
        // The audit id is recorded only when undoing; a redo clears it.
        String audit = undo ? auditId : null;
        // Sub-changes are marked before the entry itself.
        historySync.setSubChangesReverted(entry.getId(), entryPlan.plan().handledSubChangeIds(), undo, audit);
        historySync.setEntryReverted(entry.getId(), undo, audit);
    }
}
