package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Optional;

import org.eclipse.rdf4j.model.Model;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetImportService;

/**
 * Decides whether changes can be undone right now. Each failed condition returns the reason
 * shown to the user.
 */
@Service
public class UndoPreconditions {

    private final RollbackMutationPlanner planner;
    private final RollbackGraphFacts facts;
    /**
     * Optional: stays null when no bean exists, and every use below checks for that.
     */
    private UndoBlockers blockers;

    public UndoPreconditions(RollbackMutationPlanner planner, RollbackGraphFacts facts) {
        this.planner = planner;
        this.facts = facts;
    }

    @Autowired(required = false)
    void setBlockers(UndoBlockers blockers) {
        this.blockers = blockers;
    }

    /** Checks without a known identity. */
    public Optional<String> violation(String projectId, List<HistoryChange> targets) {
        // Without an identity, messages from the blockers can't be tailored to the caller.
        return violation(projectId, targets, null);
    }

    /** First violation, or empty when every target can be undone right now. */
    public Optional<String> violation(String projectId,
                                      List<HistoryChange> targets,
                                      UserUndoService.Identity who) {
        // Triples inserted by the whole target set, computed once.
        Model own = RollbackWorkSupport.insertedTriples(targets);
        // Targets are checked in list order and the first violation wins, so the order decides
        // which reason the user sees. An empty list yields no violation.
        for (HistoryChange target : targets) {
            Optional<String> violation = check(projectId, target, own, who);
            if (violation.isPresent()) return violation;
        }
        return Optional.empty();
    }

    private Optional<String> check(String projectId,
                                   HistoryChange target,
                                   Model own,
                                   UserUndoService.Identity who) {
        String label = labelOf(target);
        // These two checks come before the import shortcut, so they apply to import entries too.
        if (target.isReverted()) {
            return Optional.of(label + " was already undone");
        }
        if (target.getUndoBlockedReason() != null) {
            return Optional.of(target.getUndoBlockedReason());
        }
        // Spreadsheet import entries skip the remaining checks.
        if (SpreadsheetImportService.isImportEntry(target.getOperationType())) {
            return Optional.empty();
        }
        RollbackMutationPlanner.Kind kind = RollbackMutationPlanner.kindOf(target);
        // Only exact and prefix changes can be undone without an entity.
        boolean entityless = target.getEntityIRI() == null || target.getEntityIRI().isBlank();
        if (entityless && kind != RollbackMutationPlanner.Kind.EXACT
                && kind != RollbackMutationPlanner.Kind.PREFIX) {
            return Optional.of("This kind of change can't be undone yet");
        }
        if (kind == RollbackMutationPlanner.Kind.DELETE
                && facts.storeRecordsExact(projectId, target.isDraft())) {
            return Optional.of("This deletion has no exact record (it was made before exact undo existed, "
                    + "or it was too large to record), so it can't be restored automatically");
        }
        // Whether the entity must exist, must not exist, or doesn't matter for this undo.
        RollbackWorkSupport.Presence presence = RollbackWorkSupport.presence(target, kind, true);
        // The lookup is only made when presence matters; with IGNORED, exists stays false and
        // neither check below fires.
        boolean exists = presence != RollbackWorkSupport.Presence.IGNORED
                && facts.entityExists(projectId, target.getEntityIRI(), target.isDraft(), target.getUserId());
        if (presence == RollbackWorkSupport.Presence.FORBIDDEN && exists) {
            return Optional.of(label + " was created again since this change");
        }
        if (presence == RollbackWorkSupport.Presence.REQUIRED && !exists) {
            return Optional.of(label + " no longer exists");
        }
        // Undoing a rename re-creates the old IRI, so refuse if the old name is taken again.
        if (kind == RollbackMutationPlanner.Kind.RENAME
                && facts.entityExists(projectId, target.getOldValue(), target.isDraft(), target.getUserId())) {
            return Optional.of("The old name is in use again");
        }

        // Sub-changes the planner can't invert block the undo.
        List<HistoryChange.SubChange> active = RollbackMutationPlanner.active(target);
        // Only active sub-changes are planned; anything the planner can't invert blocks the whole
        // target.
        RollbackMutationPlanner.Plan plan = planner.planUndo(target, active);
        if (!plan.unsupported().isEmpty()) {
            return Optional.of("This kind of change can't be undone yet");
        }
        // A merge whose import is still running is a transient condition, not a conflict.
        if (kind == RollbackMutationPlanner.Kind.MERGE
                && blockers != null && blockers.importRunning(projectId)) {
            return Optional.of("The ontology is still loading after the merge. Try again in a moment");
        }
        // When later changes exist, the reason comes from the blockers directly; without blockers
        // this check is skipped.
        if (kind == RollbackMutationPlanner.Kind.MERGE && blockers != null) {
            List<String> later = blockers.laterChanges(projectId, target, who);
            if (!later.isEmpty()) {
                return Optional.of(blockers.changedSince(
                        projectId, target, label + " was changed since this edit", who));
            }
        }
        if (target.carriesExactDelta() && !facts.deltaHolds(projectId, target, true)) {
            return Optional.of(changedSince(projectId, target, label, who));
        }
        if (facts.laterUsesNewName(projectId, target)) {
            return Optional.of("Others have added items that use the new name of " + label);
        }
        // Only sub-changes the plan handles are checked here, and never for EXACT kinds.
        for (HistoryChange.SubChange sub : active) {
            if (kind != RollbackMutationPlanner.Kind.EXACT
                    && plan.handledSubChangeIds().contains(sub.getId())
                    && changedSince(projectId, target, sub)) {
                return Optional.of(changedSince(projectId, target, label, who));
            }
        }
        // Removing a creation is refused while anything outside the set still refers to it.
        if (RollbackWorkSupport.isCreation(target, kind)) {
            // Triples inserted by the target set itself are passed in, so creations undone
            // together don't block one another.
            boolean referenced = facts.referencedOutside(projectId, target.getEntityIRI(),
                    target.isDraft(), target.getUserId(), own);
            if (referenced) {
                return Optional.of("Other items still refer to " + label);
            }
        }
        return Optional.empty();
    }

    /** Presence of the entry's own effect changed since it happened -> "changed since this edit". */
    private String changedSince(String projectId, HistoryChange target, String label,
                                UserUndoService.Identity who) {
        String plain = label + " was changed since this edit";
        // Blockers, when available, can enrich the sentence with who changed it.
        return blockers == null ? plain : blockers.changedSince(projectId, target, plain, who);
    }

    private boolean changedSince(String projectId, HistoryChange target, HistoryChange.SubChange sub) {
        // An addition is expected to find its new value present, a removal to find its old value
        // absent. A removed value that is present again counts as changed.
        String value = sub.isAddition() ? sub.getNewValue() : sub.getOldValue();
        Boolean present = facts.statementPresent(projectId, target.getEntityIRI(),
                sub.getPredicate(), value, target.isDraft(), target.getUserId());
        // A check that could not be made (null) doesn't count as changed.
        return present != null && present != sub.isAddition();
    }

    /**
     * Falls back to the IRI, then to "This change" when there is neither a label nor an IRI.
     */
    private static String labelOf(HistoryChange target) {
        if (target.getEntityLabel() != null && !target.getEntityLabel().isBlank()) {
            return target.getEntityLabel();
        }
        return target.getEntityIRI() == null ? "This change" : target.getEntityIRI();
    }

}
