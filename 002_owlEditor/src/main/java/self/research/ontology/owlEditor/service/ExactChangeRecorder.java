package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.Model;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.service.delta.DeltaCapture;
import self.research.ontology.owlEditor.service.delta.ExactDelta;
import self.research.ontology.owlEditor.service.delta.ExactSeeds;

/**
 * Applies a mutation and records it in the history, attaching the exact change
 * ({@link ExactDelta}) to the recorded change set so it can be undone exactly.
 */
@Service
@Slf4j
public class ExactChangeRecorder {

    private final SparqlDatasetService datasetService;
    private final HistoryChangeRepository history;
    private final OntologyHistoryService historyService;

    /** The in-memory authority and its cache. When both are set and the
     *  project is authoritative in memory, the exact change is read from the
     *  owlapi model instead of the graph. */
    @Autowired(required = false)
    @Nullable
    private DesktopOwlApiMutationService desktopOwlApi;

    @Autowired(required = false)
    @Nullable
    private ProjectOntologyCache ontologyCache;

    public ExactChangeRecorder(SparqlDatasetService datasetService,
                               HistoryChangeRepository history,
                               OntologyHistoryService historyService) {
        this.datasetService = datasetService;
        this.history = history;
        this.historyService = historyService;
    }

    /**
     * {@link #recordAround} around a grouped history write. A failed history
     * write is logged and yields no change set.
     */
    public String recordGrouped(String projectId, boolean draft, String userId, String username,
                                List<OntologyMutationService.MutationOp> ops, Runnable apply) {
        // A history failure is swallowed after apply has already run. The mutation stays applied
        // and only the change set is lost.
        return recordAround(projectId, draft, userId, ops, apply, () -> {
            try {
                return historyService.recordGroupedMutations(projectId, userId, username, ops, draft);
            } catch (RuntimeException e) {
                log.warn("[MUTATION] Failed to record mutation history for project {}: {}",
                    projectId, e.getMessage());
                return null;
            }
        });
    }

    /** {@link #recordGrouped} with an explicit change origin. */
    public String recordGrouped(String projectId, boolean draft, String userId, String username,
                                List<OntologyMutationService.MutationOp> ops, Runnable apply,
                                ChangeOrigin origin) {
        return recordAround(projectId, draft, userId, ops, apply, () -> {
            try {
                return historyService.recordGroupedMutations(projectId, userId, username, ops, draft, origin);
            } catch (RuntimeException e) {
                log.warn("[MUTATION] Failed to record mutation history for project {}: {}",
                    projectId, e.getMessage());
                return null;
            }
        });
    }

    /**
     * The response body of an applied mutation. It is undoable, and carries
     * the {@code changeSetId}, when a change set was recorded.
     *
     * @param draft  draft mode of the mutation
     * @param message endpoint-specific success message
     * @param changeSetId the recorded change set, or null when none was made
     */
    public static Map<String, Object> appliedBody(boolean draft, String message, String changeSetId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("draft", draft);
        body.put("message", message);
        body.put("undoable", changeSetId != null);
        if (changeSetId != null) {
            body.put("changeSetId", changeSetId);
        }
        return body;
    }

    /**
     * Runs {@code apply}, then {@code record}, capturing the exact change
     * around the apply and attaching it to the recorded change set. Returns
     * null without recording when the in-memory model was left unchanged.
     */
    public String recordAround(String projectId, boolean draft, String userId,
                               List<OntologyMutationService.MutationOp> ops, Runnable apply,
                               Supplier<String> record) {
        // Only eligible ops can carry an exact delta; the same list scopes
        // which history entries the delta is attached to.
        List<OntologyMutationService.MutationOp> eligible = ExactSeeds.eligible(ops);

        // The in-memory snapshot is taken only when a non-draft change can
        // carry an exact delta.
        boolean inMemory = !draft && !eligible.isEmpty() && inMemoryIsAuthoritative(projectId);
        // The snapshot must be taken before apply runs, since it is the only record of the
        // pre-change model that memoryFinish diffs against.
        Optional<Model> memoryBefore = inMemory
            ? OwlApiModelSnapshot.of(ontologyCache, projectId)
            : Optional.empty();
        // In memory the change comes from the model diff, so no graph capture is opened.
        Optional<DeltaCapture> capture = inMemory ? Optional.empty() : begin(projectId, draft, userId, eligible);
        // Both the snapshot and the graph capture are already open here. If apply throws, the
        // exception propagates and nothing is recorded.
        apply.run();
        // An unknown outcome carries unchanged=false. The mutation is then still recorded, just
        // without an exact delta.
        DeltaCapture.Finish finished = inMemory
            ? memoryFinish(projectId, memoryBefore)
            : capture.map(this::finish).orElse(new DeltaCapture.Finish(Optional.empty(), false));
        Optional<ExactDelta> delta = finished.delta();
        // Only a confirmed no-op skips the history write; every other outcome records a change
        // set.
        if (finished.unchanged()) {
            return null;
        }
        String changeSetId = record.get();
        // record may return null, for example when the history write failed. No delta is attached
        // then, and appliedBody reports the change as not undoable.
        if (changeSetId != null && delta.isPresent()) {
            attach(projectId, changeSetId, ExactSeeds.groupIris(eligible), delta.get());
        }
        return changeSetId;
    }

