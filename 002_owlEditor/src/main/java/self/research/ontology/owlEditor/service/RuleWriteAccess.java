package self.research.ontology.owlEditor.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.config.JwtClaimUtils;

/**
 * Decides who may create, edit, or delete a saved SWRL rule.
 *
 * Viewers and draft editors of the project are denied; local desktop requests, requests without
 * a signed-in plan, and everyone else are allowed.
 */
@Service
public class RuleWriteAccess {

    @Value("${ontocode.desktop.mode:false}")
    private boolean desktopMode;

    private final WorkspaceOwnershipService ownership;

    public RuleWriteAccess(WorkspaceOwnershipService ownership) {
        this.ownership = ownership;
    }

    /** Outcome of a write-access check. When denied, {@code reason} is shown to the user. */
    public record Decision(boolean allowed, String reason) {
    }

    /**
     * Checks run in order: local desktop, then token, then viewer, then draft editor. A signed-in
     * user with neither role is allowed.
     */
    public Decision decide(String authorizationHeader, String remoteAddress, String projectId) {
        // The Desktop app on the user's own machine is unrestricted.
        if (desktopMode && isLocal(remoteAddress)) {
            return new Decision(true, null);
        }
        String[] claims = JwtClaimUtils.extractPlanAndUserId(authorizationHeader);
        if (claims == null) {
            // No signed-in plan, so community/anonymous mode.
            return new Decision(true, null);
        }
        // Only the user id is read, and the plan is not checked.
        String userId = claims[1];
        if (ownership.isViewerInProject(userId, projectId)) {
            return new Decision(false,
                    "You have view-only access to this project, so you cannot change its rules.");
        }
        if (ownership.isDraftEditorInProject(userId, projectId)) {
            return new Decision(false,
                    "Saved rules are shared by everyone in the project, so draft editors cannot "
                            + "change them.");
        }
        return new Decision(true, null);
    }

    private static boolean isLocal(String remoteAddress) {
        // These are exact string matches: IPv4 loopback and two spellings of IPv6 loopback. Other
        // 127.x addresses and IPv4-mapped forms do not count as local.
        return "127.0.0.1".equals(remoteAddress)
                || "0:0:0:0:0:0:0:1".equals(remoteAddress)
                || "::1".equals(remoteAddress);
    }
}
