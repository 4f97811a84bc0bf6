/*
 * Exposes revert, reapply and restore actions on a project's pull requests over POST. Each handler
 * first resolves the acting user from the servlet request and the userId in the body through
 * VerifiedUser, and returns its denial response unchanged when one is present. Otherwise it calls
 * the matching PrRevertService method, passing the resolved user id rather than the one in the
 * body. Every service Outcome is flattened by toResponse into a JSON map whose HTTP status is
 * chosen by the service.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.service.PrRevertService;

/** Undo / re-apply / restore endpoints for pull requests.  See {@link PrRevertService}. */
@RestController
@RequestMapping("/api/ontology")
public class DraftPrRevertController {

    private final PrRevertService service;

    public DraftPrRevertController(PrRevertService service) {
        this.service = service;
    }

    /**
     * One body type serves all three endpoints. Reapply ignores reason, and restore ignores reason
     * and has no preview flag.
     */
    public record RevertPRRequest(String userId, String username, String reason) {}

    /** Reverse a pull request. ?dryRun=true previews. */
    @PostMapping("/{projectId}/draft-prs/{prId}/revert")
    public ResponseEntity<Map<String, Object>> revert(@PathVariable String projectId,
                                                      @PathVariable String prId,
                                                      @RequestParam(defaultValue = "false") boolean dryRun,
                                                      @RequestBody RevertPRRequest body,
                                                      HttpServletRequest request) {
        VerifiedUser.Result u = VerifiedUser.resolve(request, body.userId());
        if (u.denial() != null) return u.denial();
        // dryRun defaults to false when the query parameter is absent, so a plain POST asks for
        // the real revert. The service decides what a preview returns.
        return toResponse(service.revert(projectId, prId, u.userId(), body.username(), body.reason(), dryRun));
    }

    /** Re-apply a reverted pull request. ?dryRun=true previews. */
    @PostMapping("/{projectId}/draft-prs/{prId}/reapply")
    public ResponseEntity<Map<String, Object>> reapply(@PathVariable String projectId,
                                                       @PathVariable String prId,
                                                       @RequestParam(defaultValue = "false") boolean dryRun,
                                                       @RequestBody RevertPRRequest body,
                                                       HttpServletRequest request) {
        VerifiedUser.Result u = VerifiedUser.resolve(request, body.userId());
        if (u.denial() != null) return u.denial();
        return toResponse(service.reapply(projectId, prId, u.userId(), body.username(), dryRun));
    }

    /** Restore pull request {@code prId}. */
    @PostMapping("/{projectId}/draft-prs/{prId}/restore")
    public ResponseEntity<Map<String, Object>> restore(@PathVariable String projectId,
                                                       @PathVariable String prId,
                                                       @RequestBody RevertPRRequest body,
                                                       HttpServletRequest request) {
        VerifiedUser.Result u = VerifiedUser.resolve(request, body.userId());
        if (u.denial() != null) return u.denial();
        // Restore takes no dryRun parameter and passes no reason to the service.
        return toResponse(service.restore(projectId, prId, u.userId(), body.username()));
    }

    /**
     * Writes every Outcome field in insertion order. The status code comes from the Outcome, so
     * success and failure share one body shape.
     */
    private static ResponseEntity<Map<String, Object>> toResponse(PrRevertService.Outcome o) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("success", o.ok());
        b.put("dryRun", o.dryRun());
        b.put("alreadyDone", o.alreadyDone());
        b.put("message", o.message());
        b.put("changeSets", o.changeSets());
        // On failure the message is repeated under error, so clients that check error see it too.
        if (!o.ok()) b.put("error", o.message());
        return ResponseEntity.status(o.status()).body(b);
    }
}
