package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLNaryClassAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.parameters.Imports;

import self.research.ontology.owlEditor.service.owlapi.OwlApiQuerySupport;

/**
 * General class axioms (GCIs): {@code SubClassOf} axioms with an anonymous
 * sub-class, and equivalent/disjoint class axioms whose operands are all
 * anonymous. Each is rendered in Manchester syntax, and that rendering is also
 * its label.
 */
final class GeneralClassAxioms {

    /** The GCI kinds. */
    static final String SUB_CLASS_OF = "SubClassOf";
    static final String EQUIVALENT_TO = "EquivalentTo";
    static final String DISJOINT_WITH = "DisjointWith";

    /**
     * One GCI: its {@code type}, the two halves and the {@code value}, the
     * Manchester axiom string that doubles as its label.
     */
    record Entry(OWLAxiom axiom, String type, String subClass, String superClass, String value) {}

    private GeneralClassAxioms() {}

    /**
     * The order is SubClassOf entries first, then equivalences, then disjointness, each in the
     * ontology's own iteration order.
     */
    static List<Entry> list(OWLOntology ontology) {
        List<Entry> entries = new ArrayList<>();
        // Imports.INCLUDED means GCIs from imported ontologies are listed too, and can therefore
        // be found by find.
        for (OWLSubClassOfAxiom ax : ontology.getAxioms(AxiomType.SUBCLASS_OF, Imports.INCLUDED)) {
            if (!ax.getSubClass().isAnonymous()) continue; // named sub-class = ordinary subsumption.
            String sub = OwlApiQuerySupport.classExpressionToManchester(ontology, ax.getSubClass());
            String sup = OwlApiQuerySupport.classExpressionToManchester(ontology, ax.getSuperClass());
            // The value has the form "<sub> SubClassOf <sup>", and find must match exactly this
            // string.
            entries.add(new Entry(ax, SUB_CLASS_OF, sub, sup, sub + " SubClassOf " + sup));
        }
        // Equivalence or disjointness axioms with any named operand are dropped by nary.
        for (OWLNaryClassAxiom ax : ontology.getAxioms(AxiomType.EQUIVALENT_CLASSES, Imports.INCLUDED)) {
            nary(ontology, ax, EQUIVALENT_TO).ifPresent(entries::add);
        }
        for (OWLNaryClassAxiom ax : ontology.getAxioms(AxiomType.DISJOINT_CLASSES, Imports.INCLUDED)) {
            nary(ontology, ax, DISJOINT_WITH).ifPresent(entries::add);
        }
        return entries;
    }

    /** An n-ary class axiom as a GCI, when it has at least two operands and
     *  all of them are anonymous. The first rendered operand is the sub-class
     *  half and the rest, comma-joined, the super-class half. */
    private static Optional<Entry> nary(OWLOntology ontology, OWLNaryClassAxiom ax, String type) {
        List<OWLClassExpression> operands = ax.getClassExpressionsAsList();
        // An axiom with fewer than two operands, or with a named class among them, is not treated
        // as a GCI.
        if (operands.size() < 2 || operands.stream().anyMatch(ce -> !ce.isAnonymous())) {
            return Optional.empty();
        }
        // Sorted so the value does not depend on the stored operand order.
        List<String> rendered = operands.stream()
            .map(ce -> OwlApiQuerySupport.classExpressionToManchester(ontology, ce))
            .sorted()
            .collect(Collectors.toList());
        // For example, three sorted renderings X, Y, Z give the value "X EquivalentTo Y
        // EquivalentTo Z", with subClass "X" and superClass "Y, Z".
        String value = String.join(" " + type + " ", rendered);
        return Optional.of(new Entry(ax, type, rendered.get(0),
            String.join(", ", rendered.subList(1, rendered.size())), value));
    }

    /** The GCI whose {@code value} equals {@code value} (trimmed). Empty when unknown. */
    static Optional<Entry> find(OWLOntology ontology, String value) {
        if (value == null) return Optional.empty();
        // Only the caller's value is trimmed. The match is exact and case-sensitive, and the whole
        // list is rebuilt on every call.
        String wanted = value.trim();
        // When two axioms render to the same value, the first in list order is returned.
        return list(ontology).stream().filter(entry -> entry.value().equals(wanted)).findFirst();
    }

    /** Projection as maps: {@code [{type, subClass, superClass, value}]}. */
    static List<Map<String, Object>> describe(OWLOntology ontology) {
        List<Map<String, Object>> described = new ArrayList<>();
        for (Entry entry : list(ontology)) {
            Map<String, Object> gci = new LinkedHashMap<>();
            gci.put("type", entry.type());
            gci.put("subClass", entry.subClass());
            gci.put("superClass", entry.superClass());
            gci.put("value", entry.value());
            described.add(gci);
        }
        return described;
    }
}
