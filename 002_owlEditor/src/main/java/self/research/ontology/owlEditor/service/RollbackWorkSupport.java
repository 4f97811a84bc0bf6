package self.research.ontology.owlEditor.service;

import self.research.ontology.owlEditor.model.HistoryChange;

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
}
