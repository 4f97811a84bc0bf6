/*
 * Maps an undo intent to a MongoDB record in the undo_intents collection, with Lombok generating
 * accessors, a builder and both constructors, and two enums tracking its stage and status.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "undo_intents")
@CompoundIndex(name = "project_op", def = "{'projectId': 1, 'opId': 1}", unique = true, sparse = true)
public class UndoIntentDocument {

    @Id
    private String id;
    private String projectId;
    private String opId;
    private String direction;
    private String actor;
    private boolean draft;
    private List<String> changeIds;
    private String auditId;
    private String undoAuditId;
    private String scopeKey;
    private Stage stage;
    private int appliedCount;
    private Status status;
    private String failureReason;
    private Instant createdAt;
    private Instant updatedAt;

    /**
     * Spring Data stores enum constants by name, so renaming one leaves existing records
     * unreadable.
     */
    public enum Stage {
        STARTED,
        GRAPH_APPLIED,
        DOCUMENTS_APPLIED,
        HISTORY_MARKED
    }

    public enum Status {
        PENDING,
        COMMITTED,
        FAILED,
        INTERRUPTED,
        NEEDS_ATTENTION
    }
}
