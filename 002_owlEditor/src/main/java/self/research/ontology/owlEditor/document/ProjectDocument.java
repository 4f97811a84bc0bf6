package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A project's record: its name, the file it was created from and who owns it. The ontology itself
 * lives in the project's main graph and under its folder, not here.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "projects")
public class ProjectDocument {

    @Id
    private String id;
    private String name;
    /** Name of the ontology file in the project's folder. */
    private String filename;
    /** Owner, compared case-insensitively. */
    private String ownerEmail;
    /** The workspace the project belongs to ({@link WorkspaceDocument#getWorkspaceId()}), or null. */
    private String workspaceId;
    private String status;
    /** When on, members other than the owner may write only through drafts. */
    private boolean requireDraftForMembers;
    /** The ontology summary; {@code imports} holds the IRIs the ontology imports. */
    private Map<String, Object> metadata;
    private Instant createdAt;
    private Instant updatedAt;
}
