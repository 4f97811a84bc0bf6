package self.research.ontology.owlEditor.service;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.config.CallerIdentity;

/**
 * Authorizes a controller request against a project, in one of two deployment modes.
 *
 * <ul>
 *   <li>In a shared deployment (the default, {@code ontocode.desktop.mode=false}) every
 *       check demands a signed-in caller, and project-scoped checks demand the caller's
 *       access to (or ownership of) the project.</li>
 *   <li>In desktop mode ({@code ontocode.desktop.mode=true}) the checks are skipped.</li>
 * </ul>
 *
 * Every check returns an {@link AccessDenial} instead of throwing.
 */
@Component
public class ProjectAuthorization {

    private final ProjectAccessService accessService;
    private final boolean desktopMode;

    public ProjectAuthorization(ProjectAccessService accessService,
                                @Value("${ontocode.desktop.mode:false}") boolean desktopMode) {
        this.accessService = accessService;
        this.desktopMode = desktopMode;
    }

    /** Whether this deployment runs in desktop mode. */
    public boolean isDesktopMode() {
        return desktopMode;
    }

    /** The denial when a shared deployment is asked to serve a request without an identity,
     *  or empty when the request may proceed. */
    public Optional<AccessDenial> unauthenticated(HttpServletRequest request) {
        return unauthenticated(CallerIdentity.of(request));
    }

    /** Principal-based form of {@link #unauthenticated(HttpServletRequest)}. */
    public Optional<AccessDenial> unauthenticated(CallerIdentity caller) {
        // In desktop mode this is always empty, whoever the caller is.
        return !desktopMode && !caller.signedIn()
                ? Optional.of(AccessDenial.unauthenticated())
                : Optional.empty();
    }

    /** The denial when the caller may not use {@code projectId}, or empty when access is
     *  allowed. */
    public Optional<AccessDenial> noAccessTo(HttpServletRequest request, String projectId) {
        return noAccessTo(CallerIdentity.of(request), projectId);
    }

    /** Principal-based form of {@link #noAccessTo(HttpServletRequest, String)}. */
    public Optional<AccessDenial> noAccessTo(CallerIdentity caller, String projectId) {
        Optional<AccessDenial> unauthenticated = unauthenticated(caller);
        // In desktop mode the result is already empty. Otherwise a denial is present here, so
        // either way it is returned as is.
        if (desktopMode || unauthenticated.isPresent()) {
            return unauthenticated;
        }
        // Without a user id, access is decided by email alone.
        boolean allowed = caller.userId() != null
                ? accessService.hasProjectAccess(projectId, caller.userId(), caller.email())
                : accessService.hasProjectAccess(projectId, caller.email());
        if (allowed) {
            return Optional.empty();
        }
        return Optional.of(AccessDenial.forbidden("You do not have access to this project"));
    }

    /** Filters a set of project IDs down to those the authenticated caller may see. */
    public List<String> accessibleAmong(CallerIdentity caller, Collection<String> projectIds) {
        if (desktopMode) {
            // All ids are returned, in their input order, as an unmodifiable copy.
            return List.copyOf(projectIds);
        }
        // A caller who is not signed in sees no projects; no denial is returned.
        if (unauthenticated(caller).isPresent()) {
            return List.of();
        }
        ProjectAccessService.Visibility visibility =
                accessService.visibleProjects(caller.userId(), caller.email());
        // The filter keeps the order of projectIds.
        return projectIds.stream().filter(visibility::allows).toList();
    }

    /** The denial when the caller is not the project's owner, or empty when they are. */
    public Optional<AccessDenial> notOwnerOf(HttpServletRequest request, String projectId) {
        return notOwnerOf(CallerIdentity.of(request), projectId);
    }

    /** Principal-based form of {@link #notOwnerOf(HttpServletRequest, String)}. */
    public Optional<AccessDenial> notOwnerOf(CallerIdentity caller, String projectId) {
        Optional<AccessDenial> unauthenticated = unauthenticated(caller);
        if (desktopMode || unauthenticated.isPresent()) {
            return unauthenticated;
        }
        // Unlike noAccessTo, there is no email-only branch here: the user id is passed as is, even
        // when null.
        boolean owner = accessService.isOwner(projectId, caller.userId(), caller.email());
        return owner ? Optional.empty()
                : Optional.of(AccessDenial.forbidden("Only the project owner can do this"));
    }
}
