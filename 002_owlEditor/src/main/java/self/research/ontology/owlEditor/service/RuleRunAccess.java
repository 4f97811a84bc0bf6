package self.research.ontology.owlEditor.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.util.JwtIdentityExtractor;

/**
 * Resolves the caller's identity for rule-execution runs and decides whether
 * they may mint a run over a project.
 *
 * <p>The identity comes from {@link JwtIdentityExtractor}; an unauthenticated
 * request is refused. Where a {@link ProjectAccessService} is available, project
 * membership is checked by the caller's e-mail.
 *
 * <p>On the local desktop install (desktop mode and a loopback peer) a fixed
 * local identity is used and the membership check is skipped. A non-loopback
 * peer is not treated as the local install.
 */
@Component
public class RuleRunAccess {

    @Value("${ontocode.desktop.mode:false}")
    private boolean desktopMode;

    @Autowired(required = false)
    private ProjectAccessService projectAccess;

    /** @param status HTTP status to return — 200 allowed, otherwise the refusal */
    public record Decision(int status, String userId) {
        public boolean allowed() {
            return status == HttpServletResponse.SC_OK;
        }
    }

    public RuleRunAccess() {}

    /**
     * @param projectAccess {@code null} when no membership check is available
     */
    public RuleRunAccess(ProjectAccessService projectAccess, boolean desktopMode) {
        this.projectAccess = projectAccess;
        this.desktopMode = desktopMode;
    }

    /** The verified subject for reads and cleanup by id. Empty is a 401. */
    public Optional<String> identity(HttpServletRequest request) {
        // A present but blank subject is treated the same as no identity.
        Optional<String> userId = JwtIdentityExtractor.extractUserId(request);
        if (userId.isPresent() && !userId.get().isBlank()) {
            return userId;
        }
        // The local desktop install falls back to a fixed identity.
        return localDesktop(request) ? Optional.of("desktop-user-local") : Optional.empty();
    }

    /**
     * The decision for minting a run over {@code projectId}.
     *
     * @return 401 to challenge, 403 when membership is checked and the caller
     *         is not a member, otherwise 200 carrying the userId
     */
    public Decision check(HttpServletRequest request, String projectId) {
        Optional<String> userId = identity(request);
        if (userId.isEmpty()) {
            return new Decision(HttpServletResponse.SC_UNAUTHORIZED, null);
        }
        // Membership is skipped on the local desktop install. With no `ProjectAccessService`, any
        // authenticated caller is allowed.
        if (projectAccess != null && !localDesktop(request)) {
            Optional<String> email = JwtIdentityExtractor.extractEmail(request);
            // A token without an e-mail claim is refused even though it has a subject. The 403
            // still carries the userId.
            if (email.isEmpty() || !projectAccess.hasProjectAccess(projectId, email.get())) {
                return new Decision(HttpServletResponse.SC_FORBIDDEN, userId.get());
            }
        }
        return new Decision(HttpServletResponse.SC_OK, userId.get());
    }

    public boolean localDesktop(HttpServletRequest request) {
        // Only these exact peer strings count as local: IPv4 loopback and both the full and
        // compressed IPv6 loopback forms. Other 127.x addresses do not.
        String remote = request.getRemoteAddr();
        return desktopMode && ("127.0.0.1".equals(remote)
            || "0:0:0:0:0:0:0:1".equals(remote) || "::1".equals(remote));
    }
}
