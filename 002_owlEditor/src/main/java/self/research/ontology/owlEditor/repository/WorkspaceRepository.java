package self.research.ontology.owlEditor.repository;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.document.WorkspaceDocument;

/**
 * Spring Data MongoDB repository for WorkspaceDocument.
 */
@Repository
public interface WorkspaceRepository extends MongoRepository<WorkspaceDocument, String> {

    /**
     * Find workspace by workspace ID.
     */
    Optional<WorkspaceDocument> findByWorkspaceId(String workspaceId);
}
