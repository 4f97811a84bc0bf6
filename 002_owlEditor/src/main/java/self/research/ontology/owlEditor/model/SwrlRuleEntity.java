package self.research.ontology.owlEditor.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** A saved SWRL rule of the older rule store, kept until migrated into the ontology. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "swrl_rules")
public class SwrlRuleEntity {

    @Id
    private String id;
    private String projectId;
    private String ruleName;
    private String ruleText;
    private String comment;
    private String category;
    private Boolean enabled;
    private boolean migrated;
    private Date createdAt;
}
