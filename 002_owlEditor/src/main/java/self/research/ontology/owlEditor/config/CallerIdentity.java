/*
 * Holds the caller's user id and email, built either from an HTTP request or from a session
 * attribute map.
 */
package self.research.ontology.owlEditor.config;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import self.research.ontology.owlEditor.util.JwtIdentityExtractor;

public record CallerIdentity(String userId, String email) {

    public static CallerIdentity of(HttpServletRequest request) {
        // A jwtEmail request attribute wins. Without it, the email is extracted from the request
        // by JwtIdentityExtractor, or left null.
        Object verifiedEmail = request.getAttribute("jwtEmail");
        String email = verifiedEmail != null
                ? verifiedEmail.toString()
                : JwtIdentityExtractor.extractEmail(request).orElse(null);

        Object verifiedUserId = request.getAttribute("jwtUserId");
        String userId = verifiedUserId != null ? verifiedUserId.toString() : null;
        if (userId == null) {
            // Falls back to the Authorization header. The user id is element 1 of the returned
            // array, and a null array leaves it null.
            String[] claims = JwtClaimUtils.extractPlanAndUserId(request.getHeader("Authorization"));
            userId = claims == null ? null : claims[1];
        }
        return new CallerIdentity(userId, email);
    }

    public static CallerIdentity ofSession(Map<String, Object> attributes) {
        if (attributes == null) {
            return new CallerIdentity(null, null);
        }
        // Both values are cast to String, so a non-String value under either key throws
        // ClassCastException.
        return new CallerIdentity((String) attributes.get("userId"), (String) attributes.get("email"));
    }

    /**
     * Returns the claimed value only when the resolved id is null or blank.
     */
    public String userIdOr(String claimed) {
        return userId == null || userId.isBlank() ? claimed : userId;
    }

    public boolean signedIn() {
        return (userId != null && !userId.isBlank()) || (email != null && !email.isBlank());
    }
}
