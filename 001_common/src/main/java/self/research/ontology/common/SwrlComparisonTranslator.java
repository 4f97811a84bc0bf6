package self.research.ontology.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.SWRLAtom;
import org.semanticweb.owlapi.model.SWRLBuiltInAtom;
import org.semanticweb.owlapi.model.SWRLClassAtom;
import org.semanticweb.owlapi.model.SWRLDArgument;
import org.semanticweb.owlapi.model.SWRLDataPropertyAtom;
import org.semanticweb.owlapi.model.SWRLIArgument;
import org.semanticweb.owlapi.model.SWRLLiteralArgument;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.model.SWRLVariable;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
import org.semanticweb.owlapi.vocab.OWLFacet;

/**
 * Translates comparison-style SWRL rules (built-ins such as
 * {@code swrlb:greaterThan} / {@code swrlb:lessThan}) into the
 * semantically equivalent OWL class axiom — e.g.
 *
 * <pre>
 * PatientTemperature(?p) ∧ hasTemperature(?p, ?t) ∧ swrlb:greaterThan(?t, 35)
 *     → BradycardicPatientCondition(?p)
 * ===>
 * PatientTemperature and (hasTemperature some xsd:decimal[> 35]) ⊑ BradycardicPatientCondition
 * </pre>
 *
 * <p>Only rules whose body consists of class atoms and data-property atoms
 * on the head variable plus at least one comparison built-in over those
 * property values are translated — anything else ({@code swrlb:add},
 * {@code swrlb:concat}, joins, etc.) is rejected, as is any shape carrying
 * a built-in the translator does not know.
 */
public final class SwrlComparisonTranslator {
    private static final String SWRLB = "http://www.w3.org/2003/11/swrlb#";

    private enum Op { GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL, EQUAL, NOT_EQUAL }

    private SwrlComparisonTranslator() {
    }

    /**
     * Tests whether {@code builtIn} is one of the comparison/equality
     * built-ins this translator can encode as a class restriction (the same
     * set {@link #translate} accepts and lowers).
     */
    public static boolean isComparison(IRI builtIn) {
        // This checks only the built-in's IRI. translate additionally requires two arguments, one
        // variable and one literal.
        return operation(builtIn).isPresent();
    }

    /**
     * Integer-family and decimal constants are all lowered to xsd:decimal facets, e.g.
     * swrlb:greaterThan(?t, "35"^^xsd:int) becomes xsd:decimal[> "35"^^xsd:decimal].
     */
    private static final Set<OWL2Datatype> EXACT_NUMBERS = Set.of(
            OWL2Datatype.XSD_INTEGER, OWL2Datatype.XSD_DECIMAL,
            OWL2Datatype.XSD_NON_NEGATIVE_INTEGER, OWL2Datatype.XSD_NON_POSITIVE_INTEGER,
            OWL2Datatype.XSD_POSITIVE_INTEGER, OWL2Datatype.XSD_NEGATIVE_INTEGER,
            OWL2Datatype.XSD_LONG, OWL2Datatype.XSD_INT, OWL2Datatype.XSD_SHORT, OWL2Datatype.XSD_BYTE,
            OWL2Datatype.XSD_UNSIGNED_LONG, OWL2Datatype.XSD_UNSIGNED_INT,
            OWL2Datatype.XSD_UNSIGNED_SHORT, OWL2Datatype.XSD_UNSIGNED_BYTE);

    /**
     * Float and double constants keep their own datatype because in OWL 2 their value spaces are
     * disjoint from xsd:decimal.
     */
    private static final Set<OWL2Datatype> FLOATING_NUMBERS = Set.of(
            OWL2Datatype.XSD_DOUBLE, OWL2Datatype.XSD_FLOAT);

    private static Optional<Op> operation(IRI builtIn) {
        String location = builtIn.toString();
        // Only built-ins in the swrlb namespace count. The local name after it is matched exactly,
        // case included.
        if (!location.startsWith(SWRLB)) {
            return Optional.empty();
        }
        return switch (location.substring(SWRLB.length())) {
            case "greaterThan" -> Optional.of(Op.GREATER);
            case "greaterThanOrEqual" -> Optional.of(Op.GREATER_OR_EQUAL);
            case "lessThan" -> Optional.of(Op.LESS);
            case "lessThanOrEqual" -> Optional.of(Op.LESS_OR_EQUAL);
            case "equal" -> Optional.of(Op.EQUAL);
            case "notEqual" -> Optional.of(Op.NOT_EQUAL);
            default -> Optional.empty();
        };
    }

    /**
     * equal and notEqual are symmetric and stay unchanged.
     */
    private static Op flipped(Op op) {
        return switch (op) {
            case GREATER -> Op.LESS;
            case GREATER_OR_EQUAL -> Op.LESS_OR_EQUAL;
            case LESS -> Op.GREATER;
            case LESS_OR_EQUAL -> Op.GREATER_OR_EQUAL;
            case EQUAL, NOT_EQUAL -> op;
        };
    }

