package self.research.ontology.owlEditor.repository;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.SparqlQueryEntity;

/**
 * MongoDB repository for SparqlQueryEntity.
 * Stores saved SPARQL queries associated with projects.
 */
@Repository
public interface SparqlQueryRepository extends MongoRepository<SparqlQueryEntity, String> {

    /**
     * Find all queries for a specific project.
     *
     * @param projectId The project ID
     * @return List of saved queries
     */
    List<SparqlQueryEntity> findByProjectId(String projectId);
}
