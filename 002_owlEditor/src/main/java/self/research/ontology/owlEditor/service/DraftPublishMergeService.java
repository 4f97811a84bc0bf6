package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;

/**
 * The saved starting versions of drafts: the main graph as a draft (or a pull-request snapshot
 * key) began from it, an ontology document kept under {@code baselines/} in the project's folder
 * and named by the draft session's {@code baselineSnapshotPath}.
 */
@Service
@Slf4j
public class DraftPublishMergeService {

    private static final String DIRECTORY = "baselines";

    private final StorageManager storageManager;
    private final DraftSessionRepository sessions;

    public DraftPublishMergeService(StorageManager storageManager, DraftSessionRepository sessions) {
        this.storageManager = storageManager;
        this.sessions = sessions;
    }

    /** The saved starting version of the draft of {@code userOrKey}; empty when it has none. */
    public Optional<String> baselineOf(String projectId, String userOrKey) {
        return sessions.findByProjectIdAndUserId(projectId, userOrKey)
                .map(DraftSession::getBaselineSnapshotPath)
                .filter(path -> path != null && !path.isBlank())
                .map(Path::of)
                .filter(Files::isRegularFile)
                .map(DraftPublishMergeService::read);
    }

    /**
     * Saves {@code document} as the starting version of the draft of {@code userOrKey}, replacing
     * the one it had, and points that draft's session (when there is one) at it.
     *
     * @return the path of the saved file
     */
    public String writeBaselineFor(String projectId, String userOrKey, String document) {
        Path dir = storageManager.projectDir(projectId).resolve(DIRECTORY);
        Path file = dir.resolve(URLEncoder.encode(userOrKey, StandardCharsets.UTF_8) + ".owl");
        try {
            Files.createDirectories(dir);
            Path temp = Files.createTempFile(dir, "baseline-", ".tmp");
            Files.writeString(temp, document, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("The starting version of the draft could not be saved", e);
        }
        String path = file.toString();
        sessions.findByProjectIdAndUserId(projectId, userOrKey)
                .filter(session -> !path.equals(session.getBaselineSnapshotPath()))
                .ifPresent(session -> {
                    session.setBaselineSnapshotPath(path);
                    sessions.save(session);
                });
        log.debug("[DRAFT] Saved the starting version of draft {} of project {}", userOrKey, projectId);
        return path;
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("The starting version of the draft could not be read", e);
        }
    }
}
