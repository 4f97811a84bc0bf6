package self.research.ontology.owlEditor.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.DraftPullRequestRepository;
import self.research.ontology.owlEditor.service.delta.ExactDelta;
import self.research.ontology.owlEditor.service.delta.ExactReversal;

/**
 * Reverts a merged pull request as one operation by undoing its published change sets, applies a
 * reverted one again, and restores a reverted pull request's changes into the author's draft.
 * The pull request itself is never deleted; only its status changes.
 */
@Service
public class PrRevertService {

    private final DraftPullRequestRepository prs;
    private final HistorySyncService historySync;
    private final ChangeRollbackService rollback;
    private final DraftTrackingService drafts;
    private final DraftMergeApplier mergeApplier;
    private final WorkspaceOwnershipService ownership;

    public PrRevertService(DraftPullRequestRepository prs, HistorySyncService historySync,
                           ChangeRollbackService rollback, DraftTrackingService drafts,
                           DraftMergeApplier mergeApplier, WorkspaceOwnershipService ownership) {
        this.prs = prs;
        this.historySync = historySync;
        this.rollback = rollback;
        this.drafts = drafts;
        this.mergeApplier = mergeApplier;
        this.ownership = ownership;
    }

    /** One lock per pull request, so real runs on the same pull request never interleave. */
    private final java.util.concurrent.ConcurrentHashMap<String, Object> monitors =
            new java.util.concurrent.ConcurrentHashMap<>();

    private Object monitorOf(String prId) {
        // One monitor per id, created on first use and then kept in the map.
        return monitors.computeIfAbsent(prId, id -> new Object());
    }

    /** Result handed to the controller; `dryRun` mirrors the original call. */
    public record Outcome(int status, boolean ok, boolean dryRun, String message,
                          java.util.List<java.util.Map<String, Object>> changeSets,
                          boolean alreadyDone) {}

    // Skip reasons reported by the rollback service.
    private static final String NOT_UNDONE = "It hasn't been undone";
    private static final String ALREADY_UNDONE = "Already undone";
    private static final String ALREADY_GONE = "It no longer exists";
    private static final String LATER_FIRST = "Later changes come first";

    /**
     * Revert {@code prId}: undo every published change-set newest-first.
     * One confirm-all — a failing set stops the run but never deletes the PR.
     *
     * @param dryRun when {@code true}, NOTHING is reverted: only a preview of what would happen is
     *               returned. The real run is taken under this PR's lock.
     */
    public Outcome revert(String projectId, String prId, String userId, String username, String reason,
                          boolean dryRun) {
        // The preview takes no lock, so it can run while a real run on the same pull request holds
        // the lock.
        if (dryRun) {
            return revertNow(projectId, prId, userId, username, reason, true);
        }
        synchronized (monitorOf(prId)) {
            return revertNow(projectId, prId, userId, username, reason, false);
        }
    }

