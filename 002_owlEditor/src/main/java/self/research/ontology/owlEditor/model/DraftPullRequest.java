package self.research.ontology.owlEditor.model;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** A pull request of a user's draft into the project's main graph. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "draft_pull_requests")
public class DraftPullRequest {

    public enum Status { OPEN, APPROVED, REJECTED, REVERTED }

    @Id
    private String id;
    private String projectId;
    private String authorId;
    private String title;
    private Status status;
    /** Draft-session key of the frozen copy the pull request works from. */
    private String snapshotKey;
    /**
     * The change sets this pull request published. Reverting it is tracked in the fields below.
     */
    private List<String> publishedChangeSetIds;
    private Instant createdAt;
    /**
     * A revert's start and end are kept apart, so a revert under way shows a start without an end.
     */
    private Instant revertStartedAt;
    private Instant revertedAt;
    private String revertedBy;
    private String revertReason;
    private Instant restoredAt;
}
