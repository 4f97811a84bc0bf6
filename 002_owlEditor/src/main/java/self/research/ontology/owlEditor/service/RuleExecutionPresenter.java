package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;
import org.semanticweb.owlapi.model.parameters.Imports;

/**
 * Turns the raw axioms a rule produced into the readable view the UI shows.
 * Pure: apart from reading assertions in {@link #assertionsOf}, it never
 * touches an ontology.
 */
public final class RuleExecutionPresenter {

    /** Ceiling on a single rule's derived set. */
    public static final int MAX_INFERRED = 1000;

    /** Default size of the first page. */
    public static final int FIRST_PAGE = 50;

    private RuleExecutionPresenter() {
    }

    /**
     * A bounded, readable page of a {@link Full} classification.
     */
    public record Presented(
            List<OWLAxiom> ordered,
            Set<OWLAxiom> conclusions,
            int conclusionCount,
            int structureCount,
            int omittedTrivial,
            boolean truncated) {
    }

    /**
     * The complete classification; pages are sliced from this.
     */
    public record Full(List<OWLAxiom> conclusions, List<OWLAxiom> structure, int omittedTrivial) {
    }

    /** Assertions of an ontology - the baseline a conclusion is diffed against. */
    public static Set<OWLAxiom> assertionsOf(OWLOntology ontology) {
        Set<OWLAxiom> out = new HashSet<>();
        for (OWLAxiom a : ontology.getABoxAxioms(Imports.INCLUDED)) {
            // Annotations are stripped so an asserted axiom and a derived one compare equal
            // whatever annotations either carries; partition strips the derived side the same way.
            out.add(a.getAxiomWithoutAnnotations());
        }
        return out;
    }

    /**
     * Classifies and orders a raw derived set. No UI limits are applied - that
     * is {@link #firstPage} / {@link #limited}, slicing over this record.
     */
    public static Full partition(Iterable<OWLAxiom> derived, Set<OWLAxiom> asserted) {
        List<OWLAxiom> conclusions = new ArrayList<>();
        List<OWLAxiom> structure = new ArrayList<>();
        int trivial = 0;
        for (OWLAxiom ax : derived) {
            // Always derived near-noise; never shown.
            if (isTrivialSame(ax) || isThingAssertion(ax)) {
                // Trivial axioms are counted, not just dropped, so the total can be reported as
                // omittedTrivial. This check runs before the assertion check, so Thing(x) is
                // counted here even when it is already asserted.
                trivial++;
                continue;
            }
            if (isAssertion(ax)) {
                // Only a *new* assertion is a conclusion; one already asserted
                // is dropped.
                if (!asserted.contains(ax.getAxiomWithoutAnnotations())) {
                    conclusions.add(ax);
                }
            } else {
                // Anything isAssertion rejects lands here. That includes assertions on placeholder
                // nodes and class assertions on anonymous individuals or class expressions. None
                // of these is diffed against the asserted set.
                structure.add(ax);
            }
        }
        // Sorting by type name and then by text gives the same page for the same derived set,
        // whatever order the reasoner yields. List.sort is stable, so full ties keep their input
        // order.
        Comparator<OWLAxiom> order = Comparator.<OWLAxiom, String>comparing(a -> a.getAxiomType().getName())
                .thenComparing(OWLAxiom::toString);
        conclusions.sort(order);
        structure.sort(order);
        return new Full(conclusions, structure, trivial);
    }

    public static Presented present(Iterable<OWLAxiom> derived, Set<OWLAxiom> asserted, int limit) {
        return limited(partition(derived, asserted), limit);
    }

    /**
     * The classification narrowed to a {@code size}-entry first page:
     * conclusions first, structure fills the remaining room.
     */
    public static Presented firstPage(Full full, int size) {
        // A size of zero or less still gives a one-entry page.
        int target = Math.max(size, 1);
        List<OWLAxiom> conclusions = full.conclusions();
        List<OWLAxiom> structure = full.structure();

        // Only a slice is copied. An unsliced list is passed on as the very list held by full.
        List<OWLAxiom> shownConclusions = conclusions.size() > target
                ? new ArrayList<>(conclusions.subList(0, target))
                : conclusions;
        // With target 50 and 30 conclusions, room is 20 for structure. With 60 conclusions, 50 are
        // shown and room is 0.
        int room = Math.max(target - shownConclusions.size(), 0);
        List<OWLAxiom> shownStructure = structure.size() > room
                ? new ArrayList<>(structure.subList(0, room))
                : structure;

        boolean truncated = shownConclusions.size() < conclusions.size()
                || shownStructure.size() < structure.size();
        List<OWLAxiom> ordered = new ArrayList<>(shownConclusions);
        ordered.addAll(shownStructure);
        // This set holds only the conclusions shown on this page, whereas limited puts every
        // conclusion in it.
        return new Presented(ordered, new HashSet<>(shownConclusions),
                conclusions.size(), structure.size(), full.omittedTrivial(), truncated);
    }

