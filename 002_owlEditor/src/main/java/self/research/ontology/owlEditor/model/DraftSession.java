/*
 * Mongo record of one user's draft of a project, made with the main graph's revision and triple
 * count at the moment the draft began.
 */
package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** A user's draft of a project: the main-graph state it started from and its copy status. */
@Data
@NoArgsConstructor
@Document(collection = "draft_sessions")
public class DraftSession {

    @Id
    private String id;
    private String projectId;
    private String userId;
    /**
     * The baseline revision and triple count are set once at construction and describe main as it
     * stood when the draft began.
     */
    private long baselineMainRevision;
    private long baselineMainTripleCount;
    private LocalDateTime baselineAt;
    private String baselineSnapshotPath;
    private DraftCopyStatus copyStatus;
    private Map<String, String> prefixes;

    /**
     * Sets only the project, the user and the two baseline numbers. The id, baselineAt,
     * baselineSnapshotPath, copyStatus and prefixes stay null until set; the no-argument
     * constructor serves mapping.
     */
    public DraftSession(String projectId, String userId, long baselineMainRevision, long baselineMainTripleCount) {
        this.projectId = projectId;
        this.userId = userId;
        this.baselineMainRevision = baselineMainRevision;
        this.baselineMainTripleCount = baselineMainTripleCount;
    }
}
