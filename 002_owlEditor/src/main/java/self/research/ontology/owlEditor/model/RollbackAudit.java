package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** The record of one undo or redo (direction UNDO or REDO) of a change set. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "rollback_audits")
public class RollbackAudit {

    @Id
    private String id;
    private String projectId;
    private String changeSetId;
    private String direction;
    private String revertedByUserId;
    private LocalDateTime revertedAt;
}
