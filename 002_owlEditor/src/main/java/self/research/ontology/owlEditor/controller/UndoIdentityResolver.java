package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Map;

import self.research.ontology.owlEditor.config.JwtClaimUtils;
import self.research.ontology.owlEditor.service.UserUndoService;
import self.research.ontology.owlEditor.util.JwtIdentityExtractor;

/**
 * Resolves whose undo/redo stack a request addresses.
 *
 * <p>A verified JWT email is preferred, together with the identity claims of the
 * {@code Authorization} token. When no verified email is present and signatures are required,
 * there is no identity to honour and {@code null} is returned. Otherwise the user id the request
 * states is used.
 */
final class UndoIdentityResolver {

    private UndoIdentityResolver() {}

    /** Claims, with the local desktop user appended. */
    private static String[] withDesktopUser(String[] claims) {
        // Copies into an array one slot longer, leaving the given claims untouched. For example,
        // ["a","b"] becomes ["a","b","desktop-user-local"].
        String[] all = Arrays.copyOf(claims, claims.length + 1);
        all[claims.length] = "desktop-user-local";
        return all;
    }

    /** The caller, or {@code null} when there is no identity to honour. */
    static UserUndoService.Identity resolve(RollbackRequestSupport support,
                                            HttpServletRequest request, Map<String, Object> body) {
        var verifiedEmail = JwtIdentityExtractor.extractEmail(request);
        if (verifiedEmail.isPresent()) {
            // Claims are read from the raw Authorization header alongside the verified email.
            String[] claims = JwtClaimUtils.extractIdentityClaims(request.getHeader("Authorization"));
            // On desktop, also match entries recorded under the local desktop user.
            return support.isDesktop()
                    ? UserUndoService.Identity.of(verifiedEmail.get(), withDesktopUser(claims))
                    : UserUndoService.Identity.of(verifiedEmail.get(), claims);
        }
        // With signatures required and no verified email, nothing the request states is honoured.
        // Callers treat null as unauthenticated.
        if (JwtIdentityExtractor.signatureRequired()) {
            return null;
        }
        // Signatures aren't required: use the identity the request states.
        return UserUndoService.Identity.of(support.actor(request, body).userId());
    }
}
