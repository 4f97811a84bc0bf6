package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.UndoIntentDocument;

@Service
public class UndoOperations {

    private static final Logger log = LoggerFactory.getLogger(UndoOperations.class);

    private static final String DIFFERENT_REQUEST =
        "This operation id was already used for a different request";

    private final UndoIntentService intents;
    private final UndoReconciler reconciler;

    public UndoOperations(UndoIntentService intents, UndoReconciler reconciler) {
        this.intents = intents;
        this.reconciler = reconciler;
    }

    /**
     * Runs one non-dry undo or redo request at most once per op id. A new intent is begun first;
     * if the id is already taken, the earlier outcome is answered and body never runs again.
     */
    ChangeRollbackService.Result around(ChangeRollbackService.Request req,
                                        Supplier<ChangeRollbackService.Result> body) {
        // Dry runs leave no intent and are never deduplicated, so repeating one always runs body
        // again.
        if (req.dryRun()) return body.get();

        // Settle whatever an earlier interrupted request left behind first, and collect the
        // entries whose work could not be finished, so this request can take them into account.
        Set<String> blocked = settleEarlierOperations(req.projectId());

        // Reuse the client's op id when one was supplied; otherwise mint a fresh one.
        String opId = req.actor().opId() != null && !req.actor().opId().isBlank()
                ? req.actor().opId()
                : UUID.randomUUID().toString();
        // The scope key captures the request's full target, so replay can refuse a reused op id
        // that points at something else.
        String key = UndoIntentService.scopeKey(req.projectId(), req.actor().userId(),
                req.direction(), req.level(), req.changeSetId(), req.changeId(),
                req.subChangeId(), req.undoAuditId());
        Optional<UndoIntentDocument> started = intents.begin(
                req.projectId(), opId, req.direction(), req.actor().userId(), key);
        // An empty result means this op id already has an intent for the project.
        if (started.isEmpty()) return replay(req, opId, key);

        UndoIntentDocument intent = started.get();
        UndoOperationContext.start(intents, intent, blocked);
        try {
            ChangeRollbackService.Result result = body.get();
            // Settling runs inside the try: if recording the outcome throws, the catch below hands
            // the intent over and rethrows.
            settle(intent, result);
            return result;
        } catch (RuntimeException e) {
            // Mutations may have partly run, so the intent is kept for attention rather than
            // failed.
            intents.needsAttention(intent, "It stopped part-way: " + e.getMessage());
            throw e;
        } finally {
            // Ends the context in every case, including when settle or the body throws.
            UndoOperationContext.end();
        }
    }

    /** Fail-open: when the check itself fails, nothing is reported as blocked. */
    private Set<String> settleEarlierOperations(String projectId) {
        try {
            reconciler.resolveLocked(projectId);
            return intents.entriesNeedingAttention(projectId);
        } catch (RuntimeException e) {
            log.error("[UNDO] Could not check earlier undo operations of project {}: {}",
                projectId, e.getMessage(), e);
            return Set.of();
        }
    }

    /**
     * Records the final outcome of a request whose intent this scope started.
     * The dryRun and replay short-circuits never reach this.
     */
    private void settle(UndoIntentDocument intent, ChangeRollbackService.Result result) {
        if (result.ok()) {
            intents.commit(intent, result.auditId(),
                    result.applied() == null ? 0 : result.applied().size());
            return;
        }
        // Before mutations began, a refusal leaves nothing behind. After that, the intent is
        // kept for someone to look at.
        if (intent.getStage() == null || intent.getStage() == UndoIntentDocument.Stage.STARTED) {
            intents.fail(intent, result.message());
        } else {
            intents.needsAttention(intent, result.message() != null ? result.message()
                    : "It stopped part-way");
        }
    }

    /**
     * Resolves the repeat of an earlier request with the same opId. Returns empty when no intent
     * exists for it yet. A request counts as a repeat only with the same direction and actor;
     * anything else reusing the opId gets a conflict.
     */
    public Optional<ChangeRollbackService.Result> repeat(String projectId, String opId,
                                                         String direction, String actor) {
        // The actor is compared ignoring case and a null actor never matches; the direction must
        // match exactly.
        return intents.existing(projectId, opId)
                .map(earlier -> direction.equals(earlier.getDirection())
                        && actor != null && actor.equalsIgnoreCase(earlier.getActor())
                        ? outcome(earlier, direction)
                        : refused(direction, DIFFERENT_REQUEST));
    }

    private ChangeRollbackService.Result replay(ChangeRollbackService.Request req, String opId,
                                                String key) {
        // The op id is already taken: answer with the earlier outcome, unless it belonged to a
        // different request.
        UndoIntentDocument earlier = intents.existing(req.projectId(), opId).orElse(null);
        // The id was refused by begin yet no intent can be read back; answered as a conflict
        // rather than run a second time.
        if (earlier == null) return refused(req.direction(), "This request was already received");
        // Earlier intents without a scope key are accepted as the same request.
        if (earlier.getScopeKey() != null && !earlier.getScopeKey().equals(key)) {
            return refused(req.direction(), DIFFERENT_REQUEST);
        }
        return outcome(earlier, req.direction());
    }

    private static ChangeRollbackService.Result outcome(UndoIntentDocument earlier, String direction) {
        return switch (earlier.getStatus()) {
            // A completed repeat answers 200 with empty change lists and the earlier audit id,
            // without executing anything.
            case COMMITTED -> new ChangeRollbackService.Result(200, true, false, direction,
                    earlier.getOpId(), List.of(), List.of(), earlier.getAuditId(),
                    "This request was already completed");
            // still running: the answer is a retry signal, not a second execution.
            case PENDING -> refused(direction, "This request is still running");
            // anything else that did not finish is never re-run by a repeat.
            default -> refused(direction, earlier.getFailureReason() != null
                    ? earlier.getFailureReason() : "This request did not finish");
        };
    }

    /**
     * Every refusal is a 409 with ok false and carries neither an op id nor an audit id.
     */
    private static ChangeRollbackService.Result refused(String direction, String message) {
        return new ChangeRollbackService.Result(409, false, false, direction, null,
                List.of(), List.of(), null, message);
    }
}
