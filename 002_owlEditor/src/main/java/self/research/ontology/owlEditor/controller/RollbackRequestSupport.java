package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.config.CallerIdentity;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.AccessDenial;
import self.research.ontology.owlEditor.service.ChangeRollbackService;
import self.research.ontology.owlEditor.service.PrEntries;
import self.research.ontology.owlEditor.service.ProjectAuthorization;
import self.research.ontology.owlEditor.service.RequestActor;
import self.research.ontology.owlEditor.service.WorkspaceOwnershipService;

/**
 * What the undo, redo and change endpoints share: who asks, whether they may take these rows
 * back, and how a rollback result is answered.
 */
@Component
public class RollbackRequestSupport {

    private final ProjectAuthorization authorization;
    private final WorkspaceOwnershipService ownership;

    public RollbackRequestSupport(ProjectAuthorization authorization, WorkspaceOwnershipService ownership) {
        this.authorization = authorization;
        this.ownership = ownership;
    }

    /** The caller (verified when signed in, else as the body or parameters claim) and the request's opId. */
    public ChangeRollbackService.Actor actor(HttpServletRequest request, Map<String, Object> body) {
        RequestActor actor = RequestActor.of(request, value(request, body, "userId"), value(request, body, "username"));
        return new ChangeRollbackService.Actor(actor.userId(), actor.username(), value(request, body, "opId"));
    }

    public boolean isDesktop() {
        return authorization.isDesktopMode();
    }

    /**
     * The refusal when the caller may not take these rows back, or null: no access to the project,
     * view-only access, or main-graph rows for someone who only works in drafts.
     */
    public ResponseEntity<Map<String, Object>> denyIfNotAllowed(List<HistoryChange> rows, String projectId,
                                                                HttpServletRequest request) {
        Optional<AccessDenial> denial = authorization.noAccessTo(request, projectId);
        if (denial.isPresent()) return denial.get().toResponse();
        if (isDesktop()) return null;
        CallerIdentity caller = CallerIdentity.of(request);
        String userId = caller.userIdOr(caller.email());
        if (ownership.isViewerInProject(userId, projectId)) {
            return AccessDenial.forbidden("You have view-only access to this project, so you cannot undo or redo changes")
                    .toResponse();
        }
        if (rows.stream().anyMatch(row -> !row.isDraft()) && ownership.isDraftEditorInProject(userId, projectId)) {
            return AccessDenial.forbidden("You work on this project through drafts, so you cannot undo changes of the main ontology")
                    .toResponse();
        }
        return null;
    }

    /** A 409 when any row belongs to a merged pull request, which is reverted as a whole instead; else null. */
    public static ResponseEntity<Map<String, Object>> denyIfMergedPr(List<HistoryChange> rows) {
        return rows.stream().anyMatch(PrEntries::isMergedPrEntry)
                ? ResponseEntity.status(409).body(Map.of("success", false,
                        "error", "Part of a merged pull request. Revert the pull request instead"))
                : null;
    }

    /**
     * The answer for a rollback result, at its status: success, message (as {@code error} too when it
     * failed), direction, audit, the applied and skipped rows; {@code label} and {@code extra} are
     * added when given.
     */
    public static ResponseEntity<Map<String, Object>> toBody(ChangeRollbackService.Result result, String label,
                                                             Map<String, Object> extra) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", result.ok());
        body.put("message", result.message());
        if (!result.ok()) body.put("error", result.message());
        body.put("direction", result.direction());
        body.put("dryRun", result.dryRun());
        body.put("scopeId", result.scopeId());
        body.put("auditId", result.auditId());
        body.put("applied", result.applied());
        body.put("skipped", result.skipped());
        if (label != null) body.put("label", label);
        if (extra != null) body.putAll(extra);
        return ResponseEntity.status(result.status()).body(body);
    }

    private static String value(HttpServletRequest request, Map<String, Object> body, String key) {
        Object fromBody = body == null ? null : body.get(key);
        return fromBody != null ? fromBody.toString() : request.getParameter(key);
    }
}
