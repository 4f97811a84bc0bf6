package self.research.ontology.owlEditor.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.service.delta.DeltaSparql;
import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * Applies an exact delta (e.g. the folded changes of a reverted pull request) to a user's draft
 * graph as one draft edit: one history change carrying the delta, remembered as one draft change.
 */
@Service
public class DraftMergeApplier {

    /** Operation type of the draft change. */
    static final String OPERATION = "mergeIntoDraft";

    private final OntologyMutationService mutationService;
    private final DraftTrackingService draftTracking;

    public DraftMergeApplier(OntologyMutationService mutationService, DraftTrackingService draftTracking) {
        this.mutationService = mutationService;
        this.draftTracking = draftTracking;
    }

    /**
     * Removes {@code delta}'s deleted statements from {@code userId}'s draft graph and adds its
     * inserted ones, the draft change labelled {@code description}.
     *
     * @throws DraftNotReadyException when the user's draft copy is still being made or failed
     */
    public void apply(String projectId, String userId, String username, ExactDelta delta, String description) {
        // Undoing the swapped delta is applying this one.
        String update = DeltaSparql.reverse(new ExactDelta(delta.inserted(), delta.deleted()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("label", description);
        data.put("added", delta.inserted().size());
        data.put("removed", delta.deleted().size());
        DraftRecords.run(draftTracking, true, projectId, userId, username, OPERATION, data,
                () -> mutationService.applyRawUpdateWithHistory(projectId, update, true, userId, username));
    }
}
