package self.research.ontology.owlEditor.service;

import jakarta.servlet.http.HttpServletRequest;

import self.research.ontology.owlEditor.util.JwtIdentityExtractor;

/**
 * Resolves who is acting on a request. A verified token's email wins over the identity a client
 * puts in a parameter.
 */
public record RequestActor(String userId, String username) {

    /**
     * True when the application runs with a single local desktop identity instead of verified
     * tokens.
     */
    private static volatile boolean desktopIdentity;
    /**
     * Process-wide switch that changes how every later call resolves identity.
     */
    public static void useDesktopIdentity(boolean enabled) {
        desktopIdentity = enabled;
    }

    public static RequestActor of(HttpServletRequest req, String claimedUserId, String usernameParam) {
        // The desktop branch ignores both the token and the claimed id.
        if (desktopIdentity) {
            // One user owns the machine; every action is attributed to the same fixed id.
            return new RequestActor("desktop-user-local", displayName(req, usernameParam));
        }
        String verified = req == null ? null : JwtIdentityExtractor.extractEmail(req).orElse(null);
        // A verified email overrides the claimed id. A blank claim with no token becomes
        // "anonymous".
        String userId = verified != null ? verified : (blank(claimedUserId) ? "anonymous" : claimedUserId);
        String username = displayName(req, usernameParam);
        return new RequestActor(userId, username);
    }

    /**
     * Just the display name: the given name unless it is blank or "anonymous", then the verified
     * email, then "Anonymous".
     */
    public static String displayName(HttpServletRequest req, String usernameParam) {
        // "anonymous" in any case, with or without surrounding spaces, counts as no name. Any
        // other name is returned untrimmed.
        if (!blank(usernameParam) && !"anonymous".equalsIgnoreCase(usernameParam.trim())) {
            return usernameParam;
        }
        String verified = req == null ? null : JwtIdentityExtractor.extractEmail(req).orElse(null);
        return verified != null ? verified : "Anonymous";
    }

    /**
     * The account id to stamp on a resource: the identity a draft is scoped to (the verified user id,
     * then the verified email, then the claimed id). On the desktop deployment this is always the local user.
     */
    public static String userIdOr(HttpServletRequest req, String claimedUserId) {
        if (desktopIdentity) {
            return "desktop-user-local";
        }
        // Always takes the draft path of forScope(), so a verified user id beats the email.
        return forScope(req, claimedUserId, true);
    }

    /**
     * Whether the caller asked for draft treatment: a body flag, or the {@code draft}/{@code useDraft}
     * request parameter.
     */
    public static boolean draftRequested(HttpServletRequest req, String draftParam) {
        // parseBoolean is true only for "true" in any case; null or any other text is false.
        if (Boolean.parseBoolean(draftParam)) {
            return true;
        }
        return req != null && ("true".equalsIgnoreCase(req.getParameter("draft"))
                || "true".equalsIgnoreCase(req.getParameter("useDraft")));
    }

    /**
     * The account id to stamp on a durable record. For non-draft changes the verified email wins
     * (the local user on the desktop deployment); drafts keep the given id.
     */
    public static String recordedId(HttpServletRequest req, String legacyId, boolean draft) {
        // Drafts skip the desktop id and keep legacyId. Without a request, legacyId is used too.
        if (desktopIdentity && !draft) {
            return "desktop-user-local";
        }
        return draft || req == null ? legacyId : JwtIdentityExtractor.extractEmail(req).orElse(legacyId);
    }

    /**
     * The identity a record is scoped to. Non-draft records use {@link #recordedId}; drafts use the
     * verified user id, then the verified email, then the claimed id.
     */
    public static String forScope(HttpServletRequest req, String claimedUserId, boolean hasDraft) {
        if (!hasDraft) {
            return recordedId(req, claimedUserId, false);
        }
        // A draft with no request keeps the claimed id, even on the desktop deployment.
        if (req == null) {
            return claimedUserId;
        }
        return JwtIdentityExtractor.extractUserId(req)
                .or(() -> JwtIdentityExtractor.extractEmail(req))
                .orElse(claimedUserId);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