    private Outcome revertNow(String projectId, String prId, String userId,
                              String username, String reason, boolean dryRun) {
        DraftPullRequest pr = prs.findById(prId).orElse(null);
        if (pr == null || !projectId.equals(pr.getProjectId())) {
            return fail(404, dryRun, "Pull request not found");
        }
        if (userId == null || !ownership.canPublishToProject(userId, projectId)) {
            return fail(403, dryRun, "Only project owners, admins, or editors can revert pull requests");
        }
        if (pr.getStatus() == DraftPullRequest.Status.REVERTED) {
            // Checked before the APPROVED rule, so a repeat after success answers 200 with
            // alreadyDone instead of 409.
            return new Outcome(200, true, dryRun, "Already reverted", List.of(), true);
        }
        if (pr.getStatus() != DraftPullRequest.Status.APPROVED) {
            return fail(409, dryRun, "Only a merged pull request can be reverted");
        }
        List<String> ids = pr.getPublishedChangeSetIds();
        if (ids == null || ids.isEmpty()) {
            return fail(409, dryRun, "This pull request has no recorded changes to revert. "
                    + "It was merged before reverts were supported");
        }
        String cleanReason = reason == null ? "" : reason.trim();
        // A preview may run with a blank reason.
        if (!dryRun && cleanReason.isEmpty()) {
            // A real revert needs a reason; it is stored on the pull request.
            return fail(400, false, "Please give a reason for reverting this pull request");
        }

        // Undo in reverse: what was made last comes off first.
        List<String> ordered = newestFirst(projectId, ids);

        String actor = username == null ? userId : username;
        List<Map<String, Object>> report = new ArrayList<>();
        boolean anyBlocked = false;
        // First look at everything, then act.
        for (String id : ordered) {
            ChangeRollbackService.Result pre = rollback.undoChangeSet(projectId, id,
                    new ChangeRollbackService.Actor(userId, actor, null), true);
            boolean alreadyUndone = alreadyUndone(pre);
            // The preview is lenient because each set is checked on its own, so "Later changes
            // come first" does not block here. The real loop below checks strictly.
            report.add(entry(id, pre, alreadyUndone, canProceed(pre, alreadyUndone, false),
                    historySync.getChangeSet(projectId, id)));
            if (!canProceed(pre, alreadyUndone, false)) {
                anyBlocked = true;
            }
        }
        if (anyBlocked) {
            // The preview touches nothing, so there is nothing to roll back.
            return new Outcome(409, false, dryRun, "This pull request can't be reverted automatically. "
                    + "See which change sets are blocked and why", report, false);
        }
        if (dryRun) {
            return new Outcome(200, true, true,
                    "Preview ready: " + ordered.size() + " change sets can be reverted", report, false);
        }

        // The start time is part of each undo's marker, so a repeated confirm reuses the same markers.
        if (pr.getRevertStartedAt() == null) {
            pr.setRevertStartedAt(Instant.now());
            // Saved before the first undo, so a run that stops midway keeps the same start time
            // for the next confirm.
            prs.save(pr);
        }
        int applied = 0;
        int idx = 0;
        for (String id : ordered) {
            // The marker is the pull request id, the saved start millis and the set id, e.g.
            // "p1:1000:cs2". The start time is saved once before the first undo, so a confirm
            // after a stop sends the same marker for each set.
            ChangeRollbackService.Result result = rollback.undoChangeSet(projectId, id,
                    new ChangeRollbackService.Actor(userId, actor, prId + ":"
                            + pr.getRevertStartedAt().toEpochMilli() + ":" + id), false);
            // Tags after every undo, not only at the end, so a run that stops midway still leaves
            // its undo rows tagged with this pull request.
            historySync.tagRollbackRowsOfPr(projectId, ordered, prId);
            // A set with nothing left to undo counts as done.
            if (!canProceed(result, alreadyUndone(result))) {
                // The preview loop filled the report in the same order as ordered, so idx points
                // at this set's row.
                report.get(idx).put("failed", true);
                report.get(idx).put("reasons", reasons(result));
                return new Outcome(409, false, dryRun, "Reverted " + applied + " of " + ordered.size()
                        + " change sets, then stopped: " + String.join("; ", reasons(result))
                        + ". Confirm again to continue with the rest", report, false);
            }
            report.get(idx).put("reverted", true);
            // Counts the sets done so far, including ones that were already undone.
            applied = idx + 1;
            idx++;
        }

        historySync.markPrPublicationReverted(projectId, prId);
        historySync.markPrRowsReverted(projectId, prId);
        // Tagging again after the loop covers every set of the finished run.
        historySync.tagRollbackRowsOfPr(projectId, ordered, prId);

        pr.setStatus(DraftPullRequest.Status.REVERTED);
        pr.setRevertedAt(Instant.now());
        pr.setRevertedBy(userId);
        // Stored trimmed, and never blank, because of the check above.
        pr.setRevertReason(cleanReason);
        prs.save(pr);
        drafts.recordPrReversal(projectId, prId, pr.getTitle(),
                username == null ? userId : username, ordered.size(), cleanReason);
        return new Outcome(200, true, false, "Reverted " + ordered.size() + " change sets", report, false);
    }

