package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;

import org.springframework.http.ResponseEntity;

import self.research.ontology.owlEditor.util.JwtIdentityExtractor;

/**
 * Resolves the acting user. When the signed-token identity is available it wins; otherwise the
 * claimed id is accepted unless signatures are required, in which case a ready 401 is returned.
 */
final class VerifiedUser {

    record Result(String userId, ResponseEntity<Map<String, Object>> denial) {}

    private VerifiedUser() {}

    static Result resolve(HttpServletRequest request, String claimedUserId) {
        if (request == null) {
            return new Result(claimedUserId, null);
        }
        // A verified token id always takes precedence over the claimed id.
        Optional<String> verified = JwtIdentityExtractor.extractUserId(request);
        if (verified.isPresent()) {
            return new Result(verified.get(), null);
        }
        // Without a verified id, signatures required means userId is null and denial holds a 401.
        // Otherwise denial is null.
        if (JwtIdentityExtractor.signatureRequired()) {
            return new Result(null, ResponseEntity.status(401).body(Map.of(
                    "success", false, "error", "Sign in again to continue")));
        }
        return new Result(claimedUserId, null);
    }
}
