package self.research.ontology.owlEditor.repository;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.SwrlRuleEntity;

/**
 * MongoDB repository for SwrlRuleEntity.
 * Stores SWRL rules associated with OWL projects.
 */
@Repository
public interface SwrlRuleRepository extends MongoRepository<SwrlRuleEntity, String> {

    /**
     * Find all SWRL rules for a specific project.
     *
     * @param projectId The project ID
     * @return List of SWRL rules ordered by creation date (newest first)
     */
    List<SwrlRuleEntity> findByProjectIdOrderByCreatedAtDesc(String projectId);
}
