package self.research.ontology.owlEditor.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * The undo menu: the still-undoable steps of the timeline, newest first.
 *
 * <p>Always recomputed from the history and the current graph.
 */
@Service
public class UndoQueueService {

    /**
     * Upper bound for the count a caller may request.
     */
    public static final int MAX_COUNT = 25;

    private final HistoryChangeRepository history;
    private final UserUndoService undo;

    /**
     * One undo step. {@code changeId} is the newest entry of its group.
     */
    public record Step(String changeId,
            String changeSetId,
            String entityIRI,
            String label,
            int changeCount,
            String sourceView,
            boolean available,
            /** Where this step came from. */
            String source,
            /** What the step reaches. */
            String affected,
            /** What undoing the step restores. */
            String restoring,
            /** When the group's newest entry happened. */
            String timestamp) {}

    public record Blocked(String changeId,
            String changeSetId,
            String label,
            String reason,
            List<UserUndoService.Dependent> dependents) {}

    public record Queue(List<Step> steps, Blocked blocked, String serverTime) {}

    public UndoQueueService(HistoryChangeRepository history, UserUndoService undo) {
        this.history = history;
        this.undo = undo;
    }

    public Queue queue(String projectId, boolean draft, UserUndoService.Identity who, int count) {
        // Clamps the request: 0 or less gives 1, 100 gives 25.
        int wanted = Math.max(1, Math.min(count, MAX_COUNT));
        // A draft queue reads only the caller's own entries; otherwise the shared history is read.
        // Both stop at the lookback limit, so older entries never appear even if still undoable.
        List<HistoryChange> own = draft
                ? history.findByProjectIdAndDraftAndUserIdInOrderByTimestampDesc(
                        projectId, true, who.queryValues(), PageRequest.of(0, Limit.UNDO_LOOKBACK.value()))
                : history.findByProjectIdAndDraftOrderByTimestampDesc(
                        projectId, false, PageRequest.of(0, Limit.UNDO_LOOKBACK.value()));

        // Entries come newest first, so each group takes its position from its newest entry.
        Map<String, List<HistoryChange>> groups = new LinkedHashMap<>();
        for (HistoryChange entry : own) {
            // Entries already undone, discarded from a draft, or published via a PR are never
            // offered.
            if (entry.isReverted() || entry.isDraftDiscarded() || entry.getPublishedPrId() != null) continue;
            // Undo compensators stay filtered; a publication counts only while it is still undoable.
            if (UserUndoService.isRollbackEntry(entry)) continue;
            if (RollbackWorkSupport.isPublicationEntry(entry)
                    && !RollbackWorkSupport.isUndoablePublication(entry)) continue;
            // Entries without a change set form a group of their own; the prefixes keep entry ids
            // and set ids from colliding.
            String key = entry.getChangeSetId() == null
                    ? "entry:" + entry.getId()
                    : "set:" + entry.getChangeSetId();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
        }

        List<Step> steps = new ArrayList<>();
        for (List<HistoryChange> group : groups.values()) {
            // Grouping covers the whole lookback, but blockage is judged only for groups up to the
            // wanted count.
            if (steps.size() >= wanted) break;
            Blocked blocked = firstBlock(projectId, draft, who, group);
            if (blocked != null) {
                // A blocked group stops the walk: older steps are not listed past it.
                return new Queue(steps, blocked, Instant.now().toString());
            }
            steps.add(step(group));
        }
        return new Queue(steps, null, Instant.now().toString());
    }

    /**
     * Judges the group entry by entry and returns the first block, or null when none is blocked.
     */
    private Blocked firstBlock(String projectId, boolean draft,
                               UserUndoService.Identity who, List<HistoryChange> group) {
        for (HistoryChange member : group) {
            // A group is blocked as soon as any single member is.
            UserUndoService.Next block = undo.blockage(projectId, draft, who, member);
            if (block != null) {
                return new Blocked(block.changeId(), block.changeSetId(), block.label(),
                        block.reason(), block.dependents());
            }
        }
        return null;
    }

    private static Step step(List<HistoryChange> group) {
        // The first member is the newest, since the map keeps insertion order of a newest-first
        // list.
        HistoryChange tip = group.get(0);
        // A group of several entries is labelled by how many items it changes.
        int changes = 0;
        for (HistoryChange member : group) changes += RollbackWorkSupport.entryItems(member).size();
        // One entry is labelled by its name; several are counted by items, e.g. entries with 3 and
        // 2 items give "5 changes".
        String label = group.size() == 1 ? UserUndoService.labelOf(tip) : changes + " changes";
        UndoStepDetail.Detail detail = UndoStepDetail.of(group);
        return new Step(tip.getId(), tip.getChangeSetId(), tip.getEntityIRI(), label, changes,
                null, true, detail.source(), detail.affected(), detail.restoring(),
                tip.getTimestampIso());
    }
}
