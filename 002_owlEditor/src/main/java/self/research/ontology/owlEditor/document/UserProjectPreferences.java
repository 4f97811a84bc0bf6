/*
 * Mongo mapping of one user's settings for one project, keyed by its own id.
 */
package self.research.ontology.owlEditor.document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** A user's preferences for one project. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "user_project_preferences")
public class UserProjectPreferences {

    @Id
    private String id;
    /**
     * The user's email and the project id together say whose preferences these are; nothing here
     * makes that pair unique.
     */
    private String userEmail;
    private String projectId;
}
