package self.research.ontology.owlEditor.service;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Stamps the cover count onto an existing change set's carrier entry.
 */
@Service
public class ExactCoverService {

    private final MongoTemplate mongoTemplate;

    public ExactCoverService(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /** Sets the cover count on the carrier entry; writes nothing when there
     *  is no carrier entry or the count is zero. */
    public void record(String projectId, ExactCarrier carrier) {
        // A count of zero means the carrier covers no other entry, and a null edit id leaves
        // nothing to match; either way no update is issued.
        if (carrier.carrierEditId() == null || carrier.covers() == 0) {
            return;
        }
        // Only the first document matching the project and edit id is updated. If no such entry
        // exists, nothing is written and no error is raised.
        mongoTemplate.updateFirst(
            Query.query(Criteria.where("projectId").is(projectId)
                .and("editId").is(carrier.carrierEditId())),
            new Update().set("exactCovers", carrier.covers()),
            HistoryChange.class);
    }
}
