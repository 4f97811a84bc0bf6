package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Finds later history entries that stand in the way of undoing an entry. Only the newest LOOKBACK
 * entries by timestamp are scanned.
 */
@Component
public class UndoBlockers {

    /** Shown when an undo meets a running import. */
    static final String STILL_LOADING =
            "The ontology is still loading after the merge. Try again in a moment";

    /**
     * If the entry is older than this window, every blocking entry in the window counts, up to the
     * cap.
     */
    private static final int LOOKBACK = 200;
    /** How many later changes a refusal names. */
    private static final int NAMED = 3;

    /** How many others-on-top are collected at most. */
    private static final int MAX_OTHERS = 20;

    private final HistoryChangeRepository history;
    private final ProjectImportService imports;

    @Autowired
    public UndoBlockers(HistoryChangeRepository history, @Lazy ProjectImportService imports) {
        this.history = history;
        this.imports = imports;
    }

    /** Whether an import of the project is active or queued. */
    public boolean importRunning(String projectId) {
        return imports.isImportActiveOrQueued(projectId);
    }

    /** The changes made after {@code entry} that block it, newest first, named as shown to the user. */
    public List<String> laterChanges(String projectId, HistoryChange entry, UserUndoService.Identity who) {
        List<String> names = new ArrayList<>();
        for (HistoryChange change : laterEntries(projectId, entry, who)) {
            names.add(describe(change));
        }
        return names;
    }

    /**
     * Walks newest first and stops on reaching the entry, so only newer changes count. Stops after
     * NAMED hits; a null entry or id gives an empty list.
     */
    private List<HistoryChange> laterEntries(String projectId, HistoryChange entry, UserUndoService.Identity who) {
        List<HistoryChange> later = new ArrayList<>();
        if (entry == null || entry.getId() == null) return later;
        for (HistoryChange other : history.findByProjectId(projectId,
                PageRequest.of(0, LOOKBACK, Sort.by(Sort.Direction.DESC, "timestamp")))) {
            if (entry.getId().equals(other.getId())) {
                return later;
            }
            if (blocks(entry, other, who)) {
                later.add(other);
                if (later.size() == NAMED) return later;
            }
        }
        // The entry was not within the lookback window; return what was found.
        return later;
    }

    /**
     * The blocking changes above {@code entry} that were made by someone other than {@code who},
     * newest first. Always empty for drafts.
     */
    public List<HistoryChange> othersOnTop(String projectId, HistoryChange entry, UserUndoService.Identity who) {
        List<HistoryChange> others = new ArrayList<>();
        // Drafts are left out entirely.
        if (entry == null || entry.getId() == null || entry.isDraft()) return others;
        for (HistoryChange other : history.findByProjectId(projectId,
                PageRequest.of(0, LOOKBACK, Sort.by(Sort.Direction.DESC, "timestamp")))) {
            if (entry.getId().equals(other.getId())) {
                return others;
            }
            // Only others' changes are kept, and scanning stops once MAX_OTHERS are collected.
            if (blocks(entry, other, who) && !isMine(other, who)) {
                others.add(other);
                if (others.size() == MAX_OTHERS) return others;
            }
        }
        return others;
    }

    /** Whether {@code who} is this change's author. */
    private static boolean isMine(HistoryChange change, UserUndoService.Identity who) {
        return who != null && who.owns(change.getUserId());
    }

    /**
     * Why this entry cannot be undone at the moment, naming the changes that lie on top of it,
     * or {@code fallback} when there is nothing in the way.
     */
    public String changedSince(String projectId, HistoryChange entry, String fallback) {
        return changedSince(projectId, entry, fallback, null);
    }

