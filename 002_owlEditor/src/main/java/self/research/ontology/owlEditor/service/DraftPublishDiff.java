package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

import self.research.ontology.owlEditor.model.merge.ConflictResolution;

/**
 * Summary of the differences between a private draft and the public ontology,
 * with the conflicting keys and the payload shipped to the browser.
 */
public record DraftPublishDiff(boolean available, boolean baselineLost, boolean publicChanged,
                               Set<String> conflictKeys, List<Map<String, Object>> conflictRows,
                               Map<String, Object> payload) {

    /** Maximum number of changed-entity rows shipped to the browser (keeps the payload bounded). */
    private static final int MAX_LISTED_CHANGES = 500;

    /** Maximum number of out-of-model axiom rows listed in the payload. */
    private static final int MAX_LISTED_OTHER_AXIOMS = 200;

    /** Maximum number of axiom lines rendered per side of one changed entity. */
    private static final int MAX_AXIOM_LINES = 50;

    /**
     * The empty diff with no changes and no conflicts. Every payload key is present
     * with its neutral value so browser consumers branch on booleans, not key
     * presence.
     */
    static DraftPublishDiff unavailable() {
        // Keys are inserted in the same order as in build(), so both payloads serialize with the
        // same shape.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("available", false);
        payload.put("baselineLost", false);
        payload.put("publicChangedSinceDraft", false);
        payload.put("conflictCount", 0);
        payload.put("changes", List.of());
        payload.put("totalChanges", 0);
        payload.put("header", List.of());
        // An empty delta gives added and removed counts of 0 and no items, which is what build()
        // produces when nothing lies outside the entity model.
        payload.put("otherAxioms", otherAxiomsPayload(new OntologyHeaderMerge.Delta<OWLAxiom>(Set.of(), Set.of())));
        return new DraftPublishDiff(false, false, false, Set.of(), List.of(), payload);
    }

    /**
     * The conflicting keys a resolution submission did NOT answer. A resolution
     * with no chosen action is as much missing as an absent one.
     */
    public Set<String> unresolved(Map<String, ConflictResolution> resolutions) {
        // The result keeps the insertion order of conflictKeys. A null resolutions map leaves
        // every key unresolved.
        return conflictKeys.stream()
                .filter(key -> {
                    ConflictResolution chosen = resolutions != null ? resolutions.get(key) : null;
                    return chosen == null || chosen.getAction() == null;
                })
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** A rule's name falling back to "Rule"; an entity's {@code rdfs:label} falling back to its short name. */
    static String labelOf(IRI iri, OWLOntology... sides) {
        // Rule keys are named from the rule itself, not from annotations. Only the first rule
        // found, on the first side that has one, is used.
        if (SwrlRuleKeys.isKey(iri.toString())) {
            for (OWLOntology side : sides) {
                for (SWRLRule rule : SwrlRuleKeys.rulesFor(side, iri.toString())) {
                    // An unnamed rule yields "Rule" at once; later sides are not searched for a
                    // named one.
                    return SwrlRuleKeys.name(rule).orElse("Rule");
                }
            }
            return "Rule";
        }
        // Sides are searched in the order given, so the first side wins when both carry a label.
        for (OWLOntology side : sides) {
            for (OWLAnnotationAssertionAxiom annotation : side.getAnnotationAssertionAxioms(iri)) {
                // Only literal label values count. IRI or anonymous values are skipped, and so are
                // blank literals.
                if (annotation.getProperty().isLabel() && annotation.getValue().asLiteral().isPresent()) {
                    String literal = annotation.getValue().asLiteral().get().getLiteral();
                    if (!literal.isBlank()) {
                        return literal;
                    }
                }
            }
        }
        // Reached when no side has a usable label.
        return AxiomPlainText.shortName(iri.toString());
    }

    /**
     * The entity kind of an IRI, read from the first side whose signature contains it.
     */
    static String kindOf(IRI iri, OWLOntology... sides) {
        // Rule keys are checked before any signature lookup.
        if (SwrlRuleKeys.isKey(iri.toString())) {
            return "rule";
        }
        // The checks run in this order on each side. An IRI used both as a class and as an
        // individual reports "class".
        for (OWLOntology side : sides) {
            if (side.containsClassInSignature(iri)) {
                return "class";
            }
            if (side.containsObjectPropertyInSignature(iri)) {
                return "objectProperty";
            }
            if (side.containsDataPropertyInSignature(iri)) {
                return "dataProperty";
            }
            if (side.containsAnnotationPropertyInSignature(iri)) {
                return "annotationProperty";
            }
            if (side.containsIndividualInSignature(iri)) {
                return "individual";
            }
            if (side.containsDatatypeInSignature(iri)) {
                return "datatype";
            }
        }
        // Also returned when no side mentions the IRI at all.
        return "other";
    }

    /**
     * The {@code otherAxioms} payload: added then removed axiom lines, each sorted,
     * capped to {@link #MAX_LISTED_OTHER_AXIOMS}, plus the full counts.
     */
    private static Map<String, Object> otherAxiomsPayload(OntologyHeaderMerge.Delta<OWLAxiom> delta) {
        List<Map<String, Object>> items = new ArrayList<>();
        // Added lines come before removed ones. With more than 200 added axioms, the cap drops
        // every removed line.
        for (OWLAxiom axiom : sorted(delta.added())) {
            items.add(Map.of("axiom", AxiomPlainText.describeOther(axiom), "change", "added"));
        }
        for (OWLAxiom axiom : sorted(delta.removed())) {
            items.add(Map.of("axiom", AxiomPlainText.describeOther(axiom), "change", "removed"));
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        // Counts are the full delta sizes, not the capped item count, so the browser can tell how
        // many items were left out.
        payload.put("added", delta.added().size());
        payload.put("removed", delta.removed().size());
        // Copied so the payload holds its own list rather than a view of items.
        payload.put("items", new ArrayList<>(items.subList(0, Math.min(items.size(), MAX_LISTED_OTHER_AXIOMS))));
        return payload;
    }

    private static List<OWLAxiom> sorted(Collection<OWLAxiom> axioms) {
        // Sorting by toString gives the same order on every run, whatever the set's iteration
        // order.
        return axioms.stream().sorted(Comparator.comparing(OWLAxiom::toString)).collect(Collectors.toList());
    }

    /**
     * The distinct lines for axioms present in {@code axioms} but not in {@code other},
     * capped to {@link #MAX_AXIOM_LINES} with a trailing count of the rest.
     */
    private static List<String> axiomLines(Set<OWLAxiom> axioms, Set<OWLAxiom> other, IRI entity) {
        // Rendering happens before distinct, so different axioms that render to the same text
        // collapse into one line. The cap then counts distinct lines.
        List<String> lines = sorted(axioms.stream().filter(axiom -> !other.contains(axiom)).toList()).stream()
                .map(axiom -> AxiomPlainText.describe(axiom, entity))
                .distinct()
                .collect(Collectors.toList());
        if (lines.size() <= MAX_AXIOM_LINES) {
            return lines;
        }
        List<String> shown = new ArrayList<>(lines.subList(0, MAX_AXIOM_LINES));
        // Example: 53 distinct lines give the first 50 plus "+ 3 more".
        shown.add("+ " + (lines.size() - MAX_AXIOM_LINES) + " more");
        return shown;
    }

    /**
     * Collects changed-entity rows, header rows and conflicts, and builds the diff.
     */
    static final class Builder {
        private final List<Map<String, Object>> changes = new ArrayList<>();
        private final List<Map<String, Object>> header = new ArrayList<>();
        private final Set<String> conflictKeys = new LinkedHashSet<>();
        private final List<Map<String, Object>> conflictRows = new ArrayList<>();

        /**
         * @param draftDefs the entity's axioms in the draft
         * @param mainDefs  the entity's axioms in the public ontology
         */
        void entity(IRI iri, String label, String kind, String change,
                    Set<OWLAxiom> draftDefs, Set<OWLAxiom> mainDefs, boolean conflict) {
            // Each side lists only axioms the other side lacks, so an axiom present on both sides
            // appears on neither.
            List<String> yours = axiomLines(draftDefs, mainDefs, iri);
            List<String> theirs = axiomLines(mainDefs, draftDefs, iri);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("entityIri", iri.toString());
            row.put("entityLabel", label);
            row.put("kind", kind);
            row.put("change", change);
            row.put("yourAxioms", yours);
            row.put("publicAxioms", theirs);
            row.put("conflict", conflict);
            changes.add(row);
            // The conflict row reuses the capped lines joined by newlines, including any "+ n
            // more" line.
            if (conflict) {
                conflictKeys.add(iri.toString());
                conflictRows.add(conflictRow(iri.toString(), label,
                        String.join("\n", yours), String.join("\n", theirs)));
            }
        }

        /** A header field row; a conflicting field is also recorded as a conflict. */
        void field(OntologyHeaderMerge.Field field, IRI baselineValue, boolean conflict) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("field", field.field());
            row.put("baselineValue", HeaderChangeRows.text(baselineValue));
            row.put("yourValue", HeaderChangeRows.text(field.source()));
            row.put("publicValue", HeaderChangeRows.text(field.target()));
            row.put("conflict", conflict);
            header.add(row);
            if (conflict) {
                // The header field key doubles as the conflict key, so the same key must appear in
                // a resolution submission.
                String label = HeaderChangeRows.label(field.key());
                conflictKeys.add(field.key());
                conflictRows.add(conflictRow(field.key(), label,
                        label + ": " + HeaderChangeRows.shown(field.source()),
                        label + ": " + HeaderChangeRows.shown(field.target())));
            }
        }

        /**
         * The ontology annotations and imports as set rows, joined one entry per line.
         * A row is added only when the draft differs from the baseline.
         */
        void sets(OntologyHeaderMerge.Header baseline, OntologyHeaderMerge.Header draft,
                  OntologyHeaderMerge.Header main, boolean baselineKnown) {
            // The test compares baseline with draft only. A change made only in the public
            // ontology adds no set row.
            if (!OntologyHeaderMerge.changes(baseline.annotations(), draft.annotations()).isEmpty()) {
                header.add(setRow("ontologyAnnotations",
                        baselineKnown ? HeaderChangeRows.joined(baseline.annotations(), AxiomPlainText::describe) : null,
                        HeaderChangeRows.joined(draft.annotations(), AxiomPlainText::describe),
                        HeaderChangeRows.joined(main.annotations(), AxiomPlainText::describe)));
            }
            if (!OntologyHeaderMerge.changes(baseline.imports(), draft.imports()).isEmpty()) {
                header.add(setRow("imports",
                        baselineKnown ? HeaderChangeRows.joined(baseline.imports(), HeaderChangeRows::importText) : null,
                        HeaderChangeRows.joined(draft.imports(), HeaderChangeRows::importText),
                        HeaderChangeRows.joined(main.imports(), HeaderChangeRows::importText)));
            }
        }

        DraftPublishDiff build(boolean baselineLost, boolean publicChanged,
                               OntologyHeaderMerge.Delta<OWLAxiom> otherAxioms) {
            // Two-tier sort: conflicts first, then alphabetical by name.
            changes.sort(Comparator.comparing((Map<String, Object> row) -> !Boolean.TRUE.equals(row.get("conflict")))
                    .thenComparing(row -> String.valueOf(row.get("entityLabel")).toLowerCase()));
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("available", true);
            payload.put("baselineLost", baselineLost);
            payload.put("publicChangedSinceDraft", publicChanged);
            // conflictKeys is a set, so a key recorded twice counts once.
            payload.put("conflictCount", conflictKeys.size());
            // Conflicting rows sort ahead of all others, so capping at 500 drops non-conflicting
            // rows first. totalChanges still reports the full count.
            payload.put("changes", new ArrayList<>(changes.subList(0, Math.min(changes.size(), MAX_LISTED_CHANGES))));
            payload.put("totalChanges", changes.size());
            payload.put("header", header);
            payload.put("otherAxioms", otherAxiomsPayload(otherAxioms));
            return new DraftPublishDiff(true, baselineLost, publicChanged, conflictKeys, conflictRows, payload);
        }

        /** A non-conflicting set row. */
        private static Map<String, Object> setRow(String field, String baselineValue,
                                                  String yourValue, String publicValue) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("field", field);
            row.put("baselineValue", baselineValue);
            row.put("yourValue", yourValue);
            row.put("publicValue", publicValue);
            // Set rows are never marked conflicting and never add a conflict key.
            row.put("conflict", false);
            return row;
        }

        private static Map<String, Object> conflictRow(String key, String label,
                                                       String yours, String theirs) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("entityIRI", key);
            row.put("entityLabel", label);
            row.put("yourAxioms", yours);
            row.put("mainAxioms", theirs);
            return row;
        }
    }
}
