package self.research.ontology.owlEditor.model.merge;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The choice made for one conflicting section of a merge. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConflictResolution {

    private ResolutionAction action;
}