    /**
     * The same, telling apart whether the changes in the way were made by someone else.
     */
    public String changedSince(String projectId, HistoryChange entry, String fallback, UserUndoService.Identity who) {
        // At most NAMED changes are named. If any of them has a different author (a null user id
        // counts as different), the message advises undoing by hand instead.
        List<HistoryChange> later = laterEntries(projectId, entry, who);
        if (later.isEmpty()) return fallback;

        String names = String.join(", ", later.stream().map(UndoBlockers::describe).toList());
        if (later.stream().anyMatch(other -> !sameAuthor(entry, other, who))) {
            return "Other people's changes are on top of this one: " + names
                    + ". Undo this edit by hand instead";
        }
        return "Later changes come first. Undo these before this one: " + names;
    }

    /**
     * A null user id on either side gives false. If who owns the first id, the second is judged by
     * who.owns; otherwise the ids are compared ignoring case.
     */
    private static boolean sameAuthor(HistoryChange entry, HistoryChange other, UserUndoService.Identity who) {
        String first = entry.getUserId();
        String second = other.getUserId();
        if (first == null || second == null) return false;

        if (who != null && who.owns(first)) {
            return who.owns(second);
        }
        return first.equalsIgnoreCase(second);
    }

    /**
     * Whether {@code candidate}, made after {@code source}, stands in the way of undoing it.
     */
    private static boolean blocks(HistoryChange source, HistoryChange candidate, UserUndoService.Identity who) {
        // Order: changes no longer in effect and discarded drafts never block, nor does the same
        // change set. Drafts and published changes never block each other, nor do different draft
        // sessions.
        if (!isStillInEffect(candidate)) return false;
        if (candidate.isDraftDiscarded()) return false;
        // Changes from the same change set are undone together.
        if (sameSet(source, candidate)) return false;

        if (candidate.isDraft() != source.isDraft()) return false;
        if (source.isDraft() && source.getDraftSessionId() != null
                && candidate.getDraftSessionId() != null
                && !source.getDraftSessionId().equals(candidate.getDraftSessionId())) return false;

        // Within drafts, only changes by the same author block.
        if (source.isDraft() && candidate.getUserId() != null && !sameAuthor(source, candidate, who)) {
            return false;
        }
        return true;
    }

    /**
     * Whether a change still has its effect: it is not an undo, redo or publication record, was
     * not reverted, and is not a project import record.
     */
    private static boolean isStillInEffect(HistoryChange change) {
        // projectImported records are treated as having no effect to undo around.
        return !RollbackWorkSupport.isRollbackEntry(change)
                && !RollbackWorkSupport.isPublicationEntry(change)
                && !change.isReverted()
                && !"projectImported".equals(change.getOperationType());
    }

    /** Whether both changes belong to the same change set. */
    private static boolean sameSet(HistoryChange source, HistoryChange candidate) {
        // A source with no change set matches nothing, so two entries both lacking a set are not
        // grouped.
        return source.getChangeSetId() != null
                && Objects.equals(source.getChangeSetId(), candidate.getChangeSetId());
    }

    /**
     * Names a change for the user: an import by its description, a rule edit by the rule's label,
     * anything else by its entity label or operation type, each followed by who made it.
     */
    private static String describe(HistoryChange change) {
        // Import metadata alone is not enough: a blank description falls through to the rule or
        // label naming.
        if (change.getMetadata() != null && change.getMetadata().get("importId") != null
                && change.getDescription() != null && !change.getDescription().isBlank()) {
            return change.getUsername() != null && !change.getUsername().isBlank()
                    ? change.getDescription() + " (" + change.getUsername() + ")"
                    : change.getDescription();
        }
        if ("ruleChange".equals(change.getOperationType())
                && change.getEntityLabel() != null && !change.getEntityLabel().isBlank()) {
            String rule = "rule \"" + change.getEntityLabel() + "\"";
            return change.getUsername() != null && !change.getUsername().isBlank()
                    ? rule + " (" + change.getUsername() + ")"
                    : rule;
        }
        String label = change.getEntityLabel() != null && !change.getEntityLabel().isBlank()
                ? change.getEntityLabel()
                : change.getOperationType() == null ? "a change" : change.getOperationType();
        return change.getUsername() != null && !change.getUsername().isBlank()
                ? label + " (" + change.getUsername() + ")"
                : label;
    }
}
