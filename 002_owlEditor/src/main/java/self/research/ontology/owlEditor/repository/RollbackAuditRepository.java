/*
 * Stores rollback audits in MongoDB by string id: it removes all of a project's audits at once,
 * and pages through one direction's audits made by chosen users.
 */
package self.research.ontology.owlEditor.repository;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.model.RollbackAudit;

@Repository
public interface RollbackAuditRepository extends MongoRepository<RollbackAudit, String> {

    void deleteByProjectId(String projectId);

    /**
     * Spring Data derives this query from its name; results come newest revertedAt first, and the
     * pageable bounds how many come back.
     */
    List<RollbackAudit> findByProjectIdAndDirectionAndRevertedByUserIdInOrderByRevertedAtDesc(
            String projectId, String direction, Collection<String> userIds, Pageable pageable);
}
