/*
 * Pulls entailments from a reasoner into an ExtractedFacts accumulator in a fixed order:
 * precompute the supported inference types, write class and property hierarchy triples, group
 * named individuals by sameness, record stated difference pairs, then query types and property
 * values for each group representative. The representative map built during grouping is state
 * shared with the later steps, so grouping must run before statedDifferences, repOfNode and the
 * representative loop. Individuals are sorted by IRI string, so each group's representative is the
 * same on every run. Each instance fills one accumulator and extract returns it, so an instance
 * serves one extraction.
 */
package self.research.ontology.owlEditor.service.infer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.reasoner.InferenceType;
import org.semanticweb.owlapi.reasoner.Node;
import org.semanticweb.owlapi.reasoner.OWLReasoner;

/**
 * Reads the entailed facts from a classified ontology through the reasoner: the class and property
 * hierarchies, equality groups of named individuals, stated differences, and the inferred types and
 * property values of each group representative. Results are collected as RDF4J terms via {@code RdfTerms};
 * long loops check the deadline.
 */
final class OwlFactExtractor {

    private final OWLOntology ontology;

    private final OWLReasoner reasoner;

    private final Deadline deadline;

    /**
     * Groups with more members than this are still counted and keep their representative mapping,
     * but their names are not recorded.
     */
    private final int maxGroup;

    /**
     * Accumulator that every step writes into; extract returns this same object.
     */
    private final ExtractedFacts out = new ExtractedFacts();
    /** Equality-group representative per named individual. */
    private final Map<OWLNamedIndividual, OWLNamedIndividual> repOf = new LinkedHashMap<>();

    OwlFactExtractor(OWLOntology ontology, OWLReasoner reasoner, Deadline deadline, int maxGroup) {
        this.ontology = ontology;
        this.reasoner = reasoner;
        this.deadline = deadline;
        this.maxGroup = maxGroup;
    }

    ExtractedFacts extract() {
        precompute();
        classHierarchy();
        propertyHierarchy();
        // The IRI-string sort fixes the visiting order, and groups relies on it for stable
        // results.
        List<OWLNamedIndividual> individuals = ontology
                .individualsInSignature()
                .sorted(Comparator.comparing(i -> i.getIRI().toString()))
                .collect(Collectors.toList());
        // Must run before statedDifferences and the loop below, because both read repOf.
        groups(individuals);
        List<OWLObjectProperty> objectProperties = ontology
                .objectPropertiesInSignature()
                .filter(p -> !p.isTopEntity() && !p.isBottomEntity())
                .collect(Collectors.toList());
        List<OWLDataProperty> dataProperties = ontology
                .dataPropertiesInSignature()
                .filter(p -> !p.isTopEntity() && !p.isBottomEntity())
                .collect(Collectors.toList());
        statedDifferences();
        for (OWLNamedIndividual i : individuals) {
            // Every listed individual has a repOf entry after groups, so this keeps exactly one
            // member per sameness group.
            if (!i.equals(repOf.get(i))) {
                continue; // only group representatives are queried
            }
            deadline.check();
            individualFacts(i, objectProperties, dataProperties);
        }
        return out;
    }

    /** A representative's inferred types and property values. */
    private void individualFacts(
            OWLNamedIndividual i, List<OWLObjectProperty> objectProperties, List<OWLDataProperty> dataProperties) {
        IRI s = RdfTerms.iri(i);
        // With direct set to false the reasoner returns all inferred types, not only the most
        // specific ones; owl:Thing and owl:Nothing are dropped.
        reasoner.getTypes(i, false).entities().filter(c -> !c.isOWLThing() && !c.isOWLNothing()).forEach(c -> out.facts.add(
                RdfTerms.triple(s, RdfTerms.TYPE, RdfTerms.iri(c))));
        for (OWLObjectProperty p : objectProperties) {
            IRI pi = RdfTerms.iri(p);
            for (Node<OWLNamedIndividual> node :
                    reasoner.getObjectPropertyValues(i, p).getNodes()) {
                // Each value node is reduced to a single representative, so equal individuals
                // produce one object triple instead of one per alias.
                OWLNamedIndividual target = repOfNode(node);
                if (target != null) {
                    out.facts.add(RdfTerms.triple(s, pi, RdfTerms.iri(target)));
                }
            }
        }
        for (OWLDataProperty d : dataProperties) {
            IRI di = RdfTerms.iri(d);
            reasoner.getDataPropertyValues(i, d).forEach(v -> out.facts.add(RdfTerms.triple(s, di, RdfTerms.literal(v))));
        }
    }

