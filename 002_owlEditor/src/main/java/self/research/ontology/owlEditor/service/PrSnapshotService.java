package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftPullRequestRepository;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;

/**
 * Freezes a PR author's draft into a <b>copy</b> under the reserved id
 * {@code pr-snapshot-<prId>}, so the pull request works from the copy rather than the
 * author's <b>live</b> draft.
 *
 * <p><b>Copy, do not move:</b> the freeze copies the author's draft graph and saved starting
 * version into the snapshot key, creates a draft session for it, and reads the author's
 * unapplied changes; no draft change is committed or deleted.
 *
 * <p>A PR has two snapshot generations: {@code pr-snapshot-<prId>} and the same key with
 * {@code -b} appended. A freeze that names the first as its previous key uses the second,
 * otherwise the first.
 *
 * <p>Snapshot session rows are swept at startup: any whose key is not the snapshot key of an
 * open pull request is dropped.
 */
@Service
public class PrSnapshotService {

    private static final Logger log = LoggerFactory.getLogger(PrSnapshotService.class);

    /** Reserved draft-session userId prefix marking a PR snapshot key (see class doc). */
    public static final String KEY_PREFIX = "pr-snapshot-";

    private final DraftSessionRepository sessions;
    private final SparqlDatasetService datasetService;
    private final DraftPublishMergeService mergeService;
    private final DraftPublishService publishService;
    private final ProjectWriteLockRegistry locks;
    private final DraftTrackingService draftTracking;
    private final DraftPullRequestRepository pullRequests;

    /** Suffix of a PR's second snapshot generation. */
    static final String ALTERNATE_SUFFIX = "-b";

    /** What the freeze captured: the snapshot key, the ids of the author's unapplied
     *  changes, the change-set ids collected for them, and the changes themselves. */
    public record Frozen(String key, List<String> changeIds, List<String> changeSetIds,
                         List<DraftChange> changes) {
        public Frozen(String key, List<String> changeIds, List<String> changeSetIds) {
            this(key, changeIds, changeSetIds, List.of());
        }
    }

    public PrSnapshotService(DraftSessionRepository sessions, SparqlDatasetService datasetService,
                             DraftPublishMergeService mergeService, DraftPublishService publishService,
                             ProjectWriteLockRegistry locks,
                             DraftTrackingService draftTracking,
                             DraftPullRequestRepository pullRequests) {
        this.sessions = sessions;
        this.datasetService = datasetService;
        this.mergeService = mergeService;
        this.publishService = publishService;
        this.locks = locks;
        this.draftTracking = draftTracking;
        this.pullRequests = pullRequests;
    }

    /** The reserved snapshot key for a PR. */
    public static String keyFor(String prId) {
        return KEY_PREFIX + prId;
    }

    /** The alternate generation used when {@code previousKey} is the PR's current one. */
    static String alternateKey(String prId, String previousKey) {
        // The new key never equals previousKey. For PR "42": null or any other key gives
        // "pr-snapshot-42", "pr-snapshot-42" gives "pr-snapshot-42-b", and "pr-snapshot-42-b"
        // gives "pr-snapshot-42" again.
        return previousKey != null && previousKey.equals(keyFor(prId))
                ? keyFor(prId) + ALTERNATE_SUFFIX : keyFor(prId);
    }

    /** Inverse of {@link #alternateKey}: the parent PR of a snapshot key, whichever
     *  generation it names. */
    public static String prIdOfKey(String key) {
        // The key must start with KEY_PREFIX; the prefix is cut by length, not checked. Both
        // "pr-snapshot-42" and "pr-snapshot-42-b" give "42".
        String id = key.substring(KEY_PREFIX.length());
        return id.endsWith(ALTERNATE_SUFFIX)
                ? id.substring(0, id.length() - ALTERNATE_SUFFIX.length()) : id;
    }

