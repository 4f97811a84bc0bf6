package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Records a graph change made as a whole (a Code View save, a raw SPARQL update) in the history:
 * one row per changed subject IRI, its triples as sub-changes, all in the origin's change set, so
 * the origin's exact-undo carrier rides the first row and the others refer to it. Blank-node
 * subjects share one row without an entity. In a draft, with a tracking service, the change is
 * also remembered as one draft change.
 */
public class CodeViewHistoryRecorder {

    /** Operation type of the rows. */
    public static final String OPERATION = "codeViewEdit";

    /** Above this many changed subjects, or {@link Limit#MAX_DELTA_TRIPLES} changed triples, the
     *  change is one row without sub-changes. */
    private static final int MAX_ROWS = 50;

    private final OntologyHistoryService historyService;
    private final DraftTrackingService draftTracking;

    /** @param draftTracking null when the change is not to be remembered as a draft change */
    public CodeViewHistoryRecorder(OntologyHistoryService historyService, DraftTrackingService draftTracking) {
        this.historyService = historyService;
        this.draftTracking = draftTracking;
    }

    /**
     * Records the change {@code before → after}.
     *
     * @param recordUnchanged record one row even when the graphs are equal
     * @return true when something was recorded
     */
    public boolean record(String projectId, String userId, String username, Model before, Model after,
                          boolean draft, ChangeOrigin origin, boolean recordUnchanged) {
        Model removed = minus(before, after);
        Model added = minus(after, before);
        if (removed.isEmpty() && added.isEmpty() && !recordUnchanged) {
            return false;
        }
        Map<String, List<HistoryChange.SubChange>> rows = new LinkedHashMap<>();
        removed.forEach(st -> rowOf(rows, st).add(sub(st, false)));
        added.forEach(st -> rowOf(rows, st).add(sub(st, true)));
        String description = "Code View: " + added.size() + " added, " + removed.size() + " removed";
        if (rows.isEmpty() || rows.size() > MAX_ROWS
                || removed.size() + added.size() > Limit.MAX_DELTA_TRIPLES.value()) {
            rows.clear();
            rows.put(null, List.of());
        }
        for (Map.Entry<String, List<HistoryChange.SubChange>> row : rows.entrySet()) {
            historyService.recordEdit(projectId, userId, username, OPERATION, row.getKey(), null, null, null,
                    description, null, row.getValue(), draft, origin);
        }
        if (draftTracking != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("label", "Code View");
            data.put("added", added.size());
            data.put("removed", removed.size());
            draftTracking.recordDescribed(projectId, userId, username, OPERATION, data,
                    List.of(origin.changeSetId()));
        }
        return true;
    }

    private static Model minus(Model from, Model other) {
        Model rest = new LinkedHashModel(from);
        rest.removeAll(other);
        return rest;
    }

    private static List<HistoryChange.SubChange> rowOf(Map<String, List<HistoryChange.SubChange>> rows,
                                                       Statement st) {
        String subject = st.getSubject().isIRI() ? st.getSubject().stringValue() : null;
        return rows.computeIfAbsent(subject, key -> new ArrayList<>());
    }

    private static HistoryChange.SubChange sub(Statement st, boolean addition) {
        String value = st.getObject().stringValue();
        return HistoryChange.SubChange.builder()
                .id(UUID.randomUUID().toString())
                .predicate(st.getPredicate().stringValue())
                .oldValue(addition ? null : value)
                .newValue(addition ? value : null)
                .addition(addition)
                .build();
    }
}
