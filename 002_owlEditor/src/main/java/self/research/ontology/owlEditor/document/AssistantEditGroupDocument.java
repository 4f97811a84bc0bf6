package self.research.ontology.owlEditor.document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** A group of assistant edits, owned by the user who started it. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "assistant_edit_groups")
public class AssistantEditGroupDocument {

    @Id
    private String id;
    private String userEmail;
    private String projectId;
}
