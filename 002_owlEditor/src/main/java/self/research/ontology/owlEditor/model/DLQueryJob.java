package self.research.ontology.owlEditor.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A queued DL-query or reasoner job (held in memory). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DLQueryJob {

    /**
     * The job's own id, and the project it runs against.
     */
    private String id;
    private String projectId;
}
