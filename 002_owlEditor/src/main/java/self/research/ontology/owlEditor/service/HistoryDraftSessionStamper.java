package self.research.ontology.owlEditor.service;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.mapping.event.BeforeConvertCallback;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;

/**
 * Links a draft edit to the user's current {@code DraftSession}: before conversion it sets the
 * session id on the {@code HistoryChange} from {@code (projectId, userId)}. No-op for non-draft
 * edits, for changes that already carry a session id, or when no session exists.
 */
@Component
public class HistoryDraftSessionStamper implements BeforeConvertCallback<HistoryChange> {

    private final DraftSessionRepository sessions;

    /**
     * The repository arrives as a lazy proxy and is resolved on first use, not when this callback
     * is created.
     */
    public HistoryDraftSessionStamper(@Lazy DraftSessionRepository sessions) {
        this.sessions = sessions;
    }

    @Override
    public HistoryChange onBeforeConvert(HistoryChange change, String collection) {
        // All four conditions must hold. A change that already has a session id is never
        // overwritten, and a change missing either key is stored unlinked.
        if (change.isDraft()
                && change.getDraftSessionId() == null
                && change.getProjectId() != null
                && change.getUserId() != null) {
            try {
                sessions.findByProjectIdAndUserId(change.getProjectId(), change.getUserId())
                        .ifPresent(session -> change.setDraftSessionId(session.getId()));
            } catch (RuntimeException ignored) {
                // Linking is best-effort; never block recording the change.
            }
        }
        // The same instance is returned, mutated in place when a session was found.
        return change;
    }
}
