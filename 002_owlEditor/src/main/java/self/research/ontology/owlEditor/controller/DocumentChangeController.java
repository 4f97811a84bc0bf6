/*
 * Accepts POSTed document change sets for a project and runs the shared access check first. It
 * then refuses every request that passes the check with a fixed error body.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Retired document change-set endpoint: after the access check it always
 * answers 410 Gone and records nothing.
 */
@RestController
@RequestMapping("/api/ontology")
@CrossOrigin(originPatterns = "*")
public class DocumentChangeController {

    private final RollbackRequestSupport support;

    public DocumentChangeController(RollbackRequestSupport support) {
        this.support = support;
    }

    /**
     * Shape of the JSON request body. Spring must still be able to bind it before record runs,
     * even though the handler reads none of its fields.
     */
    public record DocumentChange(
            String store,
            String operationType,
            String label,
            String description,
            String oldText,
            String newText,
            String before,
            String after
    ) {}

    @PostMapping("/{projectId}/changes/document")
    public ResponseEntity<Map<String, Object>> record(@PathVariable String projectId,
                                                      @RequestBody DocumentChange change,
                                                      HttpServletRequest request) {
        // An empty list is passed as the first argument. A non-null result is a ready-made denial
        // and is returned as is, so an access failure is reported instead of the 410.
        ResponseEntity<Map<String, Object>> denied =
                support.denyIfNotAllowed(List.of(), projectId, request);
        if (denied != null) {
            return denied;
        }
        // Map.of gives an immutable body with no fixed key order, unlike the LinkedHashMap bodies
        // built elsewhere.
        return ResponseEntity.status(HttpStatus.GONE)
                .body(Map.of("success", false,
                        "error", "SWRL rules are now saved inside the ontology, so no separate rule history is recorded"));
    }
}
