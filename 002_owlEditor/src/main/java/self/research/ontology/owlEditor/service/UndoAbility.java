/*
 * Checks run in a fixed order and the first refusal wins, so a reverted entry reports "Already
 * undone" even when it is also a rollback entry. Spreadsheet imports and the EXACT, DOCUMENT and
 * MERGE kinds are accepted without a per-entity check, although DOCUMENT plans are first checked
 * for retired saved rules. Other kinds need an entity IRI, unless they are PREFIX, and an undo
 * plan with no unsupported steps. Reasons are text shown to the user.
 */
package self.research.ontology.owlEditor.service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetImportService;

/**
 * The single place that decides whether a history entry can be undone, and how to explain it.
 */
public final class UndoAbility {

    /**
     * Reason is null whenever undoable is true.
     */
    public record Result(boolean undoable, String reason) {}

    private static final RollbackMutationPlanner PLANNER = new RollbackMutationPlanner();

    private UndoAbility() {}

    public static Result of(HistoryChange change) {
        if (change.isReverted()) return new Result(false, "Already undone");
        if (RollbackWorkSupport.isRollbackEntry(change)) {
            return new Result(false, "This is an undo or redo, so it can't be undone itself");
        }
        if (change.isDraftDiscarded()) {
            return new Result(false, "That draft was discarded, so this change can't be redone");
        }
        if (change.getPublishedPrId() != null) {
            return new Result(false, "Part of a merged pull request. Revert the pull request instead");
        }
        if (RollbackWorkSupport.isPublicationEntry(change)) {
            return new Result(false, "This records a pull request being merged. Revert the pull request instead");
        }
        // This comes after the pull request checks, so a pull request message takes precedence
        // over a stored reason.
        if (change.getUndoBlockedReason() != null) {
            // A reason recorded on the entry itself is shown as it is.
            return new Result(false, change.getUndoBlockedReason());
        }
        // Imports are accepted here, before their kind is looked at.
        if (SpreadsheetImportService.isImportEntry(change.getOperationType())) {
            return new Result(true, null);
        }
        RollbackMutationPlanner.Kind kind = RollbackMutationPlanner.kindOf(change);
        if (kind == RollbackMutationPlanner.Kind.DOCUMENT) {
            // A plan that would touch retired saved rules is refused here.
            RollbackMutationPlanner.Plan plan = PLANNER.planUndo(change, RollbackMutationPlanner.active(change));
            // This planning call is outside the later try block, so an exception thrown while
            // planning a DOCUMENT change reaches the caller instead of becoming a refusal.
            if (plan.actions().stream().anyMatch(DocumentRollbackActions::isRetired)) {
                return new Result(false, "Saved rules moved into the ontology; undo from the rule list");
            }
        }
        if (kind == RollbackMutationPlanner.Kind.EXACT
                || kind == RollbackMutationPlanner.Kind.DOCUMENT
                || kind == RollbackMutationPlanner.Kind.MERGE) {
            return new Result(true, null);
        }
        // Other kinds need an entity (or a prefix) and a plan without unsupported steps.
        boolean entityless = change.getEntityIRI() == null || change.getEntityIRI().isBlank();
        // A PREFIX change with a blank entity IRI still goes on to planning.
        if (entityless && kind != RollbackMutationPlanner.Kind.PREFIX) {
            return new Result(false, "This kind of change can't be undone yet");
        }
        // Any RuntimeException from planning is turned into a refusal rather than being passed on.
        try {
            RollbackMutationPlanner.Plan plan = PLANNER.planUndo(change, RollbackMutationPlanner.active(change));
            if (!plan.unsupported().isEmpty()) {
                return new Result(false, "Can't undo " + describe(change) + " yet");
            }
        } catch (RuntimeException e) {
            return new Result(false, "Can't tell whether " + describe(change) + " can be undone");
        }
        return new Result(true, null);
    }

    private static String describe(HistoryChange change) {
        String op = change.getOperationType();
        // An operation type of "rename" gives "a rename change", and a null or blank type gives
        // "this change". The article is always "a".
        return op == null || op.isBlank() ? "this change" : "a " + op + " change";
    }
}
