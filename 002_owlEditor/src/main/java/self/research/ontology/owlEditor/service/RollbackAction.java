package self.research.ontology.owlEditor.service;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * The durable form of a rollback action — what a change needs so that undoing or redoing it can be
 * attempted after the change leaves working memory.
 *
 * @param type            kind of restoration
 * @param prefix          changed prefix, or the prefix being deleted
 * @param namespace       namespace to set for the prefix
 * @param oldPrefix       old prefix for a namespace rename
 * @param expectedNamespace namespace the prefix is expected to have
 * @param documentId      stored document being restored
 * @param document        document to restore
 * @param expectedDocument document it is expected to replace
 */
public record RollbackAction(String type, String prefix, String namespace, String oldPrefix,
                             String expectedNamespace, boolean expectAbsent, String store,
                             String documentId, String document, String expectedDocument) {

    /**
     * These type values are kept in the durable action, so renaming one stops already stored
     * actions from matching.
     */
    public static final String SET_PREFIX = "prefix.set";
    public static final String DELETE_PREFIX = "prefix.delete";
    public static final String REFRESH_ONTOLOGY = "ontology.refresh";
    public static final String RESTORE_DOCUMENT = "document.restore";
    public static final String SYNC_STORED_FILE = "file.sync";
    /**
     * Restores a stored-file merge from its checkpoint. The change id is carried in
     * {@link RollbackAction#documentId()}, the checkpoint id in {@link RollbackAction#document()}.
     */
    public static final String RESTORE_MERGE_FILE = "merge.restore";

    /**
     * Which side of the merge the restore takes, carried in {@link RollbackAction#store()}.
     */
    public static final String UNDO_SIDE = "undo";
    /**
     * store carries the side only for merge restores; restoreDocument uses it for the store name.
     */
    public static final String REDO_SIDE = "redo";

    /**
     * The merge-checkpoint restore. {@code undo} names the side the restore takes; the checkpoint id
     * is the part of the change's entity IRI after its last colon.
     */
    public static RollbackAction restoreMergeFile(HistoryChange change, boolean undo) {
        // With no colon, lastIndexOf is -1 and the whole IRI becomes the checkpoint id. For
        // example, "a:b:c7" gives "c7", and a null IRI gives a null checkpoint.
        String checkpoint = change.getEntityIRI() == null ? null
                : change.getEntityIRI().substring(change.getEntityIRI().lastIndexOf(':') + 1);
        // The change id goes in documentId and the checkpoint id in document.
        return new RollbackAction(RESTORE_MERGE_FILE, null, null, null, null, false,
                undo ? UNDO_SIDE : REDO_SIDE, change.getId(), checkpoint, null);
    }

    public static RollbackAction syncStoredFile() {
        // Carries only its type; every other field is null or false.
        return new RollbackAction(SYNC_STORED_FILE, null, null, null, null, false, null, null, null, null);
    }

    public static RollbackAction refreshOntology() {
        return new RollbackAction(REFRESH_ONTOLOGY, null, null, null, null, false, null, null, null, null);
    }

    public static RollbackAction setPrefix(String prefix, String namespace, String oldPrefix,
                                           String expectedNamespace, boolean expectAbsent) {
        // Only this factory can set expectAbsent; every other one passes false.
        return new RollbackAction(SET_PREFIX, prefix, namespace, oldPrefix, expectedNamespace,
                expectAbsent, null, null, null, null);
    }

    public static RollbackAction deletePrefix(String prefix, String expectedNamespace) {
        return new RollbackAction(DELETE_PREFIX, prefix, null, null, expectedNamespace, false,
                null, null, null, null);
    }

    public static RollbackAction restoreDocument(String store, String documentId, String document,
                                                 String expectedDocument) {
        return new RollbackAction(RESTORE_DOCUMENT, null, null, null, null, false, store,
                documentId, document, expectedDocument);
    }
}