    /** Freezes {@code authorId}'s draft for PR {@code prId} under the project's write lock and
     *  returns the snapshot key plus what was captured.
     *
     *  Throws {@link IllegalStateException} when the author has no draft session or no saved
     *  starting version, or when copying fails (the partial copy is dropped). */
    public Frozen freeze(String projectId, String authorId, String prId) {
        return freeze(projectId, authorId, prId, null);
    }

    /** Like {@link #freeze(String, String, String)}, but alternates away from {@code previousKey}. */
    public Frozen freeze(String projectId, String authorId, String prId, String previousKey) {
        // Choosing the key is a pure string step, so it needs no lock.
        String key = alternateKey(prId, previousKey);
        // All reads and writes below run under the project's exclusive lock, so the graph,
        // starting version, session and unapplied changes are captured as one consistent state.
        return locks.exclusive(projectId, () -> {
            // The source is the author's draft. Its session and graph are copied into the key;
            // no tracking row is consumed, marked, moved, or deleted.
            DraftSession author = sessions.findByProjectIdAndUserId(projectId, authorId)
                    .orElseThrow(() -> new IllegalStateException(
                            "Your draft is not ready. Switch to Draft mode and wait for it to load, "
                                    + "then raise the pull request again"));
            // Without a saved starting version there is nothing to freeze the copy against.
            Optional<String> baseline = mergeService.baselineOf(projectId, authorId);
            if (baseline.isEmpty()) {
                throw new IllegalStateException("Your draft has no saved starting version, "
                        + "so it cannot be frozen for a pull request");
            }

            // Clears anything left under this key by an earlier freeze, so the old graph, starting
            // version or session row cannot mix with the new copy.
            dropKey(projectId, key);
            try {
                // Order: graph, then starting version, then the session row. The row is saved with
                // READY only after both copies succeeded.
                datasetService.copyDraftGraph(projectId, authorId, key);
                String path = mergeService.writeBaselineFor(projectId, key, baseline.get());
                DraftSession snapshot = new DraftSession(
                        projectId, key, author.getBaselineMainRevision(), author.getBaselineMainTripleCount());
                // The author's starting time is kept; only when the author has none does the copy
                // get the current time.
                snapshot.setBaselineAt(author.getBaselineAt() == null ? LocalDateTime.now()
                        : author.getBaselineAt());
                snapshot.setBaselineSnapshotPath(path);
                snapshot.setCopyStatus(DraftCopyStatus.READY);
                // The copy gets its own map, so changing the snapshot's prefixes does not change
                // the author's map object. A null stays null.
                snapshot.setPrefixes(author.getPrefixes() == null ? null
                        : new HashMap<>(author.getPrefixes()));
                sessions.save(snapshot);

                // The changes are read but never marked or removed, so the author's draft keeps
                // them after the freeze.
                List<DraftChange> changes = draftTracking.getUnappliedDraftsForUser(projectId, authorId);
                List<String> changeIds = changes.stream().map(DraftChange::getId).toList();
                // Change-set ids referenced by the author's own changes first...
                Set<String> changeSetIds = new LinkedHashSet<>(ownChangeSetIds(changes));
                // ...then those recorded in the author's draft history.
                List<String> fromHistory = draftTracking.draftChangeSetIds(projectId, authorId);
                // A null history list is treated as empty.
                if (fromHistory != null) {
                    changeSetIds.addAll(fromHistory);
                }
                log.info("[PR-SNAPSHOT] Froze the draft of {} for PR {} in project {} ({} changes)",
                        authorId, prId, projectId, changeIds.size());
                // The returned lists are unmodifiable. Change-set ids keep first-seen order with
                // duplicates dropped: ids from the changes come before ids from the history.
                return new Frozen(key, changeIds, List.copyOf(changeSetIds), List.copyOf(changes));
            } catch (Exception e) {
                dropKey(projectId, key);
                throw new IllegalStateException(
                        "Could not freeze your draft for the pull request: " + e.getMessage(), e);
            }
        });
    }