    /** True when every skip says the set has not been undone, so there is nothing to redo. */
    private static boolean nothingToRedo(ChangeRollbackService.Result result) {
        // Needs at least one skip, so a result with nothing applied and nothing skipped is not
        // reported as satisfied.
        return result.applied().isEmpty()
                && !result.skipped().isEmpty()
                && result.skipped().stream().allMatch(s -> NOT_UNDONE.equals(s.reason()));
    }

    private static boolean canRedo(ChangeRollbackService.Result result) {
        return canRedo(result, true);
    }

    // Whether a redo may count as done. Unless strict, rows that no longer exist do not block; the
    // preview runs lenient, the real run strict.
    private static boolean canRedo(ChangeRollbackService.Result result, boolean strict) {
        // Any other skip reason fails the redo.
        if (result.skipped().stream().anyMatch(s -> !(NOT_UNDONE.equals(s.reason())
                || (!strict && ALREADY_GONE.equals(s.reason()))))) {
            return false;
        }
        // With no blocking skip, the redo must succeed or answer 200 with nothing applied, e.g.
        // when every row was skipped as not undone.
        return result.ok() || (result.status() == 200 && result.applied().isEmpty());
    }

    /**
     * Apply a reverted pull request again, as one operation: redo the change sets the revert undid,
     * oldest first.
     */
    public Outcome reapply(String projectId, String prId, String userId, String username,
                           boolean dryRun) {
        if (dryRun) {
            return reapplyNow(projectId, prId, userId, username, true);
        }
        synchronized (monitorOf(prId)) {
            return reapplyNow(projectId, prId, userId, username, false);
        }
    }

    private Outcome reapplyNow(String projectId, String prId, String userId,
                               String username, boolean dryRun) {
        DraftPullRequest pr = prs.findById(prId).orElse(null);
        if (pr == null || !projectId.equals(pr.getProjectId())) {
            return fail(404, dryRun, "Pull request not found");
        }
        if (userId == null || !ownership.canPublishToProject(userId, projectId)) {
            return fail(403, dryRun, "Only project owners, admins, or editors can apply a pull request again");
        }
        if (pr.getStatus() != DraftPullRequest.Status.REVERTED) {
            return fail(409, dryRun, "Only a reverted pull request can be applied again");
        }
        List<String> ids = pr.getPublishedChangeSetIds();
        if (ids == null || ids.isEmpty()) {
            return fail(409, dryRun, "This pull request has no recorded changes to apply again");
        }

        // Replay in the opposite order of the revert: oldest set first.
        List<String> reverted = new ArrayList<>(newestFirst(projectId, ids));
        Collections.reverse(reverted);
        // Only the sets the revert actually undid, when those are known.
        Set<String> undoneByRevert = historySync.setsUndoneForPr(projectId, prId);
        // When the history names no sets undone for this pull request, every published set is
        // replayed.
        if (!undoneByRevert.isEmpty()) {
            reverted.removeIf(id -> !undoneByRevert.contains(id));
        }

        String actor = username == null ? userId : username;
        List<Map<String, Object>> report = new ArrayList<>();
        boolean anyBlocked = false;
        // First look at everything, then act.
        for (String csId : reverted) {
            ChangeRollbackService.Result pre = rollback.redoChangeSetForPr(projectId, csId,
                    new ChangeRollbackService.Actor(userId, actor, null), true);
            boolean satisfied = nothingToRedo(pre);
            // Lenient in the preview, so "It no longer exists" skips pass. The real run uses
            // strict mode, where only "It hasn't been undone" skips are allowed.
            boolean proceed = canRedo(pre, false);
            report.add(entry(csId, pre, satisfied, proceed, historySync.getChangeSet(projectId, csId)));
            if (!proceed) {
                anyBlocked = true;
            }
        }
        if (anyBlocked) {
            return new Outcome(409, false, dryRun, "This pull request can't be applied again automatically. "
                    + "See which change sets are blocked and why", report, false);
        }
        if (dryRun) {
            return new Outcome(200, true, true,
                    "Preview ready: " + reverted.size() + " change sets can be applied again", report, false);
        }

        // Ties each redo marker to this revert's finish time. Without one it uses 0, giving e.g.
        // "p1:reapply:0:cs2".
        long revertedAt = pr.getRevertedAt() == null ? 0L : pr.getRevertedAt().toEpochMilli();
        int applied = 0;
        for (int i = 0; i < reverted.size(); i++) {
            String csId = reverted.get(i);
            // Marker per pull request, revert and change set.
            String nonce = prId + ":reapply:" + revertedAt + ":" + csId;
            ChangeRollbackService.Result result = rollback.redoChangeSetForPr(projectId, csId,
                    new ChangeRollbackService.Actor(userId, actor, nonce), false);
            historySync.tagRollbackRowsOfPr(projectId, reverted, prId);
            if (!canRedo(result)) {
                report.get(i).put("failed", true);
                report.get(i).put("reasons", reasons(result));
                return new Outcome(409, false, false, "Applied " + applied
                        + " of " + reverted.size() + " change sets, then stopped: "
                        + String.join("; ", reasons(result))
                        + ". Confirm again to continue with the rest", report, false);
            }
            applied++;
        }
        historySync.markPrPublicationRestored(projectId, prId);
        historySync.markPrRowsRestored(projectId, prId);
        historySync.markPrReversalUndone(projectId, prId);
        // Back to APPROVED, so the pull request can be reverted again.
        pr.setStatus(DraftPullRequest.Status.APPROVED);
        pr.setRevertedAt(null);
        pr.setRevertedBy(null);
        pr.setRevertReason(null);
        // Clearing the start time lets a later revert pick a new one, so its markers differ from
        // this revert's.
        pr.setRevertStartedAt(null);
        prs.save(pr);
        return new Outcome(200, true, false, "Applied " + reverted.size() + " change sets again",
                report, false);
    }

