package self.research.ontology.owlEditor.service;

import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.document.WorkspaceDocument.Role;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.repository.ProjectShareRepository;

/**
 * Who may use a project. Access goes to its owner ({@link ProjectDocument#getOwnerEmail()}), to the
 * emails it is shared with ({@code ProjectShare.sharedWithEmails}), and to the members of its
 * workspace, by user id or email; emails compare case-insensitively. A project with no record grants no
 * access. Desktop mode is the callers' business.
 */
@Service
public class ProjectAccessService {

    private final ProjectRepository projects;
    private final ProjectShareRepository shares;
    private final WorkspaceOwnershipService workspaces;

    public ProjectAccessService(ProjectRepository projects, ProjectShareRepository shares,
                                WorkspaceOwnershipService workspaces) {
        this.projects = projects;
        this.shares = shares;
        this.workspaces = workspaces;
    }

    /** Which projects a caller may see, asked project by project. */
    public static final class Visibility {

        private final Predicate<String> rule;

        private Visibility(Predicate<String> rule) {
            this.rule = rule;
        }

        public boolean allows(String projectId) {
            return projectId != null && rule.test(projectId);
        }
    }

    /** Whether a record of the project exists. */
    public boolean projectExists(String projectId) {
        return projectId != null && projects.existsById(projectId);
    }

    /** Access by email alone: owner, share, or a workspace member known by that email. */
    public boolean hasProjectAccess(String projectId, String email) {
        return hasProjectAccess(projectId, email, email);
    }

    /** Access as owner or share (by email), or as a member of the project's workspace (by user id). */
    public boolean hasProjectAccess(String projectId, String userId, String email) {
        Optional<ProjectDocument> project = find(projectId);
        if (project.isEmpty()) {
            return false;
        }
        return ownedBy(project.get(), email)
                || sharedWith(projectId, email)
                || workspaces.roleIn(project.get(), userId).isPresent();
    }

    /** Whether the caller owns the project: by email, or as owner of its workspace by user id. */
    public boolean isOwner(String projectId, String userId, String email) {
        return find(projectId)
                .filter(project -> ownedBy(project, email)
                        || workspaces.roleIn(project, userId).filter(role -> role == Role.OWNER).isPresent())
                .isPresent();
    }

    /** Whether {@code email} is the project's owner. */
    public boolean isProjectOwner(String projectId, String email) {
        return find(projectId).filter(project -> ownedBy(project, email)).isPresent();
    }

    /** The projects the caller may see, by the rule of {@link #hasProjectAccess(String, String, String)}. */
    public Visibility visibleProjects(String userId, String email) {
        return new Visibility(projectId -> hasProjectAccess(projectId, userId, email));
    }

    private Optional<ProjectDocument> find(String projectId) {
        return projectId == null ? Optional.empty() : projects.findById(projectId);
    }

    private static boolean ownedBy(ProjectDocument project, String email) {
        return email != null && !email.isBlank() && email.equalsIgnoreCase(project.getOwnerEmail());
    }

    private boolean sharedWith(String projectId, String email) {
        if (email == null || email.isBlank()) {
            return false;
        }
        return shares.findByProjectId(projectId)
                .map(share -> share.getSharedWithEmails() != null
                        && share.getSharedWithEmails().stream().anyMatch(email::equalsIgnoreCase))
                .orElse(false);
    }
}
