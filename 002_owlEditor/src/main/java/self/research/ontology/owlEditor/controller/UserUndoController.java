/*
 * Serves one user's undo and redo on an ontology project over REST, plus a read-only view of what
 * the next undo and redo would be. A mutating call resolves the caller, returns a stored result if
 * the same operation id already ran, and then, under a per-project exclusive lock, asks
 * UserUndoService for the next step. It then checks the client's expected id, permissions, foreign
 * ownership and preconditions, and finally calls ChangeRollbackService. Every refusal is recorded
 * in UndoRefusalLog and answered with 409, and almost every response is merged with the fresh
 * undo/redo state. The UndoOperations and UndoBlockers collaborators are optional, and each
 * feature that depends on one is turned off when it is absent.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.ChangeRollbackService;
import self.research.ontology.owlEditor.service.HistorySyncService;
import self.research.ontology.owlEditor.service.PrEntries;
import self.research.ontology.owlEditor.service.ProjectWriteLockRegistry;
import self.research.ontology.owlEditor.service.UndoBlockers;
import self.research.ontology.owlEditor.service.UndoOperations;
import self.research.ontology.owlEditor.service.UndoPreconditions;
import self.research.ontology.owlEditor.service.UndoRefusalLog;
import self.research.ontology.owlEditor.service.UserUndoService;
import self.research.ontology.owlEditor.service.UserUndoService.Identity;
import self.research.ontology.owlEditor.service.UserUndoService.Next;

@RestController
@RequestMapping("/api/ontology")
@CrossOrigin(originPatterns = "*")
public class UserUndoController {

    private final UserUndoService undoService;
    private final ChangeRollbackService rollbackService;
    private final HistorySyncService historySync;
    private final RollbackRequestSupport support;
    private final UndoPreconditions preconditions;
    /**
     * Used through runExclusive so that choosing the next step and rolling it back happen as one
     * unit per project, without other undo or redo calls on that project interleaving.
     */
    private final ProjectWriteLockRegistry locks;

    /**
     * Injected by setter and may stay null; repeatOf then always returns empty, so retried
     * operation ids are not detected.
     */
    private UndoOperations operations;

    /**
     * May stay null; othersOf then returns an empty list, so describeOthers adds nothing and
     * undoOthersOnTop has nothing to undo.
     */
    private UndoBlockers blockers;

    public UserUndoController(UserUndoService undoService,
                             ChangeRollbackService rollbackService,
                             HistorySyncService historySync,
                             RollbackRequestSupport support,
                             UndoPreconditions preconditions,
                             ProjectWriteLockRegistry locks) {
        this.undoService = undoService;
        this.rollbackService = rollbackService;
        this.historySync = historySync;
        this.support = support;
        this.preconditions = preconditions;
        this.locks = locks;
    }

    /**
     * required = false lets the controller start when no UndoBlockers bean exists.
     */
    @Autowired(required = false)
    void setBlockers(UndoBlockers blockers) {
        this.blockers = blockers;
    }

    @Autowired(required = false)
    void setOperations(UndoOperations operations) {
        this.operations = operations;
    }

    @GetMapping("/{projectId}/undo/next")
    public ResponseEntity<Map<String, Object>> next(@PathVariable String projectId,
                                                    @RequestParam(defaultValue = "false") boolean draft,
                                                    HttpServletRequest request) {
        // A GET has no body, so null is passed and the identity comes only from the request.
        Identity who = UndoIdentityResolver.resolve(support, request, null);
        if (who == null) return unauthorized();
        return ResponseEntity.ok(state(projectId, draft, who));
    }

    @PostMapping("/{projectId}/undo")
    public ResponseEntity<Map<String, Object>> undo(@PathVariable String projectId,
                                                    @RequestParam(defaultValue = "false") boolean draft,
                                                    @RequestParam(required = false) String expectedChangeId,
                                                    @RequestParam(required = false) String opId,
                                                    @RequestBody(required = false) Map<String, Object> body,
                                                    HttpServletRequest request) {
        Identity who = UndoIdentityResolver.resolve(support, request, body);
        if (who == null) return unauthorized();

        // First repeat check, outside the lock, so a retried request with an operation id that
        // already finished gets its earlier result without waiting for the lock.
        Optional<ChangeRollbackService.Result> repeat = repeatOf(projectId, opId, "UNDO", who);
        if (repeat.isPresent()) return finish(projectId, draft, who, repeat.get());

        // The primary identity fills both the user id and username slots; opId travels with the
        // rollback so it can later be found by repeatOf.
        ChangeRollbackService.Actor actor = new ChangeRollbackService.Actor(who.primary(), who.primary(), opId);
        try {
            return locks.runExclusive(projectId, () -> {
                // Checked again under the lock, because a concurrent request with the same opId
                // may have completed between the first check and lock acquisition.
                Optional<ChangeRollbackService.Result> earlier = repeatOf(projectId, opId, "UNDO", who);
                if (earlier.isPresent()) return finish(projectId, draft, who, earlier.get());

                // Computed inside the lock so the chosen change cannot shift before it is rolled
                // back.
                Next next = undoService.nextUndo(projectId, draft, who);
                if (!next.available()) {
                    return refused(projectId, draft, who, next);
                }
                // expectedChangeId is the id the client showed in its menu; a mismatch means the
                // history moved, so nothing is undone. A null value skips this check.
                if (expectedChangeId != null && !expectedChangeId.equals(next.changeId())) {
                    return changed(projectId, draft, who, "UNDO", next.changeId());
                }

                HistoryChange target = historySync.getHistoryChange(next.changeId());
                // The entry named by the plan no longer resolves, which is reported the same way
                // as a moved history.
                if (target == null) return changed(projectId, draft, who, "UNDO", next.changeId());

                // A merged pull request entry is never undone here; after the permission check the
                // client only receives the data needed to preview a revert.
                if (PrEntries.isMergedPrEntry(target)) {
                    ResponseEntity<Map<String, Object>> notAllowed =
                            support.denyIfNotAllowed(List.of(target), projectId, request);
                    if (notAllowed != null) return notAllowed;
                    return revertPrInstead(projectId, draft, who, target);
                }

                // With no change set the scope is the single entry; otherwise it is every entry of
                // the set, and all of them are permission-checked and rolled back together.
                List<HistoryChange> scope = next.changeSetId() == null
                        ? List.of(target)
                        : historySync.getChangeSet(projectId, next.changeSetId());

                ResponseEntity<Map<String, Object>> denied =
                        support.denyIfNotAllowed(scope, projectId, request);
                if (denied != null) return denied;

                // Only outside draft mode: undoing someone else's change needs confirmOther or
                // confirmTarget set to "true", otherwise a 409 asks for confirmation.
                if (!draft && !who.owns(target.getUserId())
                        && !"true".equals(request.getParameter("confirmOther"))
                        && !"true".equals(request.getParameter("confirmTarget"))) {
                    return confirmForeignTarget(projectId, who, target, scope.size());
                }

                // Checked after ownership, so a foreign target asks for confirmation before any
                // precondition message is shown.
                Optional<String> violation = preconditions.violation(projectId, scope, who);

                // Only confirmOther, not confirmTarget, allows undoing the other users' changes on
                // top first. The violation is then recomputed, because removing those changes may
                // clear it. For example, if B edited the same entity after A's change, undoing B's
                // edit can unblock A's undo.
                if (violation.isPresent() && "true".equals(request.getParameter("confirmOther"))) {
                    ResponseEntity<Map<String, Object>> stopped =
                            undoOthersOnTop(projectId, who, target, request, actor);
                    if (stopped != null) return stopped;
                    violation = preconditions.violation(projectId, scope, who);
                }

                // Still violated, either because no confirmation was given or because undoing the
                // others did not clear it.
                if (violation.isPresent()) {
                    return changedUnderneath(projectId, draft, who, violation.get(), next.changeId(), target);
                }

                ChangeRollbackService.Result result = next.changeSetId() != null
                        ? rollbackService.undoChangeSet(projectId, next.changeSetId(), actor, false)
                        : rollbackService.undoEntry(projectId, next.changeId(), actor, false);
                return finish(projectId, draft, who, result);
            });
        } catch (Exception e) {
            return ResponseEntity.status(500)
                    .body(Map.of("success", false, "error", "Couldn't undo: " + e.getMessage()));
        }
    }

    @PostMapping("/{projectId}/redo")
    public ResponseEntity<Map<String, Object>> redo(@PathVariable String projectId,
                                                    @RequestParam(defaultValue = "false") boolean draft,
                                                    @RequestParam(required = false) String expectedAuditId,
                                                    @RequestParam(required = false) String opId,
                                                    @RequestBody(required = false) Map<String, Object> body,
                                                    HttpServletRequest request) {
        Identity who = UndoIdentityResolver.resolve(support, request, body);
        if (who == null) return unauthorized();

        Optional<ChangeRollbackService.Result> repeat = repeatOf(projectId, opId, "REDO", who);
        if (repeat.isPresent()) return finish(projectId, draft, who, repeat.get());

        // Same actor shape as undo, so both directions carry the caller and the opId into the
        // rollback service.
        ChangeRollbackService.Actor actor = new ChangeRollbackService.Actor(who.primary(), who.primary(), opId);
        try {
            return locks.runExclusive(projectId, () -> {
                Optional<ChangeRollbackService.Result> earlier = repeatOf(projectId, opId, "REDO", who);
                if (earlier.isPresent()) return finish(projectId, draft, who, earlier.get());

                Next next = undoService.nextRedo(projectId, draft, who);
                if (!next.available()) {
                    return refused(projectId, draft, who, next);
                }
                // A redo with no audit id whose entity IRI carries a pull request id would apply a
                // whole pull request again. It is redirected to a preview before the
                // expectedAuditId comparison runs.
                if (next.auditId() == null && PrEntries.prIdOf(next.entityIRI()) != null) {
                    return reapplyPrInstead(projectId, draft, who, next);
                }
                // Same moved-history guard as undo, but compared against the audit id of the undo
                // to be redone.
                if (expectedAuditId != null && !expectedAuditId.equals(next.auditId())) {
                    return changed(projectId, draft, who, "REDO", next.auditId());
                }

                // Permission is checked on the entries the earlier undo covered, since those are
                // the ones the redo restores.
                ResponseEntity<Map<String, Object>> denied = support.denyIfNotAllowed(
                        rollbackService.entriesForUndo(projectId, next.auditId()), projectId, request);
                if (denied != null) return denied;

                ChangeRollbackService.Result result =
                        rollbackService.redoUndo(projectId, next.auditId(), actor, false);
                return finish(projectId, draft, who, result);
            });
        } catch (Exception e) {
            return ResponseEntity.status(500)
                    .body(Map.of("success", false, "error", "Couldn't redo: " + e.getMessage()));
        }
    }

    /**
     * The direction string keeps an undo and a redo with the same opId apart; the lookup is keyed
     * by project, opId, direction and the primary user.
     */
    private Optional<ChangeRollbackService.Result> repeatOf(String projectId, String opId, String direction,
                                                            Identity who) {
        return operations == null ? Optional.empty()
                : operations.repeat(projectId, opId, direction, who.primary());
    }

    /**
     * Turns a rollback result into the response, logs it as a refusal when its status is 400 or
     * higher, and adds the current undo/redo state.
     */
    private ResponseEntity<Map<String, Object>> finish(String projectId, boolean draft, Identity who,
                                                       ChangeRollbackService.Result result) {
        ResponseEntity<Map<String, Object>> response =
                RollbackRequestSupport.toBody(result, null, null);
        if (response.getStatusCode().value() >= 400) {
            UndoRefusalLog.record(projectId, who, result.direction(), result.scopeId(),
                    String.valueOf(response.getBody().get("message")));
        }
        // The body is copied into a new HashMap so state can be merged in; putAll lets the state
        // keys "undo", "redo" and "serverTime" replace any keys of the same name.
        Map<String, Object> body = new java.util.HashMap<>(response.getBody());
        body.putAll(state(projectId, draft, who));
        return ResponseEntity.status(response.getStatusCode()).body(body);
    }

    /**
     * Used when the service reports no step available; the reason and the dependent changes are
     * passed on to the client with a 409.
     */
    private ResponseEntity<Map<String, Object>> refused(String projectId, boolean draft, Identity who, Next next) {
        UndoRefusalLog.record(projectId, who, next.direction(), next.changeId(), next.reason());
        Map<String, Object> body = new java.util.HashMap<>(state(projectId, draft, who));
        body.put("success", false);
        body.put("error", next.reason());
        body.put("dependents", next.dependents());
        return ResponseEntity.status(409).body(body);
    }

    /**
     * Reached only on the undo path when a precondition still fails; othersOnTop is added only if
     * blockers found any.
     */
    private ResponseEntity<Map<String, Object>> changedUnderneath(String projectId, boolean draft, Identity who,
                                                                  String reason, String changeId, HistoryChange target) {
        UndoRefusalLog.record(projectId, who, "UNDO", changeId, reason);
        Map<String, Object> body = new java.util.HashMap<>(state(projectId, draft, who));
        body.put("success", false);
        body.put("error", "Nothing was undone: " + reason);
        List<Map<String, Object>> others = describeOthers(projectId, who, target);
        if (!others.isEmpty()) body.put("othersOnTop", others);
        return ResponseEntity.status(409).body(body);
    }

    private ResponseEntity<Map<String, Object>> confirmForeignTarget(String projectId, Identity who,
                                                                     HistoryChange target, int changes) {
        // A null or blank username falls back to "someone else", which is used in the log, the
        // message and both payloads.
        String owner = target.getUsername() != null && !target.getUsername().isBlank()
                ? target.getUsername()
                : "someone else";
        String label = UserUndoService.labelOf(target);
        UndoRefusalLog.record(projectId, who, "UNDO", target.getId(), "Waiting for confirmation: change by " + owner);
        // Draft is always false here, because this response is only reached outside draft mode.
        Map<String, Object> body = new java.util.HashMap<>(state(projectId, false, who));
        body.put("success", false);
        body.put("error", "Nothing was undone yet: " + label + " was made by " + owner
                + ". Confirm to undo it.");
        Map<String, Object> foreign = new java.util.HashMap<>();
        foreign.put("username", owner);
        foreign.put("label", label);
        foreign.put("changes", changes);
        body.put("foreignTarget", foreign);
        Map<String, Object> item = new java.util.HashMap<>();
        item.put("changeId", target.getId());
        item.put("changeSetId", target.getChangeSetId());
        item.put("username", owner);
        item.put("label", label);
        // The target itself is listed as the single othersOnTop item, in the same shape that
        // describeOthers produces.
        body.put("othersOnTop", List.of(item));
        return ResponseEntity.status(409).body(body);
    }

    private ResponseEntity<Map<String, Object>> reapplyPrInstead(String projectId, boolean draft, Identity who,
                                                                 Next next) {
        UndoRefusalLog.record(projectId, who, "REDO", next.changeId(), "Applying a pull request again needs a preview");
        Map<String, Object> body = new java.util.HashMap<>(state(projectId, draft, who));
        body.put("success", false);
        body.put("error", "This redo applies a whole pull request again. Preview it first.");
        Map<String, Object> pr = new java.util.HashMap<>();
        pr.put("prId", PrEntries.prIdOf(next.entityIRI()));
        // A null label becomes empty; otherwise one leading "Apply again: " is removed, so "Apply
        // again: Add classes" gives "Add classes".
        pr.put("title", next.label() == null ? "" : next.label().replaceFirst("^Apply again: ", ""));
        // The reapply payload carries mode "reapply"; the revert payload from revertPrInstead has
        // no mode key.
        pr.put("mode", "reapply");
        body.put("revertPr", pr);
        return ResponseEntity.status(409).body(body);
    }

    private ResponseEntity<Map<String, Object>> revertPrInstead(String projectId, boolean draft, Identity who,
                                                                HistoryChange target) {
        String prId = PrEntries.prIdOf(target.getEntityIRI());
        String label = target.getEntityLabel() == null ? "" : target.getEntityLabel();
        UndoRefusalLog.record(projectId, who, "UNDO", target.getId(),
                "Reverting a pull request needs a preview and a reason");
        Map<String, Object> body = new java.util.HashMap<>(state(projectId, draft, who));
        body.put("success", false);
        body.put("error", "This undo takes back a whole pull request. Preview it and give a reason first.");
        Map<String, Object> pr = new java.util.HashMap<>();
        pr.put("prId", prId);
        // Removes the "Merged PR: " prefix when present, so "Merged PR: Fix labels" gives "Fix
        // labels"; other labels pass through unchanged.
        pr.put("title", label.startsWith("Merged PR: ") ? label.substring("Merged PR: ".length()) : label);
        body.put("revertPr", pr);
        return ResponseEntity.status(409).body(body);
    }

    private List<HistoryChange> othersOf(String projectId, Identity who, HistoryChange target) {
        return blockers == null ? List.of() : blockers.othersOnTop(projectId, target, who);
    }

    private List<Map<String, Object>> describeOthers(String projectId, Identity who, HistoryChange target) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (HistoryChange other : othersOf(projectId, who, target)) {
            Map<String, Object> item = new java.util.HashMap<>();
            item.put("changeId", other.getId());
            item.put("changeSetId", other.getChangeSetId());
            item.put("username", other.getUsername());
            // Falls back to the operation type when the entity label is null or blank.
            item.put("label", other.getEntityLabel() != null && !other.getEntityLabel().isBlank()
                    ? other.getEntityLabel() : other.getOperationType());
            list.add(item);
        }
        return list;
    }

    /** Null once they're all gone, or the stop-response if something refused to be undone. */
    private ResponseEntity<Map<String, Object>> undoOthersOnTop(String projectId, Identity who, HistoryChange target,
                                                                HttpServletRequest request, ChangeRollbackService.Actor actor) {
        // Keyed by change set id, or entry id when there is none, so several entries of one set
        // become a single step. LinkedHashMap keeps the order in which blockers returned them.
        Map<String, HistoryChange> steps = new java.util.LinkedHashMap<>();
        for (HistoryChange other : othersOf(projectId, who, target)) {
            String key = other.getChangeSetId() != null ? other.getChangeSetId() : other.getId();
            // A duplicate key is skipped before its scope is checked, so each change set is
            // validated and undone once.
            if (steps.putIfAbsent(key, other) != null) continue;
            List<HistoryChange> scope = other.getChangeSetId() == null
                    ? List.of(other)
                    : historySync.getChangeSet(projectId, other.getChangeSetId());
            // The whole first loop only validates. A permission denial or a merged pull request
            // anywhere stops the call before any change is rolled back.
            ResponseEntity<Map<String, Object>> denied = support.denyIfNotAllowed(scope, projectId, request);
            if (denied != null) return denied;
            ResponseEntity<Map<String, Object>> mergedPr = RollbackRequestSupport.denyIfMergedPr(scope);
            if (mergedPr != null) return mergedPr;
        }

        for (Map.Entry<String, HistoryChange> entry : steps.entrySet()) {
            String key = entry.getKey();
            HistoryChange other = entry.getValue();
            // Each step gets its own operation id, the caller's opId plus ":" plus the key; for
            // example "op1" with change set "cs7" gives "op1:cs7". A null opId stays null.
            ChangeRollbackService.Actor step = new ChangeRollbackService.Actor(
                    actor.userId(), actor.username(), actor.opId() == null ? null : actor.opId() + ":" + key);
            ChangeRollbackService.Result result = other.getChangeSetId() == null
                    ? rollbackService.undoEntry(projectId, other.getId(), step, false)
                    : rollbackService.undoChangeSet(projectId, other.getChangeSetId(), step, false);
            // A step counts as done when nothing was applied, at least one entry was skipped, and
            // every skip reason is "Already undone".
            boolean already = result.applied().isEmpty()
                    && !result.skipped().isEmpty()
                    && result.skipped().stream().allMatch(s -> "Already undone".equals(s.reason()));
            // The first real failure ends the loop; steps already undone before it stay undone,
            // and the state uses the target's draft flag.
            if (!result.ok() && !already) {
                return finish(projectId, target.isDraft(), who, result);
            }
        }
        return null;
    }

    /**
     * Shared by undo and redo; direction and targetId go only to the refusal log.
     */
    private ResponseEntity<Map<String, Object>> changed(String projectId, boolean draft, Identity who,
                                                        String direction, String targetId) {
        UndoRefusalLog.record(projectId, who, direction, targetId, "history changed since the menu was shown");
        Map<String, Object> body = new java.util.HashMap<>(state(projectId, draft, who));
        body.put("success", false);
        body.put("error", "Your history changed since the menu was shown. Try again.");
        return ResponseEntity.status(409).body(body);
    }

    /**
     * Recomputes both next steps on each call, so every response shows the state after the
     * request; serverTime is the current instant in ISO-8601 form.
     */
    private Map<String, Object> state(String projectId, boolean draft, Identity who) {
        Map<String, Object> state = new java.util.HashMap<>();
        state.put("undo", undoService.nextUndo(projectId, draft, who));
        state.put("redo", undoService.nextRedo(projectId, draft, who));
        state.put("serverTime", Instant.now().toString());
        return state;
    }

    /**
     * Returned when no identity can be resolved for the request.
     */
    private static ResponseEntity<Map<String, Object>> unauthorized() {
        return ResponseEntity.status(401)
                .body(Map.of("success", false, "error", "Sign in to undo or redo"));
    }
}
