package self.research.ontology.owlEditor.document;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** A lock held on a project while it is being recovered; the id is the project id. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "project_recovery_locks")
public class ProjectRecoveryLockDocument {

    @Id
    private String id;
    private String owner;
    private Instant lockedAt;
}
