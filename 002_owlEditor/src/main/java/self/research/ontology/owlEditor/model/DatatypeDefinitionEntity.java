package self.research.ontology.owlEditor.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One datatype-definition row. A shared row has {@code draft} false; a user's draft row has
 * {@code draft} true and an owner, and may supersede a shared row through {@code replacesId}
 * ({@code deleted} marks it as a pending removal).
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "datatype_definitions")
public class DatatypeDefinitionEntity {

    @Id
    private String id;
    private String projectId;
    private String datatypeIri;
    private String expression;
    private String definitionType;
    private boolean draft;
    private String ownerUserId;
    private String replacesId;
    private boolean deleted;
    private Date createdAt;
    private Date updatedAt;

    public DatatypeDefinitionEntity copy() {
        return toBuilder().build();
    }

    /** True for a draft row of {@code userId}. */
    public boolean isOwnedBy(String userId) {
        return draft && userId != null && userId.equals(ownerUserId);
    }
}
