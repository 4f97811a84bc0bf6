package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.DraftPullRequestRepository;

/**
 * Finds which history entries a redo must refuse, and why. A discarded draft has no content to
 * redo to; a change that a pull request has since reverted must be restored from that pull
 * request rather than redone.
 */
@Service
public class RedoGuard {

    static final String DISCARDED = "That draft was discarded, so this change can't be redone";
    static final String PR_REVERTED =
            "This was undone by reverting a pull request. The pull request's author can restore it from the pull request";

    private final DraftPullRequestRepository pullRequests;

    @Autowired
    public RedoGuard(DraftPullRequestRepository pullRequests) {
        this.pullRequests = pullRequests;
    }

    /**
     * Whether a pull request has been reverted or its revert has already started.
     */
    static boolean revertedOrBeingReverted(DraftPullRequest pr) {
        // A revert that has started but not yet finished already blocks a redo.
        return pr.getStatus() == DraftPullRequest.Status.REVERTED || pr.getRevertStartedAt() != null;
    }

    /**
     * A refusal when any of the entries belongs to a discarded draft.
     */
    public Optional<String> discardedRefusal(List<HistoryChange> entries) {
        // Every entry is checked for a discarded draft first, so that refusal wins over a reverted
        // pull request.
        for (HistoryChange entry : entries) {
            if (entry.isDraftDiscarded()) {
                return Optional.of(DISCARDED);
            }
        }
        return Optional.empty();
    }

    /**
     * The refusal for a group of entries, or empty when it may be redone.
     * <p>
     * {@code projectId} scopes the pull-request reverse lookup, so two projects' pull requests never
     * claim one another's changes.
     */
    public Optional<String> refusal(String projectId, List<HistoryChange> entries) {
        Optional<String> discarded = discardedRefusal(entries);
        if (discarded.isPresent()) {
            return discarded;
        }
        List<DraftPullRequest> reverted = null; // loaded lazily: most groups never reach the fallback
        for (HistoryChange entry : entries) {
            // Draft entries are never checked against pull requests.
            if (entry.isDraft()) {
                continue;
            }
            // A publish stamp decides alone. If its pull request is missing or not reverted, the
            // change-set lookup is skipped.
            if (entry.getPublishedPrId() != null) {
                Optional<DraftPullRequest> pr = pullRequests.findById(entry.getPublishedPrId());
                if (pr.isPresent() && revertedOrBeingReverted(pr.get())) {
                    return Optional.of(PR_REVERTED);
                }
                continue;
            }
            if (entry.getChangeSetId() != null) {
                // No publish stamp: look the change set up among the project's reverted pull requests.
                if (reverted == null) {
                    // Fetched at most once per call and reused for every remaining entry.
                    reverted = pullRequests.findByProjectIdOrderByCreatedAtDesc(projectId).stream()
                            .filter(RedoGuard::revertedOrBeingReverted)
                            .toList();
                }
                for (DraftPullRequest pr : reverted) {
                    if (pr.getPublishedChangeSetIds() != null
                            && pr.getPublishedChangeSetIds().contains(entry.getChangeSetId())) {
                        return Optional.of(PR_REVERTED);
                    }
                }
            }
        }
        // Also the result for an empty list.
        return Optional.empty();
    }
}
