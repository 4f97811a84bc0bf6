package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** One tracked edit of a user's draft, not yet applied to the main graph until {@code applied}. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "draft_changes")
public class DraftChange {

    @Id
    private String id;
    private String projectId;
    private String userId;
    private String username;
    private String sessionId;
    private String operationType;
    private Map<String, Object> operationData;
    private boolean applied;
    private LocalDateTime timestamp;
}
