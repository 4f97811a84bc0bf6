/*
 * Reports whether a user's draft in a project lags behind the public main graph. It does this by
 * comparing two revision numbers: the current one from MainGraphRevisionService and the baseline
 * stored on the user's DraftSession.
 */
package self.research.ontology.owlEditor.controller;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.service.MainGraphRevisionService;

/**
 * Read-only status for keeping a draft branch up to date.
 *
 * <p>A user's draft has a pending pull only when the public main graph revision
 * has advanced past the baseline revision stored on that draft.
 */
@RestController
@RequestMapping("/api/ontology")
public class DraftPullStatusController {

    private final DraftSessionRepository sessions;
    private final MainGraphRevisionService revisions;

    public DraftPullStatusController(DraftSessionRepository sessions,
                                    MainGraphRevisionService revisions) {
        this.sessions = sessions;
        this.revisions = revisions;
    }

    @GetMapping("/{projectId}/draft/pull-status")
    public ResponseEntity<Map<String, Object>> pullStatus(@PathVariable String projectId,
                                                          @RequestParam String userId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        // Without a draft, the reply is still 200, with hasDraft and pending both false. Both
        // revision fields are omitted, so clients must not expect them in that case.
        Optional<DraftSession> session = sessions.findByProjectIdAndUserId(projectId, userId);
        if (session.isEmpty()) {
            body.put("hasDraft", false);
            body.put("pending", false);
            return ResponseEntity.ok(body);
        }

        long publicRevision = revisions.getRevision(projectId);
        long baseline = session.get().getBaselineMainRevision();
        body.put("hasDraft", true);
        // The comparison is strictly greater: a public revision of 7 over a baseline of 5 gives
        // pending true. A public revision equal to the baseline, or below it, gives false.
        body.put("pending", publicRevision > baseline);
        // Both numbers are returned so a client can show how far the draft lags, for example 2
        // revisions for 7 and 5.
        body.put("publicRevision", publicRevision);
        body.put("baselineRevision", baseline);
        return ResponseEntity.ok(body);
    }
}
