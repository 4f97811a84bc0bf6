package self.research.ontology.owlEditor.service;

import org.bson.Document;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Each project's main-graph revision: 0 until its main graph is first written, then one more
 * with every write. Kept in Mongo beside the draft baselines it is compared with.
 */
@Service
public class MainGraphRevisionService {

    static final String COLLECTION = "main_graph_revisions";
    private static final String REVISION = "revision";

    private final MongoTemplate mongoTemplate;

    public MainGraphRevisionService(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public long getRevision(String projectId) {
        Document stored = mongoTemplate.findById(projectId, Document.class, COLLECTION);
        return stored == null ? 0L : stored.get(REVISION, Number.class).longValue();
    }

    /** Moves the project's revision on after a write to its main graph; returns the new one. */
    public long bump(String projectId) {
        Document stored = mongoTemplate.findAndModify(
                Query.query(Criteria.where("_id").is(projectId)),
                new Update().inc(REVISION, 1L),
                FindAndModifyOptions.options().upsert(true).returnNew(true),
                Document.class, COLLECTION);
        return stored.get(REVISION, Number.class).longValue();
    }
}