    /** Puts a reverted pull request's changes back into the author's draft as one folded delta. */
    public Outcome restore(String projectId, String prId, String userId, String username) {
        synchronized (monitorOf(prId)) {
            return restoreNow(projectId, prId, userId, username);
        }
    }

    private Outcome restoreNow(String projectId, String prId, String userId, String username) {
        DraftPullRequest pr = prs.findById(prId).orElse(null);
        if (pr == null || !projectId.equals(pr.getProjectId())) return fail(404, false, "Pull request not found");
        // Author-only, since the changes go into the author's draft. Case-insensitive.
        if (userId == null || !userId.equalsIgnoreCase(pr.getAuthorId())) {
            return fail(403, false, "Only the author can restore the changes of this pull request");
        }
        if (pr.getStatus() != DraftPullRequest.Status.REVERTED) {
            return fail(409, false, "Only a reverted pull request can be restored");
        }
        // Restore only once.
        if (pr.getRestoredAt() != null) {
            // Restore leaves the status REVERTED, so only restoredAt stops a second restore, and
            // the pull request can still be applied again.
            return new Outcome(200, true, false, "Already restored into your draft", List.of(), true);
        }
        List<String> ids = pr.getPublishedChangeSetIds();
        if (ids == null || ids.isEmpty()) return fail(409, false, "This pull request has no recorded changes to restore");

        // Fold every recorded row, oldest set and oldest row first, into one net delta.
        List<String> oldestFirst = new ArrayList<>(newestFirst(projectId, ids));
        Collections.reverse(oldestFirst);
        Model deleted = new LinkedHashModel();
        Model inserted = new LinkedHashModel();
        for (String csId : oldestFirst) {
            List<HistoryChange> rows = new ArrayList<>(historySync.getChangeSet(projectId, csId));
            // Rows without a timestamp sort first, as oldest, so their delta is folded before the
            // dated rows of the same set.
            rows.sort(java.util.Comparator.comparing(HistoryChange::getTimestamp,
                    java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder())));
            for (HistoryChange row : rows) {
                // Publication entries and the rows of undos are not part of the delta.
                if (RollbackWorkSupport.isPublicationEntry(row) || RollbackWorkSupport.isRollbackEntry(row)) continue;
                // The whole delta or nothing: a row without recorded statements refuses the restore.
                Optional<ExactDelta> delta = ExactReversal.deltaOf(row);
                // Checked while only local models have been filled, so a refused restore leaves
                // the draft untouched.
                if (delta.isEmpty()) {
                    return fail(409, false, "These changes can't be restored automatically: "
                            + UserUndoService.labelOf(row) + " has no recorded statements");
                }
                fold(deleted, inserted, delta.get());
            }
        }
        ExactDelta merge = new ExactDelta(deleted, inserted);
        // A set that adds A and a later one that removes it fold to nothing, and the restore is
        // refused.
        if (merge.isEmpty()) return fail(409, false, "Nothing to restore");

