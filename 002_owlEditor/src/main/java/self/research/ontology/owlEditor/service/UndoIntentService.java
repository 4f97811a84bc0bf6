package self.research.ontology.owlEditor.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.UndoIntentDocument;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.UndoIntentRepository;

/**
 * The stored record of undo/redo operations. A repeated request with the same {@code opId}
 * finds the record of the attempt that already ran.
 */
@Service
public class UndoIntentService {

    private static final Logger log = LoggerFactory.getLogger(UndoIntentService.class);

    /** Statuses of operations that are not settled yet. */
    static final Set<UndoIntentDocument.Status> UNRESOLVED = EnumSet.of(
            UndoIntentDocument.Status.PENDING,
            UndoIntentDocument.Status.INTERRUPTED,
            UndoIntentDocument.Status.NEEDS_ATTENTION);

    private final UndoIntentRepository repository;

    public UndoIntentService(UndoIntentRepository repository) {
        this.repository = repository;
    }

    /**
     * A stable SHA-256 key over the given parts, each null read as empty and separated by a zero byte.
     */
    public static String scopeKey(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                digest.update((part == null ? "" : part).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The record of an operation that already ran, or empty if there is none. */
    public Optional<UndoIntentDocument> existing(String projectId, String opId) {
        // A blank opId skips the lookup, so requests without one are never matched to an earlier
        // attempt.
        if (opId == null || opId.isBlank()) return Optional.empty();
        return repository.findByProjectIdAndOpId(projectId, opId);
    }

    /**
     * Claims the right to run this operation. Empty when saving hits a duplicate key, meaning
     * another attempt already holds it.
     */
    public Optional<UndoIntentDocument> begin(String projectId, String opId, String direction,
                                              String actor, String scopeKey) {
        // A blank opId is stored as null. Only DuplicateKeyException yields empty; other save
        // errors propagate, unlike in save below.
        Instant now = Instant.now();
        UndoIntentDocument intent = UndoIntentDocument.builder()
                .projectId(projectId)
                .opId(opId != null && !opId.isBlank() ? opId : null)
                .direction(direction)
                .actor(actor)
                .scopeKey(scopeKey)
                .status(UndoIntentDocument.Status.PENDING)
                .stage(UndoIntentDocument.Stage.STARTED)
                .createdAt(now)
                .updatedAt(now)
                .build();
        try {
            return Optional.of(repository.save(intent));
        } catch (DuplicateKeyException e) {
            return Optional.empty();
        }
    }

    /** Records how far an attempt has got. Never moves backwards. */
    public void advance(UndoIntentDocument intent, UndoIntentDocument.Stage stage) {
        // Stages are compared by enum ordinal, so reordering the Stage constants changes what
        // counts as progress. A null stage accepts anything; the same or an earlier stage is not
        // saved.
        if (intent.getStage() == null || stage.ordinal() > intent.getStage().ordinal()) {
            intent.setStage(stage);
            save(intent);
        }
    }

    /** Binds the entries an operation resolved, and its undo audit id. */
    public void attach(UndoIntentDocument intent, List<HistoryChange> entries, String undoAuditId) {
        // Empty entries give an empty id list and draft false.
        intent.setChangeIds(entries.stream().map(HistoryChange::getId).toList());
        intent.setDraft(entries.stream().anyMatch(HistoryChange::isDraft));
        intent.setUndoAuditId(undoAuditId);
        save(intent);
    }

    /** Stores the audit id of the operation. */
    public void attachAudit(UndoIntentDocument intent, String auditId) {
        intent.setAuditId(auditId);
        save(intent);
    }

    /**
     * A null auditId keeps the one attached earlier.
     */
    public void commit(UndoIntentDocument intent, String auditId, int appliedCount) {
        intent.setAppliedCount(appliedCount);
        settle(intent, UndoIntentDocument.Status.COMMITTED, auditId != null ? auditId : intent.getAuditId(), null);
    }

    public void fail(UndoIntentDocument intent, String reason) {
        // Clears the audit id, since settle receives null.
        settle(intent, UndoIntentDocument.Status.FAILED, null, reason);
    }

    public void needsAttention(UndoIntentDocument intent, String reason) {
        settle(intent, UndoIntentDocument.Status.NEEDS_ATTENTION, intent.getAuditId(), reason);
    }

    /** Operations of the project that are not settled yet. */
    public List<UndoIntentDocument> unresolved(String projectId) {
        return repository.findByProjectIdAndStatusIn(projectId, UNRESOLVED);
    }

    /** Unresolved operations across all projects. */
    public List<UndoIntentDocument> unresolvedEverywhere() {
        return repository.findByStatusIn(UNRESOLVED);
    }

    /**
     * Change ids of operations marked as needing attention.
     */
    public Set<String> entriesNeedingAttention(String projectId) {
        // Ids from several records are merged; duplicates collapse, in first-seen order.
        Set<String> ids = new LinkedHashSet<>();
        for (UndoIntentDocument intent : repository.findByProjectIdAndStatusIn(
                projectId, EnumSet.of(UndoIntentDocument.Status.NEEDS_ATTENTION))) {
            if (intent.getChangeIds() != null) ids.addAll(intent.getChangeIds());
        }
        return ids;
    }

    /**
     * Status, audit id and reason are overwritten together, so commit clears any earlier failure
     * reason.
     */
    private void settle(UndoIntentDocument intent, UndoIntentDocument.Status status,
                        String auditId, String reason) {
        intent.setStatus(status);
        intent.setAuditId(auditId);
        intent.setFailureReason(reason);
        save(intent);
    }

    /**
     * Errors are logged, not thrown, so the in-memory record can differ from the stored one.
     * updatedAt changes even when the save fails.
     */
    private void save(UndoIntentDocument intent) {
        try {
            intent.setUpdatedAt(Instant.now());
            repository.save(intent);
        } catch (RuntimeException e) {
            // A failed record update is logged and does not abort the undo itself.
            log.error("[UNDO] Could not update undo operation {}: {}",
                    intent.getId(), e.getMessage(), e);
        }
    }
}
