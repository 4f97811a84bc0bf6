package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;

import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * Translates a draft delta into the readable "what is changing" report.
 * Pure functions, no Spring: given the delta plus a label lookup, it groups the
 * changes by what KIND of thing each subject is, with 200-name caps.
 * <p>
 * A changed subject can have only some of its statements in the delta (e.g. a
 * label edit) — its entity kind and label are taken from the label lookup then,
 * or bucketed under "other" / the short IRI name when unknown.
 */
final class MergeDraftSummary {

    /** Most names listed per kind and change; the counts go on. */
    static final int MAX_NAMES = 200;

    /** Added subjects whose IRI ends with this are reported as copies. */
    static final String COPY_SUFFIX = "_imported";

    /** Stable display order of the kind groups. */
    static final List<String> KINDS = List.of(
            "class", "objectProperty", "dataProperty", "annotationProperty",
            "individual", "datatype", "other");

    /** A known entity as returned by the label lookup. */
    record Entity(String kind, String label) {}

    /** Finds known entities (kind + label) for the given IRIs. */
    interface Lookup {
        Map<String, Entity> find(Collection<String> iris);
    }

    private MergeDraftSummary() {}

    private static final class Subject {
        String insertedKind;
        String deletedKind;
        String insertedLabel;
        String deletedLabel;
    }

    private static final class Group {
        final Map<String, List<String>> names = new LinkedHashMap<>();
        final Map<String, Integer> counts = new LinkedHashMap<>();

        /**
         * The count always grows, but names stop at MAX_NAMES. For example, 250 added classes give
         * a count of 250 and 200 names.
         */
        void add(String change, String name) {
            counts.merge(change, 1, Integer::sum);
            List<String> list = names.computeIfAbsent(change, key -> new ArrayList<>());
            if (list.size() < MAX_NAMES) {
                list.add(name);
            }
        }
    }

    static Map<String, Object> of(ExactDelta delta, String description, Lookup lookup) {
        Map<String, Subject> subjects = new LinkedHashMap<>();
        // Inserted statements are read first, so subject order follows first appearance in the
        // inserted model, then the deleted one.
        int unnamed = collect(delta.inserted(), subjects, true);
        unnamed += collect(delta.deleted(), subjects, false);

        // Subjects whose key statement (entity or label) is not part of the
        // delta get their kind/label from the lookup (one batched call).
        Map<String, Entity> known = Map.of();
        if (lookup != null) {
            // A subject needs a lookup when it has no kind on either side or no label on either
            // side. At most 1000 IRIs are sent; the rest fall back to "other" and their short
            // name.
            List<String> unresolved = subjects.entrySet().stream()
                    .filter(e -> (e.getValue().insertedKind == null && e.getValue().deletedKind == null)
                            || (e.getValue().insertedLabel == null && e.getValue().deletedLabel == null))
                    .map(Map.Entry::getKey)
                    .limit(1000L)
                    .toList();
            try {
                // An empty list skips the call entirely.
                known = unresolved.isEmpty() ? Map.of() : lookup.find(unresolved);
            } catch (RuntimeException e) {
                known = Map.of(); // a failed lookup is never fatal
            }
        }

        Map<String, Group> groups = new LinkedHashMap<>();
        Map<String, Integer> totals = new LinkedHashMap<>();
        // All four totals are present even when zero.
        for (String change : List.of("added", "changed", "removed", "copies")) {
            totals.put(change, 0);
        }
        for (Map.Entry<String, Subject> entry : subjects.entrySet()) {
            String iri = entry.getKey();
            Subject subject = entry.getValue();
            Entity found = known.get(iri);
            // A kind only among inserted statements means added, only among deleted means removed.
            // A kind on both sides or on neither, such as a plain label edit, means changed.
            String change = subject.insertedKind != null && subject.deletedKind == null
                    ? "added"
                    : subject.deletedKind != null && subject.insertedKind == null
                            ? "removed" : "changed";
            // Only added subjects get the suffix check. A copy is counted under copies instead of
            // added.
            if ("added".equals(change) && iri.endsWith(COPY_SUFFIX)) {
                change = "copies";
            }
            // A type in the delta wins over the lookup, and the inserted type wins over the
            // deleted one.
            String kind = subject.insertedKind != null ? subject.insertedKind
                    : subject.deletedKind != null ? subject.deletedKind
                            : (found != null && found.kind() != null ? found.kind() : "other");
            // A removed subject shows its old label; every other change prefers the new label.
            String label = "removed".equals(change)
                    ? first(subject.deletedLabel, subject.insertedLabel)
                    : first(subject.insertedLabel, subject.deletedLabel);
            if (label == null && found != null) {
                label = found.label();
            }
            groups.computeIfAbsent(kind, key -> new Group())
                    .add(change, label != null ? label : shortName(iri));
            totals.merge(change, 1, Integer::sum);
        }

        List<Map<String, Object>> kinds = new ArrayList<>();
        // Rows follow the KINDS order. A lookup kind outside KINDS is counted in the totals but
        // gets no row.
        for (String kind : KINDS) {
            Group group = groups.get(kind);
            if (group == null) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("kind", kind);
            for (String change : List.of("added", "changed", "removed", "copies")) {
                row.put(change, group.names.getOrDefault(change, List.of()));
                row.put(change + "Count", group.counts.getOrDefault(change, 0));
            }
            kinds.add(row);
        }

        Map<String, Object> summary = new LinkedHashMap<>();
        if (description != null && !description.isBlank()) {
            summary.put("description", description);
        }
        Map<String, Object> allTotals = new LinkedHashMap<>(totals);
        // The statement counts include anonymous-subject statements, which appear in no group.
        allTotals.put("statementsAdded", delta.inserted().size());
        allTotals.put("statementsRemoved", delta.deleted().size());
        allTotals.put("unnamedStatements", unnamed);
        summary.put("totals", allTotals);
        summary.put("kinds", kinds);
        return summary;
    }