    /** Stated {@code DifferentIndividuals} pairs, mapped to their group representatives. */
    private void statedDifferences() {
        // Stops collecting once this many ordered pairs are held, even in the middle of an axiom.
        final int limit = 200_000;
        for (OWLDifferentIndividualsAxiom axiom :
                ontology.axioms(AxiomType.DIFFERENT_INDIVIDUALS).collect(Collectors.toList())) {
            List<OWLNamedIndividual> items = axiom
                    .individuals()
                    .filter(OWLNamedIndividual.class::isInstance)
                    .map(OWLNamedIndividual.class::cast)
                    .collect(Collectors.toList());
            // Both orders are emitted: an axiom naming a, b and c in three separate groups gives
            // six pairs. Pairs whose two sides map to the same representative, including an
            // individual paired with itself, are skipped.
            for (OWLNamedIndividual a : items) {
                for (OWLNamedIndividual b : items) {
                    if (out.differentPairs.size() >= limit) {
                        return;
                    }
                    // Individuals without a repOf entry stand for themselves.
                    OWLNamedIndividual ra = repOf.getOrDefault(a, a);
                    OWLNamedIndividual rb = repOf.getOrDefault(b, b);
                    if (!ra.equals(rb)) {
                        out.differentPairs.add(new IRI[] {RdfTerms.iri(ra), RdfTerms.iri(rb)});
                    }
                }
            }
        }
    }

    /**
     * Uses the node's first entity and maps it to its group representative; if that entity has no
     * entry it is kept as is, and an empty node gives null, which the caller skips.
     */
    private OWLNamedIndividual repOfNode(Node<OWLNamedIndividual> node) {
        return node
                .entities()
                .findFirst()
                .map(e -> repOf.getOrDefault(e, e))
                .orElse(null);
    }

    private void precompute() {
        Set<InferenceType> wanted = EnumSet.of(
                InferenceType.CLASS_HIERARCHY,
                InferenceType.OBJECT_PROPERTY_HIERARCHY,
                InferenceType.DATA_PROPERTY_HIERARCHY,
                InferenceType.CLASS_ASSERTIONS,
                InferenceType.OBJECT_PROPERTY_ASSERTIONS,
                InferenceType.SAME_INDIVIDUAL);
        // Removes the types this reasoner cannot precompute, so only supported inference types are
        // requested.
        wanted.retainAll(reasoner.getPrecomputableInferenceTypes());
        reasoner.precomputeInferences(wanted.toArray(new InferenceType[0]));
    }

    private void classHierarchy() {
        // Unsatisfiable classes are left out as subjects, so no hierarchy triples are written for
        // them.
        Set<OWLClass> unsatisfiable =
                reasoner.getUnsatisfiableClasses().entities().collect(Collectors.toSet());
        List<OWLClass> classes = ontology
                .classesInSignature()
                .filter(c -> !c.isOWLThing() && !c.isOWLNothing() && !unsatisfiable.contains(c))
                .collect(Collectors.toList());
        int n = 0;
        for (OWLClass c : classes) {
            // The deadline is checked once every 256 classes, that is, when n reaches 256, 512 and
            // so on, so the check stays cheap on large signatures.
            if ((++n & 0xFF) == 0) {
                deadline.check();
            }
            IRI ci = RdfTerms.iri(c);
            reasoner.getEquivalentClasses(c).entities().filter(e -> !e.equals(c) && !e.isOWLThing())
                    .forEach(e -> out.structure.add(
                            RdfTerms.triple(ci, RdfTerms.EQUIVALENT_CLASS, RdfTerms.iri(e))));
            // Non-direct superclasses, so every ancestor except owl:Thing gets its own subClassOf
            // triple.
            reasoner.getSuperClasses(c, false).entities().filter(e -> !e.isOWLThing() && !e.equals(c))
                    .forEach(e -> out.structure.add(RdfTerms.triple(ci, RdfTerms.SUB_CLASS, RdfTerms.iri(e))));
        }
    }

