package self.research.ontology.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointUnionAxiom;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLInverseFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

/**
 * Utility class containing stateless rendering helpers for axioms
 * and justifications.
 */
public final class JustificationRendering {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private JustificationRendering() {}

    /** Axiom types that are considered conflict/disjointness axioms. */
    private static final Set<AxiomType<?>> CONFLICT_AXIOM_TYPES = Set.of(
            AxiomType.DISJOINT_CLASSES,
            AxiomType.DISJOINT_UNION,
            AxiomType.DISJOINT_OBJECT_PROPERTIES,
            AxiomType.DISJOINT_DATA_PROPERTIES,
            AxiomType.IRREFLEXIVE_OBJECT_PROPERTY,
            AxiomType.ASYMMETRIC_OBJECT_PROPERTY
    );

    /**
     * Returns {@code true} if the axiom is a conflict/disjointness axiom.
     */
    public static boolean isConflictAxiom(OWLAxiom axiom) {
        // Besides the listed types, any axiom that nests an ObjectComplementOf anywhere, e.g. A
        // SubClassOf not B, counts as a conflict axiom.
        if (CONFLICT_AXIOM_TYPES.contains(axiom.getAxiomType())) return true;
        // Complement class expressions indicate negation-based conflict
        for (OWLClassExpression ce : axiom.getNestedClassExpressions()) {
            if (ce instanceof OWLObjectComplementOf) return true;
        }
        return false;
    }

    /**
     * Returns a human-readable entity kind string.
     */
    public static String entityKind(OWLEntity entity) {
        // Checked in a fixed order; anything not matched reports "entity".
        if (entity.isOWLClass()) return "class";
        if (entity.isOWLNamedIndividual()) return "individual";
        if (entity.isOWLObjectProperty()) return "objectProperty";
        if (entity.isOWLDataProperty()) return "dataProperty";
        if (entity.isOWLAnnotationProperty()) return "annotationProperty";
        if (entity.isOWLDatatype()) return "datatype";
        return "entity";
    }