    /** True when the in-memory model is this project's authority. */
    private boolean inMemoryIsAuthoritative(String projectId) {
        return desktopOwlApi != null
            && ontologyCache != null
            && desktopOwlApi.isAuthoritative(projectId);
    }

    /**
     * Closes the delta around the applied change using the pre-apply in-memory
     * snapshot. Unknown when there is no snapshot, the model is no longer
     * authoritative, or the post model can't be read.
     */
    private DeltaCapture.Finish memoryFinish(String projectId, Optional<Model> before) {
        DeltaCapture.Finish unknown = new DeltaCapture.Finish(Optional.empty(), false);
        // Authority is checked again after apply. If the project is no longer authoritative in
        // memory, the post-apply snapshot is not diffed.
        if (before.isEmpty() || !inMemoryIsAuthoritative(projectId)) {
            return unknown;
        }
        try {
            Optional<Model> after = OwlApiModelSnapshot.of(ontologyCache, projectId);
            if (after.isEmpty()) {
                return unknown;
            }
            // Isomorphic models report unchanged=true, which makes recordAround return null
            // without recording.
            if (ExactOrigins.isUnchanged(before.get(), after.get())) {
                return new DeltaCapture.Finish(Optional.empty(), true);
            }
            return new DeltaCapture.Finish(
                ExactOrigins.deltaBetween(before.get(), after.get()), false);
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not work out the exact change of the in-memory ontology: {}",
                e.getMessage());
            return unknown;
        }
    }

    /**
     * Opens a capture on the target graph (the user's draft graph or the
     * project graph), or nothing when no op is eligible. A failure here costs
     * the exact change, never the mutation.
     */
    private Optional<DeltaCapture> begin(String projectId, boolean draft, String userId,
                                         List<OntologyMutationService.MutationOp> eligible) {
        if (eligible.isEmpty()) return Optional.empty();
        try {
            SparqlDatasetService.ProjectGraphTarget target = datasetService.graphTarget(projectId);
            // A draft mutation captures the user's draft graph, but the repository still comes
            // from the project target.
            String graph = draft ? datasetService.getDraftGraphUri(projectId, userId) : target.graphUri();
            // Some ops need the whole graph captured rather than their seeds.
            if (ExactSeeds.needsWholeGraph(eligible)) {
                return DeltaCapture.beginWholeGraph(target.repository(), graph);
            }
            return DeltaCapture.begin(target.repository(), graph,
                ExactSeeds.seeds(eligible), ExactSeeds.incomingSeeds(eligible));
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not read the graph before the change for project {}: {}",
                projectId, e.getMessage());
            return Optional.empty();
        }
    }

    private DeltaCapture.Finish finish(DeltaCapture capture) {
        try {
            return capture.finishDetailed();
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not read the graph after the change: {}", e.getMessage());
            // A failed read after the change yields an unknown result, so the mutation is still
            // recorded without an exact delta.
            return new DeltaCapture.Finish(Optional.empty(), false);
        }
    }

    /**
     * Attaches the exact delta to the change set: the delta rides one entry
     * (the last of the group's entries as listed) and the other entries refer
     * to it by id. A failed write costs only the exact change data.
     */
    private void attach(String projectId, String changeSetId, Set<String> groupIris,
                        ExactDelta delta) {
        try {
            List<HistoryChange> entries = new ArrayList<>();
            for (HistoryChange entry :
                history.findByProjectIdAndChangeSetIdOrderByTimestampDesc(projectId, changeSetId)) {
                // Entries with no entity IRI, or with an IRI outside the eligible ops' group,
                // neither carry nor point at the delta.
                if (entry.getEntityIRI() != null && groupIris.contains(entry.getEntityIRI())) {
                    entries.add(entry);
                }
            }
            if (entries.isEmpty()) return;
            // The lookup orders by timestamp descending, so the last listed entry is the group's
            // earliest one.
            HistoryChange carrier = entries.get(entries.size() - 1);
            // An empty side is stored as null rather than as an empty serialisation.
            carrier.setExactDeleted(delta.deleted().isEmpty()
                ? null : ExactDelta.write(delta.deleted()));
            carrier.setExactInserted(delta.inserted().isEmpty()
                ? null : ExactDelta.write(delta.inserted()));
            // The count excludes the carrier itself. With 3 matching entries the carrier covers 2,
            // and those two get coveredBy set to the carrier's id.
            carrier.setExactCovers(entries.size() - 1);
            for (HistoryChange entry : entries) {
                if (entry != carrier) entry.setCoveredBy(carrier.getId());
            }
            // The carrier and the covered entries are saved in one call. When no entry matched,
            // nothing is written at all.
            history.saveAll(entries);
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not store the exact change data for {}: {}",
                changeSetId, e.getMessage());
        }
    }
}
