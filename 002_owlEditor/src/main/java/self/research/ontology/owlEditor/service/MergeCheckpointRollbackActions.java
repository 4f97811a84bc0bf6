package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.model.ProjectStatus;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Reverses or repeats a whole ontology merge from its saved checkpoint copies.
 *
 * <h3>Rollback</h3>
 * <ul>
 *   <li><b>undo</b> — the saved before-copy is put into place over the project
 *       file.</li>
 *   <li><b>redo</b> — the saved after-copy is put into place over the project
 *       file.</li>
 * </ul>
 * Afterwards the stored GridFS file is updated and the project is imported
 * again so the backend database matches the restored file.
 *
 * <p>{@link #holds} only applies outside drafts, while no import is active or
 * queued, when the needed copy still exists and no other live change is newer
 * than the merge.
 */
@Component
public class MergeCheckpointRollbackActions implements RollbackActionRunner {

    /**
     * Only the newest 50 history entries are scanned. A merge older than that never counts as the
     * latest change, so holds returns false for it.
     */
    private static final int LOOKBACK = 50;

    private final StorageManager storageManager;
    private final ProjectMetadataService metadataService;
    private final OntologyMergeService mergeService;
    private final ProjectImportService importService;
    private final HistoryChangeRepository history;

    @Autowired
    public MergeCheckpointRollbackActions(StorageManager storageManager,
                                          ProjectMetadataService metadataService,
                                          @Lazy OntologyMergeService mergeService,
                                          @Lazy ProjectImportService importService,
                                          HistoryChangeRepository history) {
        this.storageManager = storageManager;
        this.metadataService = metadataService;
        this.mergeService = mergeService;
        this.importService = importService;
        this.history = history;
    }

    @Override
    public void run(String projectId, RollbackAction action, boolean draftScoped, String draftUserId) {
        Path ontology = storageManager.findCurrentOntology(projectId).orElseThrow(() ->
                new IllegalStateException("The project file could not be found"));
        try {
            // The file is restored first because both the GridFS update and the re-import below
            // read the restored file.
            new MergeCheckpointStore(storageManager).restoreTo(projectId, action.document(), undo(action), ontology);
        } catch (IOException e) {
            throw new IllegalStateException("The saved copy of the file could not be restored: " + e.getMessage(), e);
        }
        // The GridFS copy is updated only when the project status names a non-blank file. The
        // import below runs either way.
        metadataService.readStatus(projectId).map(ProjectStatus::filename)
                .filter(name -> name != null && !name.isBlank())
                .ifPresent(name -> mergeService.updateGridFsFile(projectId, name, ontology));
        importService.submitImport(projectId, ontology);
    }

    @Override
    public boolean holds(String projectId, RollbackAction action, boolean draftScoped, String draftUserId) {
        // Drafts, actions without a checkpoint id and projects with an import running or queued
        // are refused before the disk is touched.
        if (draftScoped || action.document() == null || importService.isImportActiveOrQueued(projectId)) {
            return false;
        }
        if (!new MergeCheckpointStore(storageManager).exists(projectId, action.document(), undo(action))) {
            return false;
        }
        // Only while no other live change is newer than the merge (rollbacks,
        // reverted entries and project imports are passed over).
        return nothingNewerThan(projectId, action.documentId());
    }

    /** Scans the newest history entries for the merge entry before any other live change. */
    private boolean nothingNewerThan(String projectId, String mergeEntryId) {
        // Entries are read newest first by timestamp.
        for (HistoryChange entry : history.findByProjectId(projectId,
                PageRequest.of(0, LOOKBACK, Sort.by(Sort.Direction.DESC, "timestamp")))) {
            if (mergeEntryId != null && mergeEntryId.equals(entry.getId())) {
                return true;
            }
            // Rollback entries, reverted entries and project imports are skipped. Any other entry
            // newer than the merge blocks the rollback.
            if (!RollbackWorkSupport.isRollbackEntry(entry) && !entry.isReverted()
                    && !"projectImported".equals(entry.getOperationType())) {
                return false;
            }
        }
        // The merge entry was not among the scanned entries, or no entry id was given.
        return false;
    }

    /**
     * Any store value other than "undo" selects the after-copy, which means redo.
     */
    private static boolean undo(RollbackAction action) {
        return "undo".equals(action.store());
    }
}