    /** The classification narrowed to the UI limits. */
    public static Presented limited(Full full, int limit) {
        List<OWLAxiom> conclusions = full.conclusions();
        List<OWLAxiom> structure = full.structure();
        int trivial = full.omittedTrivial();

        // Conclusions get a generous ceiling of their own, so structure can
        // never crowd them out.
        int conclusionCap = Math.max(limit, 1) * 10;
        List<OWLAxiom> shownConclusions = conclusions.size() > conclusionCap
                ? new ArrayList<>(conclusions.subList(0, conclusionCap))
                : conclusions;

        // Structure only ever fills whatever room is left.
        int room = Math.max(limit - shownConclusions.size(), 0);
        List<OWLAxiom> shownStructure = structure.size() > room
                ? new ArrayList<>(structure.subList(0, room))
                : structure;

        boolean truncated = shownConclusions.size() < conclusions.size()
                || shownStructure.size() < structure.size();
        List<OWLAxiom> ordered = new ArrayList<>(shownConclusions);
        ordered.addAll(shownStructure);
        // This set holds all conclusions, including any past the cap.
        return new Presented(ordered, new HashSet<>(conclusions),
                conclusions.size(), structure.size(), trivial, truncated);
    }

    /**
     * Only these three shapes can be conclusions. A class assertion also needs a named individual
     * and a named class. Placeholders are matched on the text of an individual, not on whether it
     * is named.
     */
    private static boolean isAssertion(OWLAxiom ax) {
        if (ax instanceof OWLClassAssertionAxiom c) {
            return c.getIndividual().isNamed() && !c.getClassExpression().isAnonymous()
                    // Blank-node placeholders are never shown as real conclusions
                    && !placeholder(c.getIndividual().toString());
        }
        if (ax instanceof OWLObjectPropertyAssertionAxiom o) {
            return !placeholder(o.getSubject().toString())
                    && !placeholder(o.getObject().toString());
        }
        if (ax instanceof OWLDataPropertyAssertionAxiom d) {
            return !placeholder(d.getSubject().toString());
        }
        return false;
    }

    /** Blank-node placeholder IRIs. */
    private static boolean placeholder(String iri) {
        // This is a substring test on toString output, so the marker is found whether or not the
        // IRI is printed in angle brackets.
        return iri.contains("urn:ontocode:blank:");
    }

    /** Named-class assertions only - {@code Thing(x)} describes nothing. */
    private static boolean isThingAssertion(OWLAxiom ax) {
        return ax instanceof OWLClassAssertionAxiom c
                && !c.getClassExpression().isAnonymous()
                && c.getClassExpression().isOWLThing();
    }

    /** A {@code SameIndividual} over fewer than two distinct operands derives nothing. */
    private static boolean isTrivialSame(OWLAxiom ax) {
        // Operands are deduplicated first, so SameIndividual(a, a) counts as trivial.
        return ax instanceof OWLSameIndividualAxiom s && new HashSet<>(s.getIndividuals()).size() < 2;
    }

    /**
     * The wire representation of one axiom. Every IRI field is always present -
     * {@code null} when the axiom is not of that shape. {@code readable} shortens
     * the OWL namespace to {@code owl:} and strips the OBO namespace; display,
     * not an identifier.
     */
    public static java.util.Map<String, Object> toJson(OWLAxiom ax, String category) {
        String subjectIri = null;
        String predicateIri = null;
        String objectIri = null;
        String objectLiteral = null;
        String literalDatatypeIri = null;
        String literalLangTag = null;
        if (ax instanceof OWLClassAssertionAxiom ca) {
            // Fields stay null unless every part is named. Only a named-class assertion gets
            // rdf:type as its predicate.
            if (ca.getIndividual().isNamed() && !ca.getClassExpression().isAnonymous()) {
                subjectIri = ca.getIndividual().asOWLNamedIndividual().getIRI().toString();
                predicateIri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
                objectIri = ca.getClassExpression().asOWLClass().getIRI().toString();
            }
        } else if (ax instanceof OWLObjectPropertyAssertionAxiom opa) {
            if (opa.getSubject().isNamed() && opa.getObject().isNamed()
                    && !opa.getProperty().isAnonymous()) {
                subjectIri = opa.getSubject().asOWLNamedIndividual().getIRI().toString();
                predicateIri = opa.getProperty().asOWLObjectProperty().getIRI()
                        .toString();
                objectIri = opa.getObject().asOWLNamedIndividual().getIRI().toString();
            }
        } else if (ax instanceof OWLDataPropertyAssertionAxiom dpa
                && dpa.getSubject().isNamed() && !dpa.getProperty().isAnonymous()) {
            subjectIri = dpa.getSubject().asOWLNamedIndividual().getIRI().toString();
            predicateIri = dpa.getProperty().asOWLDataProperty().getIRI().toString();
            OWLLiteral lit = dpa.getObject();
            // For a data assertion the datatype IRI is always filled in. The language tag stays
            // null when the literal has none.
            objectLiteral = lit.getLiteral();
            literalDatatypeIri = lit.getDatatype().getIRI().toString();
            literalLangTag = lit.hasLang() ? lit.getLang() : null;
        }

        // Insertion order fixes the key order of the serialised item. Nulls are put explicitly so
        // every key is always present.
        java.util.Map<String, Object> item = new LinkedHashMap<>();
        item.put("axiomType", ax.getAxiomType().getName());
        item.put("description", ax.toString());
        item.put("readable", ax.toString()
                .replace("http://www.w3.org/2002/07/owl#", "owl:")
                .replace("http://purl.obolibrary.org/obo/", ""));
        item.put("category", category);
        item.put("subjectIri", subjectIri);
        item.put("predicateIri", predicateIri);
        item.put("objectIri", objectIri);
        item.put("objectLiteral", objectLiteral);
        item.put("literalDatatypeIri", literalDatatypeIri);
        item.put("literalLangTag", literalLangTag);
        return item;
    }
}
