/*
 * Spring Data MongoDB queries over undo intent documents, selecting them by project, status,
 * operation id or creation time.
 */
package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.document.UndoIntentDocument;

@Repository
public interface UndoIntentRepository extends MongoRepository<UndoIntentDocument, String> {

    /**
     * Derived delete that removes every intent of the project.
     */
    void deleteByProjectId(String projectId);

    List<UndoIntentDocument> findByProjectIdAndStatusIn(
            String projectId, Collection<UndoIntentDocument.Status> statuses);

    List<UndoIntentDocument> findByStatusIn(Collection<UndoIntentDocument.Status> statuses);

    /**
     * Several matches for one project and op id make this call throw.
     */
    Optional<UndoIntentDocument> findByProjectIdAndOpId(String projectId, String opId);

    /**
     * Before is strict, so an intent created exactly at cutoff is excluded.
     */
    List<UndoIntentDocument> findByStatusAndCreatedAtBefore(
            UndoIntentDocument.Status status, Instant cutoff);
}