    /** Only the change-set ids the given changes reference ({@code operationData.changeSetIds}),
     *  in order and without duplicates. */
    static List<String> ownChangeSetIds(List<DraftChange> changes) {
        // Keeps first-seen order and drops duplicates. A missing operationData or a non-collection
        // value is skipped, and so are null elements. Example: [["a","b"], ["b",null,"c"]] gives
        // [a, b, c].
        Set<String> ids = new LinkedHashSet<>();
        for (DraftChange change : changes) {
            Object listed = change.getOperationData() == null ? null
                    : change.getOperationData().get("changeSetIds");
            if (listed instanceof Collection<?> collection) {
                collection.stream().filter(Objects::nonNull).map(Object::toString).forEach(ids::add);
            }
        }
        return List.copyOf(ids);
    }

    /** Drops both snapshot generations for a PR. */
    public void drop(String projectId, String prId) {
        // Both generations are dropped whichever one is current; dropping a key that has nothing
        // stored is harmless.
        dropKey(projectId, keyFor(prId));
        dropKey(projectId, keyFor(prId) + ALTERNATE_SUFFIX);
    }

    /** Drops one snapshot generation by key: clears the saved starting version and graph
     *  (failures are logged) and deletes the session row. Does nothing for a null key. */
    public void dropKey(String projectId, String key) {
        // A null key (for example, a PR without a snapshot) is a no-op.
        if (key == null) {
            return;
        }
        // Each clear has its own try, so a failure in one does not stop the rest. The final
        // session delete is not caught, so a repository failure there propagates.
        try {
            publishService.clearBaseline(projectId, key);
        } catch (Exception e) {
            log.warn("[PR-SNAPSHOT] Could not remove the saved starting version of copy {}: {}", key, e.getMessage());
        }
        try {
            datasetService.clearDraftGraph(projectId, key);
        } catch (Exception e) {
            log.warn("[PR-SNAPSHOT] Could not clear the frozen graph of copy {}: {}", key, e.getMessage());
        }
        sessions.findByProjectIdAndUserId(projectId, key).ifPresent(sessions::delete);
    }

    /**
     * Sweeps leftover snapshot copies once the application is ready. A failure is logged,
     * never rethrown, so startup does not fail over a leaked copy.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // Only RuntimeException is caught; errors still propagate.
        try {
            sweepOrphans();
        } catch (RuntimeException e) {
            log.warn("[PR-SNAPSHOT] Could not sweep leftover copies: {}", e.getMessage());
        }
    }

    /** Drops every snapshot whose key is not the snapshot key of an open pull request and
     *  returns how many were dropped. */
    int sweepOrphans() {
        int dropped = 0;
        // Snapshot session rows index every snapshot copy.
        for (DraftSession session : sessions.findByUserIdStartingWith(KEY_PREFIX)) {
            String key = session.getUserId();
            DraftPullRequest pr = pullRequests.findById(prIdOfKey(key)).orElse(null);
            // A row survives only if its PR exists, is OPEN and names exactly this key. The other
            // generation of an open PR is dropped, and so is every snapshot of a closed or missing
            // PR.
            boolean live = pr != null && pr.getStatus() == DraftPullRequest.Status.OPEN
                    && key.equals(pr.getSnapshotKey());
            if (!live) {
                // The project comes from the session row itself, so a row whose PR no longer
                // exists can still be cleared.
                dropKey(session.getProjectId(), key);
                dropped++;
            }
        }
        if (dropped > 0) {
            log.info("[PR-SNAPSHOT] Removed {} leftover pull request copies", dropped);
        }
        return dropped;
    }

    /** Drops the snapshots of every pull request in the project that has a snapshot key.
     *  Per-key failures are logged inside {@link #dropKey}. */
    public void dropAllForProject(String projectId) {
        // Every PR with a snapshot key is covered, open or not, and both generations of each are
        // dropped.
        for (DraftPullRequest pr : pullRequests.findByProjectIdOrderByCreatedAtDesc(projectId)) {
            if (pr.getSnapshotKey() != null) {
                drop(projectId, pr.getId());
            }
        }
    }
}
