package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Brings the project's stored ontology file in step with its main graph after an undo or redo
 * changed the graph. Drafts have no stored file, so nothing is done for them.
 */
@Slf4j
@Component
public class StoredFileRollbackActions implements RollbackActionRunner {

    private final StorageManager storageManager;

    public StoredFileRollbackActions(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public void run(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        if (draft) return;
        storageManager.findCurrentOntology(projectId).ifPresent(file -> write(projectId, file));
    }

    /** Writing the file again is always safe. */
    @Override
    public boolean holds(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        return true;
    }

    private void write(String projectId, Path file) {
        String name = file.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        String format = name.endsWith(".ttl") ? "turtle" : name.endsWith(".nt") ? "ntriples" : "rdfxml";
        try {
            Files.copy(storageManager.exportOntology(projectId, format), file, StandardCopyOption.REPLACE_EXISTING);
            storageManager.clearCodeViewCache(projectId);
            log.info("[UNDO] Stored file of project {} written again from its graph", projectId);
        } catch (IOException e) {
            throw new UncheckedIOException("The project file could not be written", e);
        }
    }
}
