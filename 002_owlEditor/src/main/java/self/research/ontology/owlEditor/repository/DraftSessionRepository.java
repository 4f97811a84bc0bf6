/*
 * Spring Data Mongo repository for draft sessions, with lookups by project, user and user-id
 * prefix.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.DraftSession;

@Repository
public interface DraftSessionRepository extends MongoRepository<DraftSession, String> {

    /**
     * Spring Data throws when more than one session matches, so each project and user pair should
     * have at most one.
     */
    Optional<DraftSession> findByProjectIdAndUserId(String projectId, String userId);

    List<DraftSession> findByProjectId(String projectId);

    /**
     * Matches user ids that begin with the given prefix.
     */
    List<DraftSession> findByUserIdStartingWith(String prefix);
}
