package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Reads history rows and keeps their undo and pull-request flags in step: {@code reverted} /
 * {@code revertedAuditId} of rows and sub-changes, and {@code publishedPrId}, which links the rows
 * of a merged pull request (and the rollback rows of its revert) to it.
 *
 * <p>A pull request's publication row has the entity IRI {@link PrEntries#iriOf}; its reversal
 * row has the same IRI and the operation type {@link #PR_REVERTED}.</p>
 */
@Service
public class HistorySyncService {

    /** Operation type of the row that records a pull request being reverted. */
    public static final String PR_REVERTED = "prReverted";

    private static final Pattern PR_IRI = Pattern.compile("^" + Pattern.quote(PrEntries.IRI_PREFIX));

    private final HistoryChangeRepository repository;
    private final MongoTemplate mongo;

    public HistorySyncService(HistoryChangeRepository repository, MongoTemplate mongo) {
        this.repository = repository;
        this.mongo = mongo;
    }

    /** The row with this id, or null. */
    public HistoryChange getHistoryChange(String id) {
        return repository.findById(id).orElse(null);
    }

    /** The rows of one change set, newest first. */
    public List<HistoryChange> getChangeSet(String projectId, String changeSetId) {
        return repository.findByProjectIdAndChangeSetIdOrderByTimestampDesc(projectId, changeSetId);
    }

    /** Marks a row undone (with the audit of the undo) or, with {@code reverted} false, redone. */
    public void setEntryReverted(String id, boolean reverted, String auditId) {
        mongo.updateFirst(Query.query(Criteria.where("_id").is(id)),
                new Update().set("reverted", reverted).set("revertedAuditId", auditId), HistoryChange.class);
    }

    /** Marks the listed sub-changes of a row undone or redone. */
    public void setSubChangesReverted(String id, Collection<String> subChangeIds, boolean reverted, String auditId) {
        HistoryChange change = getHistoryChange(id);
        if (change == null || subChangeIds == null || subChangeIds.isEmpty()) {
            return;
        }
        for (HistoryChange.SubChange sub : change.getSubChanges()) {
            if (subChangeIds.contains(sub.getId())) {
                sub.setReverted(reverted);
                sub.setRevertedAuditId(auditId);
            }
        }
        repository.save(change);
    }

    /** Marks the publication row of a pull request reverted. */
    public void markPrPublicationReverted(String projectId, String prId) {
        mongo.updateMulti(publication(projectId, prId), new Update().set("reverted", true), HistoryChange.class);
    }

    /** Marks the publication row of a pull request in place again. */
    public void markPrPublicationRestored(String projectId, String prId) {
        mongo.updateMulti(publication(projectId, prId), new Update().set("reverted", false), HistoryChange.class);
    }

    /** Marks the rows of a pull request (not the rollback rows of its revert) reverted. */
    public void markPrRowsReverted(String projectId, String prId) {
        mongo.updateMulti(prRows(projectId, prId), new Update().set("reverted", true), HistoryChange.class);
    }

    /** Marks the rows of a pull request (not the rollback rows of its revert) in place again. */
    public void markPrRowsRestored(String projectId, String prId) {
        mongo.updateMulti(prRows(projectId, prId), new Update().set("reverted", false), HistoryChange.class);
    }

    /** Marks the reversal row of a pull request undone, once the pull request is applied again. */
    public void markPrReversalUndone(String projectId, String prId) {
        mongo.updateMulti(Query.query(Criteria.where("projectId").is(projectId)
                        .and("entityIRI").is(PrEntries.iriOf(prId))
                        .and("operationType").is(PR_REVERTED)),
                new Update().set("reverted", true), HistoryChange.class);
    }

    /** The change sets that rollback rows linked to the pull request undid. */
    public Set<String> setsUndoneForPr(String projectId, String prId) {
        Query query = Query.query(Criteria.where("projectId").is(projectId)
                .and("publishedPrId").is(prId).and("revertsChangeSetId").ne(null));
        Set<String> sets = new LinkedHashSet<>();
        mongo.find(query, HistoryChange.class).forEach(row -> sets.add(row.getRevertsChangeSetId()));
        return sets;
    }

    /** Links the not yet linked rollback rows of the given change sets to the pull request. */
    public long tagRollbackRowsOfPr(String projectId, List<String> changeSetIds, String prId) {
        return mongo.updateMulti(Query.query(Criteria.where("projectId").is(projectId)
                        .and("revertsChangeSetId").in(changeSetIds).and("publishedPrId").is(null)),
                new Update().set("publishedPrId", prId), HistoryChange.class).getModifiedCount();
    }

    /** True when the project holds the publication row of the pull request. */
    public boolean hasPrPublication(String projectId, String prId) {
        return mongo.exists(publication(projectId, prId), HistoryChange.class);
    }

    /** When the pull request was merged: the time of its latest publication row, or null. */
    public LocalDateTime prPublicationTime(String projectId, String prId) {
        HistoryChange row = mongo.findOne(publication(projectId, prId)
                .with(Sort.by(Sort.Direction.DESC, "timestamp")), HistoryChange.class);
        return row == null ? null : row.getTimestamp();
    }

    /** How many rows of the change sets {@link #tagRowsOfPr} would link. */
    public long countRowsToTag(String projectId, List<String> changeSetIds) {
        return mongo.count(inSets(projectId, changeSetIds), HistoryChange.class);
    }

    /** Links the unlinked rows of the change sets (not the publication row) to the pull request. */
    public long tagRowsOfPr(String projectId, List<String> changeSetIds, String prId) {
        return tag(inSets(projectId, changeSetIds), prId);
    }

    /** How many rows {@link #tagUnlinkedRows} would link. */
    public long countUnlinkedRows(String projectId, String userId, LocalDateTime from, LocalDateTime to) {
        return mongo.count(unlinkedOf(projectId, userId, from, to), HistoryChange.class);
    }

    /**
     * Links the user's unlinked published rows written between {@code from} and {@code to}
     * (not publication or rollback rows) to the pull request.
     */
    public long tagUnlinkedRows(String projectId, String userId, LocalDateTime from, LocalDateTime to,
                                String prId) {
        return tag(unlinkedOf(projectId, userId, from, to), prId);
    }

    private long tag(Query query, String prId) {
        return mongo.updateMulti(query, new Update().set("publishedPrId", prId), HistoryChange.class)
                .getModifiedCount();
    }

    private static Query publication(String projectId, String prId) {
        return Query.query(Criteria.where("projectId").is(projectId)
                .and("entityIRI").is(PrEntries.iriOf(prId))
                .and("operationType").ne(PR_REVERTED));
    }

    private static Query prRows(String projectId, String prId) {
        return Query.query(Criteria.where("projectId").is(projectId)
                .and("publishedPrId").is(prId).and("revertsChangeSetId").is(null));
    }

    /** Unlinked rows that are not a pull request's own publication or reversal row. */
    private static Criteria unlinked(String projectId) {
        return Criteria.where("projectId").is(projectId)
                .and("publishedPrId").is(null)
                .and("entityIRI").not().regex(PR_IRI);
    }

    private static Query inSets(String projectId, List<String> changeSetIds) {
        return Query.query(unlinked(projectId).and("changeSetId").in(changeSetIds));
    }

    private static Query unlinkedOf(String projectId, String userId, LocalDateTime from, LocalDateTime to) {
        return Query.query(unlinked(projectId)
                .and("userId").is(userId)
                .and("draft").is(false)
                .and("revertsChangeSetId").is(null)
                .and("timestamp").gte(from).lte(to));
    }
}
