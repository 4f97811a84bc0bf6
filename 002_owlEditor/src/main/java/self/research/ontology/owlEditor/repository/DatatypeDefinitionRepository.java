/*
 * Spring Data Mongo repository for datatype-definition rows, with queries derived from method
 * names over shared and draft rows.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;

@Repository
public interface DatatypeDefinitionRepository extends MongoRepository<DatatypeDefinitionEntity, String> {

    Optional<DatatypeDefinitionEntity> findByIdAndProjectId(String id, String projectId);

    /**
     * Matches rows whose draft differs from the argument, so passing true returns the shared rows
     * of one datatype, newest first.
     */
    List<DatatypeDefinitionEntity> findByProjectIdAndDatatypeIriAndDraftNotOrderByCreatedAtDesc(
            String projectId, String datatypeIri, boolean draft);

    /**
     * Draft rows of one user for one datatype, in no set order.
     */
    List<DatatypeDefinitionEntity> findByProjectIdAndDatatypeIriAndOwnerUserIdAndDraftTrue(
            String projectId, String datatypeIri, String ownerUserId);

    /**
     * Every draft row one user has in a project, whatever the datatype.
     */
    List<DatatypeDefinitionEntity> findByProjectIdAndOwnerUserIdAndDraftTrue(String projectId, String ownerUserId);
}
