package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.delta.DeltaCapture;
import self.research.ontology.owlEditor.service.delta.ExactDelta;
import self.research.ontology.owlEditor.service.delta.ExactReversal;

/**
 * Reconciles what a publish committed with the exact deltas the user's draft edits recorded. Draft
 * rows whose delta is covered by the committed change are accounted for; the others lose their exact
 * payload and are marked as not exactly undoable, and any committed remainder is recorded as one
 * manual entry.
 */
@Component
public class PublishedHistory {

    /** Why an edit whose committed form changed can no longer be undone exactly. */
    public static final String CHANGED_IN_PUBLISH =
            "This edit was published in a changed form, so it can't be undone exactly";

    private static final Logger log = LoggerFactory.getLogger(PublishedHistory.class);

    private final MongoTemplate mongoTemplate;
    private final SparqlDatasetService datasetService;
    private final OntologyHistoryService historyService;

    public PublishedHistory(MongoTemplate mongoTemplate, SparqlDatasetService datasetService,
                            OntologyHistoryService historyService) {
        this.mongoTemplate = mongoTemplate;
        this.datasetService = datasetService;
        this.historyService = historyService;
    }

    /**
     * Capture the public graph before the merge. Empty when the before-graph cannot be read.
     */
    public Optional<DeltaCapture> begin(String projectId) {
        // A failed read yields an empty capture, and reconcile then does nothing.
        try {
            SparqlDatasetService.ProjectGraphTarget target = datasetService.graphTarget(projectId);
            return DeltaCapture.beginWholeGraph(target.repository(), target.graphUri());
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not read the public graph before publishing for project {}: {}", projectId, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Reconcile the committed change against all of the user's unpublished draft edits on this
     * project. Failures are logged and otherwise ignored.
     */
    public void reconcile(String projectId, String userId, Optional<DeltaCapture> capture) {
        if (capture.isEmpty()) {
            return;
        }
        try {
            DeltaCapture.Finish finished = capture.get().finishDetailed();
            // An unchanged graph still reconciles, against an empty committed delta. A finish with
            // neither an unchanged flag nor a delta skips reconciliation entirely.
            ExactDelta committed = finished.unchanged()
                    ? new ExactDelta(
                            new org.eclipse.rdf4j.model.impl.LinkedHashModel(),
                            new org.eclipse.rdf4j.model.impl.LinkedHashModel())
                    : finished.delta().orElse(null);
            if (committed != null) {
                apply(projectId, userId, committed);
            }
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not compare the published change with the drafts of project {}: {}",
                    projectId, e.getMessage());
        }
    }

    private void apply(String projectId, String userId, ExactDelta committed) {
        // Only this user's draft rows on this project are considered.
        List<HistoryChange> rows = mongoTemplate.find(
                Query.query(Criteria.where("projectId").is(projectId)
                        .and("userId").is(userId).and("draft").is(true)),
                HistoryChange.class);
        // The carriers list is built in full before any write, so the early return below leaves
        // every row untouched.
        List<HistoryChange> carriers = new ArrayList<>();
        for (HistoryChange row : rows) {
            // Skipped rows are neither accounted for nor blocked, and they never reach the
            // residual's username.
            if (row.getDocumentStore() != null || row.getCoveredBy() != null
                    || row.isReverted() || RollbackWorkSupport.isRollbackEntry(row)) {
                continue;
            }
            // Without an exact delta on every live row nothing can be reconciled.
            if (!row.carriesExactDelta()) {
                return;
            }
            carriers.add(row);
        }

        Model accountedDeleted = new LinkedHashModel();
        Model accountedInserted = new LinkedHashModel();
        List<HistoryChange> changed = new ArrayList<>();
        for (HistoryChange carrier : carriers) {
            ExactDelta delta = ExactReversal.deltaOf(carrier).orElse(null);
            // When a checked delta exists, it decides coverage. The accounted triples always come
            // from the plain delta.
            if (delta != null && ExactReversal.checkedDeltaOf(carrier).orElse(delta).coveredBy(committed)) {
                accountedDeleted.addAll(delta.deleted());
                accountedInserted.addAll(delta.inserted());
            } else {
                changed.add(carrier);
            }
        }

        // A blocked row adds nothing to the accounted models, so its committed triples end up in
        // the residual.
        for (HistoryChange row : changed) {
            block(row);
        }

        ExactDelta residual = committed.without(accountedDeleted, accountedInserted);
        // When the residual is empty or too large, no manual entry is written. Blocks already
        // applied stay in place.
        if (residual.isEmpty() || residual.isTooLarge()) {
            return;
        }
        recordResidual(projectId, userId, carriers, residual);
    }

    /**
     * Drop the row's exact payload and mark it, and the rows it covers, as not exactly undoable.
     */
    private void block(HistoryChange row) {
        // The exact payload is dropped, so this row can no longer be reversed exactly.
        mongoTemplate.updateFirst(
                Query.query(Criteria.where("_id").is(row.getId())),
                new Update()
                        .set("undoBlockedReason", CHANGED_IN_PUBLISH)
                        .unset("exactDeleted")
                        .unset("exactInserted")
                        .set("exactCovers", 0),
                HistoryChange.class);
        // Rows covered by this edit lose their coveredBy link and get the same block reason.
        // Within the project, they are then no longer skipped as covered.
        mongoTemplate.updateMulti(
                Query.query(Criteria.where("coveredBy").is(row.getEditId())
                        .and("projectId").is(row.getProjectId())),
                new Update()
                        .set("undoBlockedReason", CHANGED_IN_PUBLISH)
                        .unset("coveredBy"),
                HistoryChange.class);
    }

    private void recordResidual(String projectId, String userId,
                                List<HistoryChange> carriers, ExactDelta residual) {
        // The username comes from the first carrier. When there are no carriers, it falls back to
        // the user id.
        String username = carriers.isEmpty() ? userId : carriers.get(0).getUsername();
        ChangeOrigin origin = ChangeOrigin.manual().withExact(new ExactCarrier(residual));
        int added = residual.inserted().size();
        int removed = residual.deleted().size();
        // A residual with 3 inserted and 1 deleted triple is recorded as "Published draft: 3
        // added, 1 removed beyond your recorded edits".
        historyService.recordEdit(
                projectId, userId, username,
                "publishDraft", null, "Published draft", null, null,
                "Published draft: " + added + " added, " + removed + " removed beyond your recorded edits",
                null,
                null, false, origin);
    }
}