    private void propertyHierarchy() {
        ontology.objectPropertiesInSignature().filter(p -> !p.isTopEntity() && !p.isBottomEntity()).forEach(p -> {
            IRI pi = RdfTerms.iri(p);
            // Equivalent and super object properties can include anonymous expressions such as
            // inverses; these are filtered out first, so asOWLObjectProperty is called only on
            // named properties.
            reasoner.getEquivalentObjectProperties(p).entities().filter(e -> !e.isAnonymous() && !e.equals(p))
                    .forEach(e -> out.structure.add(RdfTerms.triple(
                            pi, RdfTerms.EQUIVALENT_PROPERTY, RdfTerms.iri(e.asOWLObjectProperty()))));
            reasoner.getSuperObjectProperties(p, false).entities()
                    .filter(e -> !e.isAnonymous() && !e.isTopEntity() && !e.equals(p))
                    .forEach(e -> out.structure.add(RdfTerms.triple(
                            pi, RdfTerms.SUB_PROPERTY, RdfTerms.iri(e.asOWLObjectProperty()))));
        });
        ontology.dataPropertiesInSignature().filter(p -> !p.isTopEntity() && !p.isBottomEntity()).forEach(p -> {
            IRI pi = RdfTerms.iri(p);
            reasoner.getEquivalentDataProperties(p).entities().filter(e -> !e.equals(p))
                    .forEach(e -> out.structure.add(
                            RdfTerms.triple(pi, RdfTerms.EQUIVALENT_PROPERTY, RdfTerms.iri(e))));
            reasoner.getSuperDataProperties(p, false).entities().filter(e -> !e.isTopEntity() && !e.equals(p))
                    .forEach(e -> out.structure.add(RdfTerms.triple(pi, RdfTerms.SUB_PROPERTY, RdfTerms.iri(e))));
        });
    }

    /**
     * Puts every individual in repOf, singletons included, but only groups of two or more count
     * toward groupCount and largestGroup.
     */
    private void groups(List<OWLNamedIndividual> individuals) {
        Set<OWLNamedIndividual> seen = new HashSet<>();
        for (OWLNamedIndividual i : individuals) {
            // Individuals already placed as members of an earlier group are skipped, so the
            // reasoner is queried once per group.
            if (!seen.add(i)) {
                continue;
            }
            List<OWLNamedIndividual> members = new ArrayList<>(reasoner.getSameIndividuals(i)
                    .entities()
                    .collect(Collectors.toList()));
            // The queried individual is added if the reasoner's result leaves it out, so it always
            // gets a representative.
            if (!members.contains(i)) {
                members.add(i);
            }
            members.sort(Comparator.comparing(e -> e.getIRI().toString()));
            // The representative is the member with the smallest IRI string; for a group {b, c, a}
            // it is a.
            OWLNamedIndividual rep = members.get(0);
            for (OWLNamedIndividual m : members) {
                seen.add(m);
                repOf.put(m, rep);
            }
            if (members.size() < 2) {
                continue;
            }
            out.largestGroup = Math.max(out.largestGroup, members.size());
            out.groupCount += 1;
            // Oversize groups are reported by representative and size, for example "a (5000
            // names)", and their names are not recorded.
            if (members.size() > maxGroup) {
                out.oversizeGroups.add(rep.getIRI() + " (" + members.size() + " names)");
                continue;
            }
            // Every member's IRI maps to the same shared list of the group's names.
            List<IRI> names = members.stream().map(RdfTerms::iri).collect(Collectors.toList());
            for (IRI name : names) {
                out.namesOf.put(name, names);
            }
        }
    }
}
