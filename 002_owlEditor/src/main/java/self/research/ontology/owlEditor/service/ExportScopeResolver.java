package self.research.ontology.owlEditor.service;

import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.config.JwtClaimUtils;
import self.research.ontology.owlEditor.util.JwtIdentityExtractor;

/**
 * Decides whose draft an export may serve.
 *
 * <p>A draft export must name its user. With a verified identity the caller
 * must be that user (by email or by the user id in the plan token). Without
 * one, the export is refused when signatures are required and otherwise
 * served for the named user.
 */
@Component
public class ExportScopeResolver {

    /** The outcome of a resolve: the scope to read, or an HTTP status and a
     *  user-facing error when refused. */
    public record Scope(boolean draft, String userId, int status, String error) {

        static Scope publicScope() {
            return new Scope(false, null, 200, null);
        }

        static Scope refused(int status, String error) {
            return new Scope(false, null, status, error);
        }

        public boolean allowed() {
            // Any status other than 200 counts as a refusal.
            return status == 200;
        }

        /** The storage read this scope allows. */
        public StorageManager.ContentScope contentScope() {
            // Only a draft scope carries the user id; every other scope reads public content.
            return draft ? new StorageManager.ContentScope(true, userId)
                         : StorageManager.ContentScope.publicScope();
        }
    }

    /** Decide whose draft, if anyone's, this request may export. */
    public Scope resolve(HttpServletRequest request, boolean draft, String requestedUserId) {
        // A non-draft export is always public, and requestedUserId is ignored.
        if (!draft) {
            return Scope.publicScope();
        }
        // A draft export that names no user is refused.
        if (requestedUserId == null || requestedUserId.isBlank()) {
            return Scope.refused(400, "userId is required to export a private draft");
        }
        Optional<String> verified = JwtIdentityExtractor.extractEmail(request);
        // No verified email was found in the request.
        if (verified.isEmpty()) {
            // No verified identity: honour the named user unless signatures are required.
            return JwtIdentityExtractor.signatureRequired()
                ? Scope.refused(401, "Sign in to export your draft")
                : new Scope(true, requestedUserId, 200, null);
        }
        // The caller owns the draft if the named user matches the verified
        // email or the user id from the plan token.
        String[] claims = JwtClaimUtils.extractPlanAndUserId(request.getHeader("Authorization"));
        // When no plan token claims can be read, only the email can establish ownership.
        String accountId = claims == null ? null : claims[1];
        // Both comparisons ignore case, so a named user that differs only in letter case still
        // matches.
        boolean owner = requestedUserId.equalsIgnoreCase(verified.get())
            || (accountId != null && requestedUserId.equalsIgnoreCase(accountId));
        if (owner) {
            return new Scope(true, requestedUserId, 200, null);
        }
        // The caller has a verified identity but matches neither the email nor the account id.
        return Scope.refused(403, "You can only export your own draft");
    }
}
