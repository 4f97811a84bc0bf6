package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** Who a project is shared with, one record a project. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "project_shares")
public class ProjectShare {

    @Id
    private String id;
    private String projectId;
    private String ownerEmail;
    /** Emails with access to the project, compared case-insensitively. */
    private List<String> sharedWithEmails;
    private String shareLink;
    private Instant createdAt;
    private Instant updatedAt;
}
