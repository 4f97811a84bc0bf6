package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.repository.DraftSessionRepository;

/**
 * Publishing drafts: the saved starting version a draft (or a pull-request snapshot key) is
 * compared against, as {@link DraftPublishMergeService} keeps it.
 */
@Service
@Slf4j
public class DraftPublishService {

    private final DraftSessionRepository sessions;

    public DraftPublishService(DraftSessionRepository sessions) {
        this.sessions = sessions;
    }

    /**
     * Deletes the saved starting version of the draft of {@code userId} and unlinks it from the
     * draft's session. Does nothing when the draft has no session or no saved starting version.
     */
    public void clearBaseline(String projectId, String userId) {
        sessions.findByProjectIdAndUserId(projectId, userId)
                .filter(session -> session.getBaselineSnapshotPath() != null)
                .ifPresent(session -> {
                    try {
                        Files.deleteIfExists(Path.of(session.getBaselineSnapshotPath()));
                    } catch (IOException e) {
                        throw new UncheckedIOException("The starting version of the draft could not be removed", e);
                    }
                    session.setBaselineSnapshotPath(null);
                    sessions.save(session);
                    log.debug("[DRAFT] Removed the starting version of draft {} of project {}", userId, projectId);
                });
    }
}