    private static boolean sameVariable(SWRLIArgument argument, SWRLVariable variable) {
        // Variables are identified by IRI; an individual argument never matches.
        return argument instanceof SWRLVariable other && other.getIRI().equals(variable.getIRI());
    }

    private static Optional<OWLDataRange> rangeOf(Comparison comparison, OWLDataFactory dataFactory) {
        OWLLiteral constant = comparison.constant();
        OWLDatatype datatype = constant.getDatatype();
        // Datatypes are matched by IRI; a literal of any other datatype takes the equality-only
        // path below.
        boolean exactNumber = EXACT_NUMBERS.stream().anyMatch(candidate -> candidate.getIRI().equals(datatype.getIRI()));
        boolean floatingNumber = FLOATING_NUMBERS.stream()
                .anyMatch(candidate -> candidate.getIRI().equals(datatype.getIRI()));
        if (exactNumber || floatingNumber) {
            /* Exact numeric constants are compared as xsd:decimal; floating
             * constants keep their own datatype. */
            OWLDatatype rangeDatatype = exactNumber ? dataFactory.getOWLDatatype(OWL2Datatype.XSD_DECIMAL.getIRI())
                    : datatype;
            // The lexical form is reused under the range datatype; an integer lexical form is also
            // a valid decimal one.
            OWLLiteral typed = dataFactory.getOWLLiteral(constant.getLiteral(), rangeDatatype);
            return Optional.of(switch (comparison.op()) {
                case GREATER -> dataFactory.getOWLDatatypeRestriction(rangeDatatype,
                        dataFactory.getOWLFacetRestriction(OWLFacet.MIN_EXCLUSIVE, typed));
                case GREATER_OR_EQUAL -> dataFactory.getOWLDatatypeRestriction(rangeDatatype,
                        dataFactory.getOWLFacetRestriction(OWLFacet.MIN_INCLUSIVE, typed));
                case LESS -> dataFactory.getOWLDatatypeRestriction(rangeDatatype,
                        dataFactory.getOWLFacetRestriction(OWLFacet.MAX_EXCLUSIVE, typed));
                case LESS_OR_EQUAL -> dataFactory.getOWLDatatypeRestriction(rangeDatatype,
                        dataFactory.getOWLFacetRestriction(OWLFacet.MAX_INCLUSIVE, typed));
                case EQUAL -> dataFactory.getOWLDataOneOf(typed);
                case NOT_EQUAL -> dataFactory.getOWLDataComplementOf(dataFactory.getOWLDataOneOf(typed));
            });
        }
        // Non-numeric constants such as strings or booleans support only equality. It is expressed
        // as a one-value enumeration or its complement, keeping the literal's own datatype.
        return switch (comparison.op()) {
            case EQUAL -> Optional.of(dataFactory.getOWLDataOneOf(constant));
            case NOT_EQUAL -> Optional.of(dataFactory.getOWLDataComplementOf(
                    dataFactory.getOWLDataOneOf(constant)));
            default -> Optional.empty(); // relational order on non-numeric literals: untranslatable
        };
    }

    /** A translatable value comparison, normalised so the value is on the left. */
    private record Comparison(Op op, OWLLiteral constant) {
    }

