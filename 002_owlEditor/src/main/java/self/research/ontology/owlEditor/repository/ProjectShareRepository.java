/*
 * Spring Data MongoDB queries over project share records, found by project, owner, shared-with
 * email or share link.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.document.ProjectShare;

@Repository
public interface ProjectShareRepository extends MongoRepository<ProjectShare, String> {

    /**
     * Single-result derived query: if several shares exist for one project, Spring Data throws
     * instead of picking one.
     */
    Optional<ProjectShare> findByProjectId(String projectId);

    List<ProjectShare> findByOwnerEmail(String ownerEmail);

    List<ProjectShare> findBySharedWithEmailsContaining(String email);

    Optional<ProjectShare> findByShareLink(String shareLink);

    boolean existsByProjectId(String projectId);
}
