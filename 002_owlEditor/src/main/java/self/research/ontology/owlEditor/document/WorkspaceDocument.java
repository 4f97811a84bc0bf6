package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A workspace: an owner and the members they invited, each with a role over every project of the
 * workspace ({@link ProjectDocument#getWorkspaceId()}).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "workspaces")
public class WorkspaceDocument {

    @Id
    private String id;
    private String workspaceId;
    private String name;
    private String ownerUserId;
    private String ownerEmail;
    private List<Member> members;
    private Instant createdAt;
    private Instant updatedAt;

    public enum Role {
        OWNER,
        ADMIN,
        EDITOR,
        /** Writes only through drafts and pull requests. */
        DRAFT_EDITOR,
        VIEWER
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Member {
        private String userId;
        private String email;
        private Role role;
    }

    /**
     * The role of {@code userKey} here: {@code OWNER} for the workspace owner, else the member's
     * role. The key is matched against the user id, or case-insensitively against the email, since
     * some callers only know the email.
     */
    public Optional<Role> roleOf(String userKey) {
        if (userKey == null || userKey.isBlank()) {
            return Optional.empty();
        }
        if (userKey.equals(ownerUserId) || userKey.equalsIgnoreCase(ownerEmail)) {
            return Optional.of(Role.OWNER);
        }
        if (members == null) {
            return Optional.empty();
        }
        return members.stream()
                .filter(m -> m != null && m.getRole() != null)
                .filter(m -> userKey.equals(m.getUserId()) || userKey.equalsIgnoreCase(m.getEmail()))
                .map(Member::getRole)
                .findFirst();
    }
}
