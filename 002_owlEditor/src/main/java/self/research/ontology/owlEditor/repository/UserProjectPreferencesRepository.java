package self.research.ontology.owlEditor.repository;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.document.UserProjectPreferences;

/**
 * Repository for user project preferences.
 */
@Repository
public interface UserProjectPreferencesRepository extends MongoRepository<UserProjectPreferences, String> {

    /**
     * Find preferences for a specific user and project combination.
     */
    Optional<UserProjectPreferences> findByUserEmailAndProjectId(String userEmail, String projectId);
}
