package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.service.UndoQueueService;
import self.research.ontology.owlEditor.service.UserUndoService;

/**
 * The user's undo and redo queue, read-only.
 *
 * <p>Requires a resolved caller identity; without one the request is refused with 401.
 */
@RestController
@RequestMapping("/api/ontology")
@CrossOrigin(originPatterns = "*")
public class UndoQueueController {

    private final UndoQueueService queue;
    private final RollbackRequestSupport support;

    public UndoQueueController(UndoQueueService queue, RollbackRequestSupport support) {
        this.queue = queue;
        this.support = support;
    }

    /**
     * draft defaults to false and count to 1. count is passed to the service without clamping
     * here.
     */
    @GetMapping("/{projectId}/undo/queue")
    public ResponseEntity<?> queue(@PathVariable String projectId,
                                   @RequestParam(defaultValue = "false") boolean draft,
                                   @RequestParam(defaultValue = "1") int count,
                                   HttpServletRequest request) {
        // The queue belongs to a user, so there is nothing to show a caller without an identity.
        UserUndoService.Identity who = UndoIdentityResolver.resolve(support, request, null);
        // Identity is resolved before the queue is touched. A null identity is refused with 401
        // instead of reading an empty or wrong queue.
        if (who == null) {
            return ResponseEntity.status(401)
                    .body(Map.of("success", false, "error", "Sign in to undo or redo"));
        }
        // The service's result is returned as the body unwrapped, unlike the success/error map
        // used for the 401.
        return ResponseEntity.ok(queue.queue(projectId, draft, who, count));
    }
}
