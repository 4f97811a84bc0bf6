package self.research.ontology.owlEditor.repository;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.SpreadsheetImportRecord;

/**
 * MongoDB repository for spreadsheet import records.
 */
@Repository
public interface SpreadsheetImportRecordRepository extends MongoRepository<SpreadsheetImportRecord, String> {

    /**
     * Find all draft import records for a project and user.
     *
     * @param projectId The project ID
     * @param userId The user ID
     * @return List of draft import records
     */
    List<SpreadsheetImportRecord> findByProjectIdAndUserIdAndDraftTrue(String projectId, String userId);
}
