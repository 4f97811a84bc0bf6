package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Remembers a user's draft edits as {@link DraftChange} rows until they are applied, and reads
 * which draft change sets a user's draft holds.
 */
@Service
public class DraftTrackingService {

    private final MongoTemplate mongo;
    private final OntologyHistoryService historyService;

    public DraftTrackingService(MongoTemplate mongo, OntologyHistoryService historyService) {
        this.mongo = mongo;
        this.historyService = historyService;
    }

    /**
     * One unapplied draft change per op, its operation data being the op's non-null parts
     * under their names ({@code iri}, {@code label}, {@code value}, ...).
     *
     * @param sessionId the draft session the changes belong to (an import's own session), or null
     */
    public void recordDrafts(String projectId, String userId, String username,
                             List<OntologyMutationService.MutationOp> ops, String sessionId) {
        List<DraftChange> changes = new ArrayList<>();
        for (OntologyMutationService.MutationOp op : ops) {
            Map<String, Object> data = new LinkedHashMap<>();
            put(data, "iri", op.iri());
            put(data, "label", op.label());
            put(data, "parent", op.parent());
            put(data, "property", op.property());
            put(data, "value", op.value());
            put(data, "target", op.target());
            put(data, "classIri", op.classIri());
            put(data, "oldValue", op.oldValue());
            put(data, "oldLanguage", op.oldLanguage());
            put(data, "oldDatatype", op.oldDatatype());
            put(data, "ancestorIri", op.ancestorIri());
            put(data, "language", op.language());
            put(data, "datatype", op.datatype());
            put(data, "newIri", op.newIri());
            changes.add(change(projectId, userId, username, op.type(), data, sessionId));
        }
        mongo.insertAll(changes);
    }

    /**
     * One unapplied draft change standing for a whole user action: the described data plus the
     * action's history change sets under {@code changeSetIds}.
     */
    public void recordDescribed(String projectId, String userId, String username, String operationType,
                                Map<String, Object> data, List<String> changeSetIds) {
        Map<String, Object> described = data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
        described.put("changeSetIds", changeSetIds == null ? List.of() : List.copyOf(changeSetIds));
        mongo.insert(change(projectId, userId, username, operationType, described, null));
    }

    /**
     * Records the revert of a merged pull request as a {@code prReverted} history row on the
     * pull request's entity IRI, labelled {@code "Reverted PR: <title>"}.
     *
     * @param actor the user who reverted it (name, or id when there is no name)
     */
    public void recordPrReversal(String projectId, String prId, String title, String actor,
                                 int changeSets, String reason) {
        String description = "Reverted " + changeSets + " change set" + (changeSets == 1 ? "" : "s")
                + (reason == null || reason.isBlank() ? "" : ": " + reason);
        historyService.recordEdit(projectId, actor, actor, HistorySyncService.PR_REVERTED,
                PrEntries.iriOf(prId), "Reverted PR: " + title, null, null, description, null, null, false);
    }

    /** The user's draft changes not applied yet, oldest first. */
    public List<DraftChange> getUnappliedDraftsForUser(String projectId, String userId) {
        return mongo.find(Query.query(Criteria.where("projectId").is(projectId)
                        .and("userId").is(userId).and("applied").is(false))
                .with(Sort.by("timestamp")), DraftChange.class);
    }

    /** The change sets of the user's live draft history (not undone or discarded), oldest first. */
    public List<String> draftChangeSetIds(String projectId, String userId) {
        Query query = Query.query(Criteria.where("projectId").is(projectId)
                        .and("userId").is(userId).and("draft").is(true)
                        .and("reverted").is(false).and("draftDiscarded").is(false)
                        .and("changeSetId").ne(null))
                .with(Sort.by("timestamp"));
        Set<String> ids = new LinkedHashSet<>();
        mongo.find(query, HistoryChange.class).forEach(row -> ids.add(row.getChangeSetId()));
        return List.copyOf(ids);
    }

    private static DraftChange change(String projectId, String userId, String username, String operationType,
                                      Map<String, Object> data, String sessionId) {
        return DraftChange.builder()
                .projectId(projectId)
                .userId(userId)
                .username(username)
                .sessionId(sessionId)
                .operationType(operationType)
                .operationData(data)
                .applied(false)
                .timestamp(LocalDateTime.now())
                .build();
    }

    private static void put(Map<String, Object> data, String key, String value) {
        if (value != null) {
            data.put(key, value);
        }
    }
}