    /**
     * Extracts the entities referenced by an axiom, excluding the top and
     * bottom entities (such as owl:Thing and owl:Nothing) but including
     * individuals.
     *
     * @param axiom         the OWL axiom to extract entities from
     * @param ontology      the ontology containing the axiom
     * @param labelResolver function to resolve an entity to its human-readable label
     * @return list of entity descriptor maps with keys "iri", "label" and "kind"
     */
    public static List<Map<String, Object>> extractEntities(OWLAxiom axiom,
                                                             OWLOntology ontology,
                                                             java.util.function.BiFunction<OWLEntity, OWLOntology, String> labelResolver) {
        List<Map<String, Object>> entities = new ArrayList<>();
        for (OWLEntity entity : axiom.getSignature()) {
            // Top and bottom entities, such as owl:Thing, owl:Nothing and the top and bottom
            // properties, are skipped. The signature is a set, so each entity gives one entry, and
            // the resolver's result is stored as is, null included.
            if (!entity.isTopEntity() && !entity.isBottomEntity()) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("iri", entity.getIRI().toString());
                entry.put("label", labelResolver.apply(entity, ontology));
                entry.put("kind", entityKind(entity));
                entities.add(entry);
            }
        }
        return entities;
    }

    /**
     * Describes the entailment that an axiom represents, including a
     * machine-readable entailment type for client-side rendering.
     *
     * @param axiom the OWL axiom
     * @return descriptor map or {@code null} if the axiom shape is not recognised
     */
    public static Map<String, Object> describeEntailment(OWLAxiom axiom) {
        if (axiom instanceof OWLSubClassOfAxiom sc) {
            // Both sides must be named classes, because asOWLClass below throws on a complex class
            // expression.
            if (sc.getSubClass().isAnonymous() || sc.getSuperClass().isAnonymous()) return null;
            Map<String, Object> m = new HashMap<>();
            // A named superclass of owl:Nothing means the subclass is unsatisfiable, and that case
            // carries no targetIri. For example, A SubClassOf owl:Nothing gives {entailmentType:
            // UNSATISFIABLE_CLASS, subjectIri: A}.
            boolean unsatisfiable = sc.getSuperClass().asOWLClass().isOWLNothing();
            m.put("entailmentType", unsatisfiable
                    ? "UNSATISFIABLE_CLASS" : "SUBCLASS_OF");
            m.put("subjectIri", sc.getSubClass().asOWLClass().getIRI().toString());
            if (!unsatisfiable) {
                m.put("targetIri", sc.getSuperClass().asOWLClass().getIRI().toString());
            }
            return m;
        }
        if (axiom instanceof OWLClassAssertionAxiom ca) {
            // As above, an anonymous individual or a complex class expression yields null instead
            // of a partial descriptor.
            if (ca.getIndividual().isAnonymous() || ca.getClassExpression().isAnonymous()) return null;
            Map<String, Object> m = new HashMap<>();
            m.put("entailmentType", "CLASS_ASSERTION");
            m.put("subjectIri", ca.getIndividual().asOWLNamedIndividual().getIRI().toString());
            m.put("targetIri", ca.getClassExpression().asOWLClass().getIRI().toString());
            return m;
        }
        if (axiom instanceof OWLObjectPropertyAssertionAxiom opa) {
            // An inverse property expression counts as anonymous, so getNamedProperty below only
            // ever sees a named property.
            if (opa.getSubject().isAnonymous() || opa.getObject().isAnonymous()
                    || opa.getProperty().isAnonymous()) return null;
            Map<String, Object> m = new HashMap<>();
            m.put("entailmentType", "OBJECT_PROPERTY_ASSERTION");
            m.put("subjectIri", opa.getSubject().asOWLNamedIndividual().getIRI().toString());
            m.put("targetIri", opa.getObject().asOWLNamedIndividual().getIRI().toString());
            m.put("propertyIri", opa.getProperty().getNamedProperty().getIRI().toString());
            return m;
        }
        if (axiom instanceof OWLDataPropertyAssertionAxiom dpa) {
            if (dpa.getSubject().isAnonymous() || dpa.getProperty().isAnonymous()) return null;
            Map<String, Object> m = new HashMap<>();
            m.put("entailmentType", "DATA_PROPERTY_ASSERTION");
            m.put("subjectIri", dpa.getSubject().asOWLNamedIndividual().getIRI().toString());
            m.put("propertyIri", dpa.getProperty().asOWLDataProperty().getIRI().toString());
            // Only the lexical form is kept; the literal's datatype and language tag are dropped.
            m.put("literalValue", dpa.getObject().getLiteral());
            return m;
        }
        // Any other axiom type has no descriptor, so callers must handle null.
        return null;
    }

    /**
     * Returns a copy of the ontology with all SWRL rules stripped out.
     * If the copy cannot be created the original instance is returned.
     *
     * @param ontology the ontology to strip
     * @return ontology without SWRL rule axioms
     */
    public static OWLOntology stripSwrlRules(OWLOntology ontology) {
        // Only SWRL_RULE axioms are filtered; all other axioms are copied unchanged.
        Set<OWLAxiom> nonSwrl = ontology.getAxioms().stream()
                .filter(ax -> ax.getAxiomType() != AxiomType.SWRL_RULE)
                .collect(java.util.stream.Collectors.toSet());
        try {
            // The copy is built in a manager of its own and is not registered with the caller's
            // manager. If creation fails, the original is returned with its rules still in it, so
            // the result may still hold SWRL rules.
            OWLOntologyManager mgr = org.semanticweb.owlapi.apibinding
                    .OWLManager.createOWLOntologyManager();
            return mgr.createOntology(nonSwrl);
        } catch (org.semanticweb.owlapi.model.OWLOntologyCreationException e) {
            return ontology;
        }
    }

    /**
     * Renders a single axiom as a human-readable label string.
     *
     * <p>For named-entity axioms an FSS-style human-readable form is used
     * (e.g.&nbsp;{@code urn:b01 Type BypassPoint}).  For all other axiom
     * shapes the standard OWL toString is returned with entity IRI tokens
     * replaced by their resolved human-readable labels.
     *
     * @param axiom         the OWL axiom to render
     * @param ontology      the ontology containing the axiom
     * @param labelResolver function to resolve an entity to its label
     * @return human-readable label
     */
    public static String renderAxiom(OWLAxiom axiom,
                                     OWLOntology ontology,
                                     java.util.function.BiFunction<OWLEntity, OWLOntology, String> labelResolver) {
        // Each branch below returns only for its fully named shape. An assertion or subclass axiom
        // with an anonymous side falls through to the generic toString rendering at the end.
        if (axiom instanceof OWLClassAssertionAxiom ca) {
            if (!ca.getIndividual().isAnonymous() && !ca.getClassExpression().isAnonymous()) {
                String indLabel = labelResolver.apply(ca.getIndividual().asOWLNamedIndividual(), ontology);
                String clsLabel = labelResolver.apply(ca.getClassExpression().asOWLClass(), ontology);
                return indLabel + " Type " + clsLabel;
            }
        }
        if (axiom instanceof OWLSubClassOfAxiom sc) {
            if (!sc.getSubClass().isAnonymous() && !sc.getSuperClass().isAnonymous()) {
                String subLabel = labelResolver.apply(sc.getSubClass().asOWLClass(), ontology);
                String supLabel = labelResolver.apply(sc.getSuperClass().asOWLClass(), ontology);
                return subLabel + " SubClassOf " + supLabel;
            }
        }
        if (axiom instanceof OWLDisjointClassesAxiom dc) {
            // getClassesInSignature also collects named classes nested inside complex operands,
            // and anonymous operands never appear on their own. The list can therefore differ from
            // the axiom's operand list, and its order follows set iteration.
            String labels = dc.getClassesInSignature().stream()
                    .map(c -> labelResolver.apply(c, ontology))
                    .collect(Collectors.joining(", "));
            return "DisjointClasses: " + labels;
        }
        if (axiom instanceof OWLDisjointUnionAxiom du) {
            // Complex operands are dropped from the listing, so "A DisjointUnionOf B" can stand
            // for a union that also has anonymous parts.
            String labels = du.getClassExpressions().stream()
                    .filter(ce -> !ce.isAnonymous())
                    .map(ce -> labelResolver.apply(ce.asOWLClass(), ontology))
                    .collect(Collectors.joining(", "));
            return labelResolver.apply(du.getOWLClass(), ontology)
                    + " DisjointUnionOf " + labels;
        }
        if (axiom instanceof OWLEquivalentClassesAxiom ec) {
            // Anonymous operands are left out; with only one named class the result reads
            // "EquivalentClasses: A".
            String labels = ec.getClassExpressions().stream()
                    .filter(ce -> !ce.isAnonymous())
                    .map(ce -> labelResolver.apply(ce.asOWLClass(), ontology))
                    .collect(Collectors.joining(" ≡ "));
            return "EquivalentClasses: " + labels;
        }
        if (axiom instanceof OWLObjectPropertyAssertionAxiom opa) {
            if (!opa.getSubject().isAnonymous() && !opa.getObject().isAnonymous()) {
                String subLabel = labelResolver.apply(opa.getSubject().asOWLNamedIndividual(), ontology);
                String propLabel = labelResolver.apply(opa.getProperty().getNamedProperty(), ontology);
                String objLabel = labelResolver.apply(opa.getObject().asOWLNamedIndividual(), ontology);
                return subLabel + " " + propLabel + " " + objLabel;
            }
        }
        if (axiom instanceof OWLDifferentIndividualsAxiom da) {
            // Only named individuals are in the signature, so anonymous individuals in the axiom
            // are not listed; order follows set iteration.
            String labels = da.getIndividualsInSignature().stream()
                    .map(i -> labelResolver.apply(i, ontology))
                    .collect(Collectors.joining(", "));
            return "DifferentIndividuals: " + labels;
        }
        if (axiom instanceof OWLSameIndividualAxiom sa) {
            // As above, anonymous individuals are not listed and the order follows set iteration.
            String labels = sa.getIndividualsInSignature().stream()
                    .map(i -> labelResolver.apply(i, ontology))
                    .collect(Collectors.joining(" = "));
            return "SameIndividual: " + labels;
        }
        if (axiom instanceof OWLFunctionalObjectPropertyAxiom fa) {
            return "FunctionalObjectProperty: "
                    + labelResolver.apply(fa.getProperty().getNamedProperty(), ontology);
        }
        if (axiom instanceof OWLInverseFunctionalObjectPropertyAxiom ifa) {
            return "InverseFunctionalObjectProperty: "
                    + labelResolver.apply(ifa.getProperty().getNamedProperty(), ontology);
        }
        // Fall back to the OWL toString, replacing any recognised entity IRI tokens
        // with their human-readable labels from the label resolver.
        String raw = axiom.toString();
        for (OWLEntity entity : axiom.getSignature()) {
            String label = labelResolver.apply(entity, ontology);
            String iriStr = entity.getIRI().toString();
            if (label != null && !label.isBlank() && !label.equals(iriStr)) {
                // OWLAPI's default toString writes full IRIs in angle brackets, so only bracketed
                // occurrences are replaced. An entity whose label is null, blank or equal to its
                // IRI keeps the bracketed form.
                raw = raw.replace("<" + iriStr + ">", label);
            }
        }
        return raw;
    }
}
