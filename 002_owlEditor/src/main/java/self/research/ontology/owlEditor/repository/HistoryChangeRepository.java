/*
 * Spring Data Mongo repository for history entries. Most of its queries are scoped to one project,
 * and results are either paged or newest first by timestamp.
 */
package self.research.ontology.owlEditor.repository;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.HistoryChange;

@Repository
public interface HistoryChangeRepository extends MongoRepository<HistoryChange, String> {

    /**
     * Removes every history entry of the project, main and draft alike.
     */
    void deleteByProjectId(String projectId);

    List<HistoryChange> findByProjectId(String projectId, Pageable pageable);

    List<HistoryChange> findByProjectIdAndChangeSetIdOrderByTimestampDesc(String projectId, String changeSetId);

    /**
     * draft picks either the main-graph entries or the draft entries of the project.
     */
    List<HistoryChange> findByProjectIdAndDraftOrderByTimestampDesc(String projectId, boolean draft, Pageable pageable);

    /**
     * Same as the query above, narrowed to entries whose userId is in the given collection.
     */
    List<HistoryChange> findByProjectIdAndDraftAndUserIdInOrderByTimestampDesc(
            String projectId, boolean draft, Collection<String> userIds, Pageable pageable);

    List<HistoryChange> findByProjectIdAndEntityIRIOrderByTimestampDesc(
            String projectId, String entityIRI, Pageable pageable);

    /**
     * Finds the entries of one import through the importId key of their metadata map, in no set
     * order.
     */
    @Query("{ 'projectId': ?0, 'metadata.importId': ?1 }")
    List<HistoryChange> findByProjectIdAndImportId(String projectId, String importId);
}