    /** Registers the IRI-subject statements; returns how many were anonymous. */
    private static int collect(Model model, Map<String, Subject> subjects, boolean inserted) {
        int unnamed = 0;
        for (Statement st : model) {
            // Blank-node subjects are counted but not listed by name.
            if (!(st.getSubject() instanceof IRI subjectIri)) {
                unnamed++;
                continue;
            }
            Subject subject = subjects.computeIfAbsent(subjectIri.stringValue(), key -> new Subject());
            // Only the first recognised type per side is kept. rdf:type values that kindOf does
            // not know are ignored.
            if (RDF.TYPE.equals(st.getPredicate()) && st.getObject() instanceof IRI type) {
                String kind = kindOf(type);
                if (kind != null) {
                    if (inserted) {
                        subject.insertedKind = subject.insertedKind != null ? subject.insertedKind : kind;
                    } else {
                        subject.deletedKind = subject.deletedKind != null ? subject.deletedKind : kind;
                    }
                }
            } else if (RDFS.LABEL.equals(st.getPredicate()) && st.getObject() instanceof Literal literal) {
                if (inserted) {
                    subject.insertedLabel =
                            subject.insertedLabel != null ? subject.insertedLabel : literal.getLabel();
                } else {
                    subject.deletedLabel =
                            subject.deletedLabel != null ? subject.deletedLabel : literal.getLabel();
                }
            }
        }
        return unnamed;
    }

    static String kindOf(IRI type) {
        if (OWL.CLASS.equals(type)) {
            return "class";
        }
        if (OWL.OBJECTPROPERTY.equals(type)) {
            return "objectProperty";
        }
        if (OWL.DATATYPEPROPERTY.equals(type)) {
            return "dataProperty";
        }
        if (OWL.ANNOTATIONPROPERTY.equals(type)) {
            return "annotationProperty";
        }
        if (OWL.NAMEDINDIVIDUAL.equals(type)) {
            return "individual";
        }
        if (RDFS.DATATYPE.equals(type)) {
            return "datatype";
        }
        return null;
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    /** The part of an IRI after its last '#' or '/'. */
    static String shortName(String iri) {
        int idx = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
        return idx >= 0 && idx < iri.length() - 1 ? iri.substring(idx + 1) : iri;
    }
}
