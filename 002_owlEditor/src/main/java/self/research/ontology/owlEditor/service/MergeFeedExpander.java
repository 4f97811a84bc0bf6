/*
 * Turns one recorded ontology merge into feed rows, one per subject of its exact delta, each
 * listing that subject's statement-level sub-changes. expand passes non-merges and merges with an
 * unreadable or empty delta through as the single base row. Otherwise collect walks the deleted
 * statements and then the inserted ones into insertion-ordered groups, sharing the taken and
 * hidden counters so both passes stay within the same caps. entry builds each row from a copy of
 * the base map, and a single trailing "more" row counts any statements dropped by the caps; baseId
 * maps the expanded ids back to the merge entry.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.delta.ExactDelta;
import self.research.ontology.owlEditor.service.delta.ExactReversal;

/**
 * Splits one recorded ontology merge into one feed entry per affected subject.
 *
 * <p>Merges without a readable delta remain single entries.
 */
public final class MergeFeedExpander {

    /**
     * These caps are shared by the deleted and inserted passes, and deletions are collected first,
     * so a large removal can use up the budget before any additions are seen.
     */
    static final int MAX_ENTITIES = 150;
    static final int MAX_STATEMENTS = 600;

    private static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    private static final String SKOS_PREF_LABEL = "http://www.w3.org/2004/02/skos/core#prefLabel";

    private MergeFeedExpander() {
    }

    /**
     * The id of the source history entry behind a possibly expanded id — merges
     * expand to {@code "<mergeId>#<n>"}.
     */
    public static String baseId(String changeId) {
        if (changeId == null) {
            return null;
        }
        // Because the test is hash > 0, an id that starts with '#' is returned whole; "m1#3" and
        // "m1#more" both give "m1".
        int hash = changeId.indexOf('#');
        return hash > 0 ? changeId.substring(0, hash) : changeId;
    }

    /**
     * Expands one merge into one entry per subject of its delta. For a
     * non-merge or a merge without a readable delta returns {@code base}.
     * Statements beyond {@link #MAX_ENTITIES} subjects or
     * {@link #MAX_STATEMENTS} statements are only counted in a trailing
     * "more" entry.
     */
    public static List<Map<String, Object>> expand(HistoryChange change, Map<String, Object> base) {
        if (!"ontologyMerge".equals(change.getOperationType())) {
            return List.of(base);
        }
        Optional<ExactDelta> delta = ExactReversal.deltaOf(change);
        if (delta.isEmpty() || delta.get().isEmpty()) {
            return List.of(base); // no readable delta — one entry remains
        }

        Map<String, Group> groups = new LinkedHashMap<>();
        // One-element arrays let both collect calls update the same counters.
        int[] taken = {0};
        int[] hidden = {0};
        collect(groups, delta.get().deleted(), false, taken, hidden);
        collect(groups, delta.get().inserted(), true, taken, hidden);

        List<Map<String, Object>> entries = new ArrayList<>();
        int index = 0;
        for (Group group : groups.values()) {
            entries.add(entry(change, base, group, index++));
        }
        if (hidden[0] > 0) {
            Map<String, Object> more = new HashMap<>(base);
            more.put("id", change.getId() + "#more");
            more.put("entityIRI", null);
            more.put("entityLabel", hidden[0] + " more statements not shown");
            more.put("operationType", "mergeChangeStatements");
            more.put("subChanges", List.of());
            more.put("setOnly", true);
            entries.add(more);
        }
        return entries;
    }

    private static void collect(Map<String, Group> groups, Model model, boolean addition,
                                int[] taken, int[] hidden) {
        for (Statement st : model) {
            String subject = st.getSubject().stringValue();
            Group group = groups.get(subject);
            // A statement is hidden when its subject would become the 151st group, or when 600
            // statements are already taken; a statement of an already known subject is still kept
            // while under the statement cap.
            if ((group == null && groups.size() >= MAX_ENTITIES) || taken[0] >= MAX_STATEMENTS) {
                hidden[0]++;
                continue;
            }
            if (group == null) {
                group = new Group(subject);
                groups.put(subject, group);
            }
            taken[0]++;
            group.parts.add(new Part(st.getPredicate().stringValue(), st.getObject().stringValue(), addition));
        }
    }

    private static Map<String, Object> entry(HistoryChange change, Map<String, Object> base, Group group, int index) {
        // A subject with both kinds of parts counts as changed; for example, a replaced label
        // yields one removed and one added part, giving mergeChangeStatements.
        boolean added = group.parts.stream().anyMatch(part -> part.addition);
        boolean removed = group.parts.stream().anyMatch(part -> !part.addition);
        Map<String, Object> map = new HashMap<>(base);
        // Indexes follow the first-seen subject order, with deleted statements first, so ids run
        // "<mergeId>#0", "#1" and so on.
        map.put("id", change.getId() + "#" + index);
        map.put("entityIRI", group.subject);
        map.put("entityLabel", group.label());
        map.put("operationType", added && removed ? "mergeChangeStatements"
                : added ? "mergeAddStatements" : "mergeRemoveStatements");
        map.put("undoable", true);
        map.put("undoReason", null);
        map.put("setOnly", true);
        List<Map<String, Object>> subs = new ArrayList<>();
        int sub = 0;
        for (Part part : group.parts) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", String.valueOf(sub++));
            row.put("predicate", part.predicate);
            // An addition carries the object as newValue, a removal as oldValue, and every
            // sub-change takes the reverted flag of the whole merge entry.
            row.put(part.addition ? "newValue" : "oldValue", part.value);
            row.put("addition", part.addition);
            row.put("reverted", change.isReverted());
            subs.add(row);
        }
        map.put("subChanges", subs);
        return map;
    }

    static String localName(String iri) {
        int cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
        return cut >= 0 && cut < iri.length() - 1 ? iri.substring(cut + 1) : iri;
    }

    private record Part(String predicate, String value, boolean addition) {
    }

    private static final class Group {

        final String subject;
        final List<Part> parts = new ArrayList<>();

        Group(String subject) {
            this.subject = subject;
        }

        /**
         * The first rdfs:label or skos:prefLabel part wins; removals come first, so an old label
         * is shown over a new one, and a group without a label part falls back to the subject's
         * local name.
         */
        String label() {
            for (Part part : parts) {
                if (RDFS_LABEL.equals(part.predicate) || SKOS_PREF_LABEL.equals(part.predicate)) {
                    return part.value;
                }
            }
            return localName(subject);
        }
    }
}
