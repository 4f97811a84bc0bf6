package self.research.ontology.owlEditor.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/** A named set of spreadsheet annotation rules of a project. */
@Data
@NoArgsConstructor
@Document(collection = "spreadsheet_rule_sets")
public class SpreadsheetRuleSetEntity {

    @Id
    private String id;
    private String projectId;
    private String name;
    private String description;
    private List<RuleSpec> rules = new ArrayList<>();
    /** Username of the creator; {@code createdByUserId} is the creator's user id, when known. */
    private String createdBy;
    private String createdByUserId;
    private String updatedBy;
    private Date createdAt = new Date();
    private Date updatedAt = new Date();
}
