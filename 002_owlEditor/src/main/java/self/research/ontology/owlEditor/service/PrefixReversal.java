package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Rollback planning for prefix operations. The plan is derived from a tracked
 * {@link HistoryChange} (its recorded old/new values and prefix handle).
 *
 * <p>Undoing a {@code prefixAdded} deletes the prefix and undoing a {@code prefixDeleted}
 * sets it again; a {@code prefixModified} is flipped between its old and new namespace
 * (and prefix, when renamed).
 */
final class PrefixReversal {

    private PrefixReversal() {
    }

    /** Operation type of a history row that bundles several prefix edits: its
     *  {@link HistoryChange#getSubChanges()} are the individual old/new edits, so undo/redo
     *  replays them as one batch. */
    static final String AGGREGATE = "prefixesChanged";

    /** True for any prefix operation type. */
    static boolean isPrefixOp(String operationType) {
        return "prefixAdded".equals(operationType)
                || "prefixModified".equals(operationType)
                || "prefixDeleted".equals(operationType)
                || AGGREGATE.equals(operationType);
    }

    /** True when the change is an aggregate wrapper (several prefix edits in one history row). */
    static boolean isAggregate(HistoryChange change) {
        return AGGREGATE.equals(change.getOperationType());
    }

    /**
     * Plans the reverse (undo) or replay (redo) of a tracked prefix change from its recorded
     * old/new values. Empty when there is nothing that can be restored.
     *
     * @param change the tracked prefix-operation row
     * @param undo   true to undo, false to redo
     */
    static Optional<RollbackAction> plan(HistoryChange change, boolean undo) {
        return plan(change.getOperationType(), change.getEntityLabel(),
                change.getOldValue(), change.getNewValue(),
                change.getAnnotationProperty(), undo);
    }

    /** The endpoint-pair planning shared by a standalone operation and each entry of an
     *  aggregate (whose {@code oldValue}/{@code newValue} are the entry's own endpoints). */
    private static Optional<RollbackAction> plan(String operationType, String prefix,
                                                 String oldValue, String newValue,
                                                 String oldPrefixValue, boolean undo) {
        // Blank values count as not recorded.
        String oldNamespace = blankToNull(oldValue);
        String newNamespace = blankToNull(newValue);
        String oldPrefix = blankToNull(oldPrefixValue);
        // Nothing can be planned without the prefix label.
        if (prefix == null || prefix.isBlank()) {
            return Optional.empty();
        }
        // The prefix was renamed when a different old prefix was recorded.
        boolean renamed = oldPrefix != null && !oldPrefix.equals(prefix);
        // A null operation type falls to the default and plans nothing.
        return switch (operationType == null ? "" : operationType) {
            case "prefixModified" -> modified(prefix, oldPrefix, renamed,
                    oldNamespace, newNamespace, undo);
            // Undoing an add needs only the prefix, and a missing namespace is passed on as null.
            // Redoing needs the recorded namespace.
            case "prefixAdded" ->
                    // undo: the addition is removed; redo: re-add with the recorded namespace
                    undo ? Optional.of(RollbackAction.deletePrefix(prefix, newNamespace))
                         : newNamespace == null ? Optional.empty()
                                 : Optional.of(RollbackAction.setPrefix(prefix, newNamespace, null,
                                         null, true));
            // This mirrors prefixAdded: restoring needs the old namespace, deleting again does
            // not.
            case "prefixDeleted" ->
                    // undo: the deleted prefix comes back; redo: delete again
                    undo ? (oldNamespace == null ? Optional.empty()
                                    : Optional.of(RollbackAction.setPrefix(prefix, oldNamespace,
                                            null, null, true)))
                         : Optional.of(RollbackAction.deletePrefix(prefix, oldNamespace));
            default -> Optional.empty();
        };
    }

    /** The flip for one modification: undo goes from the new state to the old one, redo
     *  from the old state back to the new one. */
    private static Optional<RollbackAction> modified(String prefix, String oldPrefix, boolean renamed,
                                                     String oldNamespace, String newNamespace,
                                                     boolean undo) {
        if (oldNamespace == null || newNamespace == null) {
            return Optional.empty();  // both namespaces are needed to restore anything
        }
        // Example: a rename "ex"→"ex2" with namespace "ns1"→"ns2". Undo sets "ex" to "ns1", coming
        // from "ex2" with "ns2" expected. Redo sets "ex2" to "ns2", coming from "ex" with "ns1"
        // expected.
        if (undo) {
            // current = new state (expected namespace); target = old
            return renamed
                    ? Optional.of(RollbackAction.setPrefix(oldPrefix, oldNamespace,
                            prefix, newNamespace, false))
                    : Optional.of(RollbackAction.setPrefix(prefix, oldNamespace,
                            null, newNamespace, false));
        }
        // redo: from the restored old state back to the recorded new state
        return renamed
                ? Optional.of(RollbackAction.setPrefix(prefix, newNamespace,
                        oldPrefix, oldNamespace, false))
                : Optional.of(RollbackAction.setPrefix(prefix, newNamespace,
                        null, oldNamespace, false));
    }

    /**
     * The undo/redo actions for a prefix change: one for a lone edit, or one per recorded
     * sub-change for an aggregate — undone in reverse order, redone in recorded order.
     * Empty when any entry cannot be planned.
     */
    static List<RollbackAction> actions(HistoryChange change, boolean undo) {
        // A standalone edit gives zero or one action.
        if (!isAggregate(change)) {
            return plan(change, undo).map(List::of).orElse(List.of());
        }
        // An aggregate without sub-changes gives an empty list.
        List<HistoryChange.SubChange> parts = change.getSubChanges() == null ? List.of()
                : change.getSubChanges();
        List<RollbackAction> actions = new ArrayList<>();
        for (HistoryChange.SubChange part : parts) {
            // In a sub-change the operation type sits in annotationProperty and the prefix in
            // predicate. No old prefix is passed, so a sub-change is never planned as a rename.
            Optional<RollbackAction> action = plan(part.getAnnotationProperty(), part.getPredicate(),
                    part.getOldValue(), part.getNewValue(), null, undo);
            // All or nothing: one unplannable entry cancels the whole batch, so the prefixes are
            // never left half restored.
            if (action.isEmpty()) {
                return List.of();
            }
            actions.add(action.get());
        }
        // Undo runs the last edit first. Edits A then B are undone as B then A, and redone as A
        // then B.
        if (undo) {
            Collections.reverse(actions);
        }
        return actions;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
