package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.SpreadsheetRuleSetEntity;

/**
 * MongoDB repository for spreadsheet annotation rule sets.
 */
@Repository
public interface SpreadsheetRuleSetRepository extends MongoRepository<SpreadsheetRuleSetEntity, String> {

    /**
     * Find all rule sets for a specific project.
     *
     * @param projectId The project ID
     * @return List of rule sets
     */
    List<SpreadsheetRuleSetEntity> findByProjectIdOrderByUpdatedAtDesc(String projectId);

    /**
     * Find rule set by project ID and name.
     *
     * @param projectId The project ID
     * @param name The rule set name
     * @return Optional rule set
     */
    Optional<SpreadsheetRuleSetEntity> findByProjectIdAndName(String projectId, String name);
}
