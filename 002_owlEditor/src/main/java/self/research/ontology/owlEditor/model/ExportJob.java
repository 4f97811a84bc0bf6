package self.research.ontology.owlEditor.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An asynchronous ontology export job (held in memory). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExportJob {

    /**
     * The job's own id, and the project whose ontology it exports.
     */
    private String id;
    private String projectId;
}
