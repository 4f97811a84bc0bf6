/*
 * Spring Data Mongo repository for draft pull requests, keyed by string id.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.DraftPullRequest;

@Repository
public interface DraftPullRequestRepository extends MongoRepository<DraftPullRequest, String> {

    /**
     * All pull requests of one project, newest first by createdAt.
     */
    List<DraftPullRequest> findByProjectIdOrderByCreatedAtDesc(String projectId);
}
