package self.research.ontology.owlEditor.service;

import java.util.Optional;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.document.WorkspaceDocument;
import self.research.ontology.owlEditor.document.WorkspaceDocument.Role;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.repository.WorkspaceRepository;

/**
 * A user's role in a project, from the workspace the project belongs to. The project's owner (by
 * email) counts as its owner whatever the workspace says. A user with no role, or a project that is
 * not in a workspace, gets {@code false} from every check but the owner's.
 */
@Service
public class WorkspaceOwnershipService {

    private final ProjectRepository projects;
    private final WorkspaceRepository workspaces;

    public WorkspaceOwnershipService(ProjectRepository projects, WorkspaceRepository workspaces) {
        this.projects = projects;
        this.workspaces = workspaces;
    }

    /** Whether the user may write the project's public copy: its owner, or a workspace owner, admin
     *  or editor. */
    public boolean canPublishToProject(String userId, String projectId) {
        return roleInProject(userId, projectId)
                .filter(role -> role == Role.OWNER || role == Role.ADMIN || role == Role.EDITOR)
                .isPresent();
    }

    /** Whether the user works in the project only through drafts. */
    public boolean isDraftEditorInProject(String userId, String projectId) {
        return roleInProject(userId, projectId).filter(role -> role == Role.DRAFT_EDITOR).isPresent();
    }

    /** Whether the user may only read the project. */
    public boolean isViewerInProject(String userId, String projectId) {
        return roleInProject(userId, projectId).filter(role -> role == Role.VIEWER).isPresent();
    }

    private Optional<Role> roleInProject(String userId, String projectId) {
        if (userId == null || userId.isBlank() || projectId == null) {
            return Optional.empty();
        }
        return projects.findById(projectId).flatMap(project -> roleIn(project, userId));
    }

    /** The user's role in a project; the user is matched by id, or by email where only that is
     *  known. */
    Optional<Role> roleIn(ProjectDocument project, String userId) {
        if (userId == null || userId.isBlank()) {
            return Optional.empty();
        }
        if (userId.equalsIgnoreCase(project.getOwnerEmail())) {
            return Optional.of(Role.OWNER);
        }
        String workspaceId = project.getWorkspaceId();
        if (workspaceId == null || workspaceId.isBlank()) {
            return Optional.empty();
        }
        return workspaces.findByWorkspaceId(workspaceId).flatMap(workspace -> workspace.roleOf(userId));
    }
}