    /**
     * Attempts to encode {@code rule} as a class axiom. Recognised shape
     * (all {@code swrlb:} comparison built-ins over the same value are
     * conjoined into a single data range):
     * <pre>class atoms + <property>(?x, ?value) + swrlb:<op>(?value, <literal>)*
     * → Head(?x)</pre>
     *
     * <p>Returns empty when the rule has any other shape or a
     * comparison the constant cannot express.
     */
    public static Optional<OWLAxiom> translate(SWRLRule rule, OWLDataFactory dataFactory) {
        List<SWRLAtom> headAtoms = rule.head().toList();
        // The head must be exactly one atom that names a class and is applied to a variable. That
        // variable is the subject every body atom must share.
        if (headAtoms.size() != 1 || !(headAtoms.get(0) instanceof SWRLClassAtom headClassAtom)
                || headClassAtom.getPredicate().isAnonymous()
                || !(headClassAtom.getArgument() instanceof SWRLVariable subject)) {
            return Optional.empty();
        }
        OWLClass head = headClassAtom.getPredicate().asOWLClass();
        List<OWLClassExpression> bodyConjuncts = new ArrayList<>();
        // Insertion-ordered maps keep the generated data restrictions in rule body order.
        Map<IRI, OWLDataProperty> valueProperties = new LinkedHashMap<>();
        Map<IRI, List<Comparison>> comparisons = new LinkedHashMap<>();
        List<SWRLBuiltInAtom> builtIns = new ArrayList<>();
        for (SWRLAtom bodyAtom : rule.body().toList()) {
            if (bodyAtom instanceof SWRLClassAtom classAtom) {
                // Class atoms must name a class and apply to the subject. They become conjuncts in
                // body order, ahead of all data restrictions.
                if (classAtom.getPredicate().isAnonymous()
                        || !sameVariable(classAtom.getArgument(), subject)) {
                    return Optional.empty();
                }
                bodyConjuncts.add(classAtom.getPredicate());
                continue;
            }
            if (bodyAtom instanceof SWRLDataPropertyAtom propertyAtom) {
                // The property's subject must be the head variable and its value a variable
                // distinct from it. Reusing a value variable in a second property atom, a join on
                // values, rejects the rule.
                if (propertyAtom.getPredicate().isAnonymous()
                        || !sameVariable(propertyAtom.getFirstArgument(), subject)
                        || !(propertyAtom.getSecondArgument() instanceof SWRLVariable value)
                        || value.getIRI().equals(subject.getIRI())
                        || valueProperties.containsKey(value.getIRI())) {
                    return Optional.empty();
                }
                valueProperties.put(value.getIRI(), propertyAtom.getPredicate().asOWLDataProperty());
                continue;
            }
            // Built-ins are checked only after the whole body is read, because the property atom
            // that binds their value variable may come later in the body.
            if (bodyAtom instanceof SWRLBuiltInAtom builtIn) {
                builtIns.add(builtIn);
                continue;
            }
            /* Any other atom kind (e.g. object property atoms) leaves the
             * rule untranslated. */
            return Optional.empty();
        }
        // A rule without data property atoms or without built-ins is not a comparison rule and
        // stays untranslated.
        if (valueProperties.isEmpty() || builtIns.isEmpty()) {
            return Optional.empty();
        }
        for (SWRLBuiltInAtom builtIn : builtIns) {
            Optional<Op> operation = operation(builtIn.getPredicate());
            List<SWRLDArgument> arguments = builtIn.getArguments();
            // Only the six comparison built-ins with exactly two arguments qualify; any other
            // built-in, e.g. swrlb:add, rejects the whole rule.
            if (operation.isEmpty() || arguments.size() != 2) {
                return Optional.empty();
            }
            Op op = operation.get();
            SWRLDArgument first = arguments.get(0);
            SWRLDArgument second = arguments.get(1);
            SWRLVariable variable;
            OWLLiteral constant;
            // One argument must be a variable and the other a literal; two variables or two
            // literals are rejected.
            if (first instanceof SWRLVariable variableArg && second instanceof SWRLLiteralArgument literalArg) {
                variable = variableArg;
                constant = literalArg.getLiteral();
            } else if (first instanceof SWRLLiteralArgument literalArg
                    && second instanceof SWRLVariable variableArg) {
                // A literal-first built-in such as lessThan(35, ?t) is rewritten as
                // greaterThan(?t, 35), so each Comparison always reads value op constant.
                variable = variableArg;                // constant op value -> flip
                constant = literalArg.getLiteral();
                op = flipped(op);
            } else {
                return Optional.empty();
            }
            // The compared variable must be a value bound by a data property atom. Comparing the
            // head variable or an unbound variable rejects the rule.
            if (!valueProperties.containsKey(variable.getIRI())) {
                return Optional.empty();
            }
            // Several comparisons on one value are collected and later intersected. For example,
            // ?t > 35 and ?t <= 40 give xsd:decimal[> 35] and xsd:decimal[<= 40].
            comparisons.computeIfAbsent(variable.getIRI(), ignored -> new ArrayList<>())
                    .add(new Comparison(op, constant));
        }
        for (Map.Entry<IRI, OWLDataProperty> entry : valueProperties.entrySet()) {
            List<Comparison> own = comparisons.get(entry.getKey());
            // A value variable without any comparison still adds a restriction, since the rule
            // body requires the value to exist.
            if (own == null) {
                // The value variable is not constrained by the rule: only the
                // existence of a property value is required.
                bodyConjuncts.add(dataFactory.getOWLDataSomeValuesFrom(
                        entry.getValue(), dataFactory.getTopDatatype()));
                continue;
            }
            // Every comparison must be expressible for its value type
            // (e.g. order on a string value is not); otherwise the rule is
            // left untranslated.
            List<OWLDataRange> ranges = new ArrayList<>();
            for (Comparison comparison : own) {
                Optional<OWLDataRange> rangeOf = rangeOf(comparison, dataFactory);
                // A single inexpressible comparison, such as an order test on a string, rejects
                // the whole rule rather than dropping that one condition.
                if (rangeOf.isEmpty()) {
                    return Optional.empty();
                }
                ranges.add(rangeOf.get());
            }
            // OWL 2 intersections need at least two operands, so a single range or conjunct is
            // used directly.
            OWLDataRange range = ranges.size() == 1 ? ranges.get(0)
                    : dataFactory.getOWLDataIntersectionOf(ranges);
            bodyConjuncts.add(dataFactory.getOWLDataSomeValuesFrom(entry.getValue(), range));
        }
        // bodyConjuncts is never empty here, because valueProperties is non-empty and each of its
        // entries added a data restriction.
        OWLClassExpression body = bodyConjuncts.size() == 1 ? bodyConjuncts.get(0)
                : dataFactory.getOWLObjectIntersectionOf(bodyConjuncts);
        return Optional.of(dataFactory.getOWLSubClassOfAxiom(body, head));
    }
}
