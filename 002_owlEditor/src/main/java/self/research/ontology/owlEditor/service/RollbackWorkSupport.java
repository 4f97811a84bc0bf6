package self.research.ontology.owlEditor.service;

import java.util.List;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.delta.ExactReversal;

/** What a history row is, as undo, redo and the change feed tell rows apart. */
public final class RollbackWorkSupport {

    private RollbackWorkSupport() {
    }

    /** A row written by undo or redo itself. */
    public static boolean isRollbackEntry(HistoryChange change) {
        String operation = change.getOperationType();
        return ChangeOrigin.ROLLBACK.equals(change.getSource()) || operation != null
                && (operation.startsWith("ROLLBACK_") || operation.startsWith("REDO_"));
    }

    /** A row that records a publication: a published draft, or a merged pull request. */
    public static boolean isPublicationEntry(HistoryChange change) {
        return "publishDraft".equals(change.getOperationType())
                || PrEntries.prIdOf(change.getEntityIRI()) != null
                && !HistorySyncService.PR_REVERTED.equals(change.getOperationType());
    }

    /** A publication row that carries the exact change it made, so it can be undone as one. */
    public static boolean isUndoablePublication(HistoryChange change) {
        return isPublicationEntry(change) && change.carriesExactDelta();
    }

    /** Whether undo (or redo) needs the row's entity present, absent, or doesn't care. */
    public enum Presence { REQUIRED, FORBIDDEN, IGNORED }

    /**
     * What the entity must be for the row to be taken back ({@code undo}) or put in place again:
     * a creation needs it there to remove it, a deletion needs it gone to restore it, an edit needs
     * it there. Kinds that carry their own record ignore it.
     */
    public static Presence presence(HistoryChange change, RollbackMutationPlanner.Kind kind, boolean undo) {
        return switch (kind) {
            case CREATE -> undo ? Presence.REQUIRED : Presence.FORBIDDEN;
            case DELETE -> undo ? Presence.FORBIDDEN : Presence.REQUIRED;
            case EDIT -> Presence.REQUIRED;
            default -> Presence.IGNORED;
        };
    }

    /** The items a row changes: its sub-changes' ids, or the row's own id when it has none. */
    public static List<String> entryItems(HistoryChange change) {
        List<HistoryChange.SubChange> subs = change.getSubChanges();
        return subs == null || subs.isEmpty() ? List.of(change.getId())
                : subs.stream().map(HistoryChange.SubChange::getId).toList();
    }

    /** The statements the rows' exact deltas inserted, together. */
    public static Model insertedTriples(List<HistoryChange> changes) {
        Model inserted = new LinkedHashModel();
        for (HistoryChange change : changes) {
            ExactReversal.deltaOf(change).ifPresent(delta -> inserted.addAll(delta.inserted()));
        }
        return inserted;
    }

    /** A row whose undo removes an entity it created. */
    public static boolean isCreation(HistoryChange change, RollbackMutationPlanner.Kind kind) {
        return kind == RollbackMutationPlanner.Kind.CREATE;
    }
}