        try {
            mergeApplier.apply(projectId, userId, username == null ? userId : username, merge,
                    "Restored changes from PR: " + pr.getTitle());
        } catch (DraftNotReadyException e) {
            // restoredAt stays null, so the author can restore again once the draft is ready.
            return fail(409, false, "Switch to Draft mode and wait for your draft to be ready, then restore again");
        }
        pr.setRestoredAt(Instant.now());
        prs.save(pr);
        // Counts are taken after folding, so cancelled pairs are not counted.
        return new Outcome(200, true, false, "Restored " + inserted.size()
                + " additions and " + deleted.size() + " removals into your draft."
                + " Raise a pull request when you are ready", List.of(), false);
    }

    /** Folds {@code next} into the running net delta: a removal cancels an earlier addition of the
     *  same statement, and an addition cancels an earlier removal. */
    static void fold(Model deleted, Model inserted, ExactDelta next) {
        next.deleted().forEach(st -> {
            // Removing by subject, predicate and object with no context matches the statement in
            // any context, so cancellation ignores the named graph, while an added statement keeps
            // its own. If set 1 inserts A and set 2 deletes A, then A leaves inserted and ends up
            // in neither model.
            if (!inserted.remove(st.getSubject(), st.getPredicate(), st.getObject())) deleted.add(st);
        });
        next.inserted().forEach(st -> {
            if (!deleted.remove(st.getSubject(), st.getPredicate(), st.getObject())) inserted.add(st);
        });
    }

    /** Newest first, by the latest row timestamp of each set. Sets without timestamps sort LAST;
     *  ties keep their original order (List.sort is stable). */
    private List<String> newestFirst(String projectId, List<String> ids) {
        Map<String, java.time.LocalDateTime> latest = new LinkedHashMap<>();
        for (String id : ids) {
            java.time.LocalDateTime newest = null;
            for (HistoryChange c : historySync.getChangeSet(projectId, id)) {
                if (c.getTimestamp() != null && (newest == null || c.getTimestamp().isAfter(newest))) {
                    newest = c.getTimestamp();
                }
            }
            latest.put(id, newest);
        }
        List<String> ordered = new ArrayList<>(ids);
        // The comparator puts nulls first and is then reversed, so the newest set comes first and
        // sets with no timestamp end up last. For latest times 09:00, null and 11:00 the order is
        // 11:00, 09:00, null.
        ordered.sort(java.util.Comparator.comparing((String id) -> latest.get(id),
                java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder())).reversed());
        return ordered;
    }

    /** Skip reasons that mean the row's work is already gone. */
    private static boolean settled(ChangeRollbackService.Item s) {
        return ALREADY_UNDONE.equals(s.reason()) || ALREADY_GONE.equals(s.reason());
    }

    /** Whether any skip should stop the run. Unless {@code strict}, "Later changes come first" does not
     *  block, since the preview checks each set on its own while the real run goes in order. */
    private static boolean blockedByAnything(ChangeRollbackService.Result r, boolean strict) {
        // Settled skips never block. A null reason blocks even in lenient mode, and the prefix
        // test also matches reasons that continue after "Later changes come first".
        return r.skipped().stream().anyMatch(s -> !settled(s)
                && (strict || s.reason() == null || !s.reason().startsWith(LATER_FIRST)));
    }

    private static boolean canProceed(ChangeRollbackService.Result r, boolean already) {
        return canProceed(r, already, true);
    }

    /** Whether a set may count as done: already undone, or nothing blocking and the undo succeeded
     *  or had nothing to apply. */
    private static boolean canProceed(ChangeRollbackService.Result r, boolean already, boolean strict) {
        if (already) return true;
        if (blockedByAnything(r, strict)) return false;
        return r.ok() || (r.status() == 200 && r.applied().isEmpty());
    }

    /** Is this whole set already undone, and so safe to pass over without looking further? */
    private static boolean alreadyUndone(ChangeRollbackService.Result r) {
        // An empty result, with nothing applied and nothing skipped, is not already undone.
        // canProceed can still let it pass on status 200.
        return r.applied().isEmpty() && !r.skipped().isEmpty()
                && r.skipped().stream().allMatch(PrRevertService::settled);
    }

    /** The distinct reasons a set refused, or the result message when there are none. */
    private static List<String> reasons(ChangeRollbackService.Result r) {
        List<String> reasons = new ArrayList<>();
        for (ChangeRollbackService.Item s : r.skipped()) {
            // Keeps first-seen order and drops duplicates. The list stays empty when no skip has a
            // reason and the message is null.
            if (s.reason() != null && !reasons.contains(s.reason())) reasons.add(s.reason());
        }
        if (reasons.isEmpty() && r.message() != null) reasons.add(r.message());
        return reasons;
    }

    /** Sentence-case label built from the operation type and the same label History uses. */
    static String describe(HistoryChange c) {
        String what = UserUndoService.labelOf(c);
        String op = c.getOperationType();
        // Merges and untyped rows use the plain label.
        if (op == null || op.isBlank() || op.contains("Merge") || op.contains("merge")) return what;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < op.length(); i++) {
            char ch = op.charAt(i);
            if (Character.isUpperCase(ch) && i > 0 && Character.isLowerCase(op.charAt(i - 1))) {
                out.append(' ');
            }
            // Capitalizes only the first character, lowercases the rest and turns underscores into
            // spaces. A space goes before an upper-case letter only when it follows a lower-case
            // one, so "addClass" and "ADD_CLASS" both give "Add class".
            out.append(ch == '_' ? ' ' : out.length() == 0 ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
        }
        String sentence = out.toString();
        // Drops the label when the sentence already contains it, and uses the label alone when it
        // begins with the sentence. Otherwise a label "Person" gives "Add class Person".
        if (sentence.toLowerCase().contains(what.toLowerCase())) {
            return sentence;
        }
        if (what.toLowerCase().startsWith(sentence.toLowerCase())) {
            return what;
        }
        return sentence + " " + what;
    }

    /** One report row for a change set, with the labels of its own edits. */
    private static Map<String, Object> entry(String csId, ChangeRollbackService.Result r, boolean already, boolean canUndo,
                                             List<HistoryChange> changes) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("changeSetId", csId);
        e.put("canRevert", canUndo);
        e.put("alreadyUndone", already);
        // The number of rows the preview would undo or redo.
        e.put("willRemove", r.applied().size());
        e.put("reasons", canUndo ? List.of() : reasons(r));
        List<Map<String, Object>> items = new ArrayList<>();
        for (HistoryChange c : changes) {
            // Same filter as restore, so the labels list only the set's own edits.
            if (RollbackWorkSupport.isPublicationEntry(c) || RollbackWorkSupport.isRollbackEntry(c)) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("label", describe(c));
            items.add(item);
        }
        e.put("items", items);
        return e;
    }

    private static Outcome fail(int status, boolean dryRun, String msg) {
        return new Outcome(status, false, dryRun, msg, List.of(), false);
    }

}
