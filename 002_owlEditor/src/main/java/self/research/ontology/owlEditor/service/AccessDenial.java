package self.research.ontology.owlEditor.service;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Outcome of a failed access check: the HTTP status and the message to report.
 */
public record AccessDenial(HttpStatus status, String message) {

    /**
     * Fixed default message; use the overload below for a custom one.
     */
    public static AccessDenial unauthenticated() {
        return new AccessDenial(HttpStatus.UNAUTHORIZED, "Authentication required");
    }

    public static AccessDenial unauthenticated(String message) {
        return new AccessDenial(HttpStatus.UNAUTHORIZED, message);
    }

    public static AccessDenial forbidden(String message) {
        return new AccessDenial(HttpStatus.FORBIDDEN, message);
    }

    /** Controller-boundary rendering: {@code {"success": false, "error": "..."}} at {@link #status()}. */
    public ResponseEntity<Map<String, Object>> toResponse() {
        // Map.of rejects null values, so a null message throws here instead of rendering.
        return ResponseEntity.status(status).body(Map.of("success", false, "error", message));
    }
}
