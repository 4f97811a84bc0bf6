package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.service.delta.DeltaCapture;
import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * Makes citation actions exactly undoable: the graph diff around the service call is the
 * exact-undo carrier, recorded on the change through {@link OntologyHistoryService}.
 *
 * <p>The record is built after the applier returns, under the project write lock.</p>
 */
@Service
@Slf4j
public class CitationHistory {

    private final SparqlDatasetService datasetService;
    private final OntologyHistoryService historyService;
    private final ProjectWriteLockRegistry locks;

    public CitationHistory(
            SparqlDatasetService datasetService,
            OntologyHistoryService historyService,
            ProjectWriteLockRegistry locks) {
        this.datasetService = datasetService;
        this.historyService = historyService;
        this.locks = locks;
    }

    /** Everything the history record needs except the parts only the applier knows. */
    public record Entry(
            String operationType,
            String citationIri,
            String label,
            String oldText,
            String newText,
            String description) {}

    /**
     * The applied path: apply under the project write lock with the graph held for the diff,
     * then record. A change that leaves the graph unchanged records nothing.
     */
    public void around(String projectId, RequestActor actor, Entry e, List<String> seeds, List<String> incoming, Runnable apply) {
        around(projectId, actor, e, seeds, incoming, false, null, apply);
    }

    /**
     * With {@code draft} set, the diff is taken on the user's draft graph and the change is
     * recorded as a draft. Returns the change-set id, or null when nothing changed.
     */
    public String around(
            String projectId,
            RequestActor actor,
            Entry e,
            List<String> seeds,
            List<String> incoming,
            boolean draft,
            String draftUserId,
            Runnable apply) {
        // The before-read, apply, after-read and record all run under the exclusive project lock.
        // This keeps another write from landing between the two reads and leaking into the diff.
        return locks.exclusive(projectId, () -> {
            // Taken before apply so the diff has a before state. A failed read leaves no capture,
            // and the change is then recorded without an exact-undo carrier.
            Optional<DeltaCapture> capture = begin(projectId, seeds, incoming, draft, draftUserId);
            apply.run();
            DeltaCapture.Finish finished = capture
                    .map(this::finish)
                    .orElse(new DeltaCapture.Finish(Optional.empty(), false));
            // Only a capture that saw no difference suppresses the record. Then nothing is written
            // and null is returned.
            if (finished.unchanged()) {
                return null;
            }
            Optional<ExactDelta> delta = finished.delta();
            ChangeOrigin origin = ChangeOrigin.manual();
            // When the after-read failed, the delta is absent and the change is recorded without
            // exact undo.
            if (delta.isPresent()) {
                origin = origin.withExact(new ExactCarrier(delta.get()));
            }
            historyService.recordEdit(
                    projectId,
                    actor.userId(),
                    actor.username(),
                    e.operationType(),
                    e.citationIri(),
                    e.label(),
                    e.oldText(),
                    e.newText(),
                    e.description(),
                    null,
                    null,
                    draft,
                    origin);
            return origin.changeSetId();
        });
    }

    private Optional<DeltaCapture> begin(
            String projectId, List<String> seeds, List<String> incoming, boolean draft, String draftUserId) {
        try {
            SparqlDatasetService.ProjectGraphTarget target = datasetService.graphTarget(projectId);
            // Draft edits are diffed on draftUserId's draft graph, not the shared project graph.
            String graph = draft
                    ? datasetService.getDraftGraphUri(projectId, draftUserId)
                    : target.graphUri();
            return DeltaCapture.begin(target.repository(), graph, seeds, incoming);
        } catch (RuntimeException ex) {
            log.warn("[UNDO] Could not read the graph before the citation change for project {}: {}", projectId, ex.getMessage());
            return Optional.empty();
        }
    }

    private DeltaCapture.Finish finish(DeltaCapture capture) {
        try {
            return capture.finishDetailed();
        } catch (RuntimeException ex) {
            log.warn("[UNDO] Could not read the graph after the citation change: {}", ex.getMessage());
            return new DeltaCapture.Finish(Optional.empty(), false);
        }
    }
}
