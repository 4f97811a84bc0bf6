/*
 * Derived Spring Data MongoDB queries over project documents, found by filename, owner email or
 * status, several sorted newest-updated first.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.document.ProjectDocument;

@Repository
public interface ProjectRepository extends MongoRepository<ProjectDocument, String> {
    List<ProjectDocument> findAllByOrderByUpdatedAtDesc();

    /**
     * Returns only the most recently updated match, so duplicate filenames for one owner resolve
     * to the newest.
     */
    Optional<ProjectDocument> findFirstByFilenameAndOwnerEmailOrderByUpdatedAtDesc(String filename, String ownerEmail);

    List<ProjectDocument> findByFilenameAndOwnerEmail(String filename, String ownerEmail);

    /**
     * Matches the filename across all owners, again keeping the newest.
     */
    Optional<ProjectDocument> findFirstByFilenameOrderByUpdatedAtDesc(String filename);

    List<ProjectDocument> findByStatusIn(List<String> statuses);
}
