package self.research.ontology.owlEditor.document;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** The cached top-level classes of a project; the id is the project id. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "top_level_class_cache")
public class TopLevelClassCacheDoc {

    @Id
    private String id;
    @Builder.Default
    private List<String> classIris = new ArrayList<>();
    private Instant updatedAt;
}
