package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.model.AddAxiom;
import org.semanticweb.owlapi.model.AddImport;
import org.semanticweb.owlapi.model.AddOntologyAnnotation;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDatatypeDefinitionAxiom;
import org.semanticweb.owlapi.model.OWLHasKeyAxiom;
import org.semanticweb.owlapi.model.OWLImportsDeclaration;
import org.semanticweb.owlapi.model.OWLNaryClassAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyChange;
import org.semanticweb.owlapi.model.OWLOntologyID;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubPropertyChainOfAxiom;
import org.semanticweb.owlapi.model.RemoveAxiom;
import org.semanticweb.owlapi.model.RemoveImport;
import org.semanticweb.owlapi.model.RemoveOntologyAnnotation;
import org.semanticweb.owlapi.model.SWRLRule;

import self.research.ontology.owlEditor.model.merge.ConflictResolution;
import self.research.ontology.owlEditor.model.merge.ResolutionAction;

/**
 * Three-way merge of the ontology header as its own merge dimension: the
 * ontology IRI, the version IRI, the ontology annotations, the imports and the
 * axioms that no named entity owns.
 *
 * <p>Scalar fields are compared as baseline, source and target; set sections
 * are merged as set differences against the baseline. Pure and side-effect-free
 * except for {@link #apply}, which writes the result into an ontology.</p>
 */
public final class OntologyHeaderMerge {

    /** Choice key of the ontology IRI. */
    public static final String ONTOLOGY_IRI = "header:ontologyIri";
    /** Choice key of {@code owl:versionIRI}. */
    public static final String VERSION_IRI = "header:versionIri";
    /** Choice key of the ontology annotations. */
    public static final String ANNOTATIONS = "header:ontologyAnnotations";
    /** Choice key of the {@code owl:imports} declarations. */
    public static final String IMPORTS = "header:imports";
    /** Choice key of the axioms no named entity owns. */
    public static final String OTHER_AXIOMS = "other-axioms";

    /** Prefix of placeholder ontology IRIs used during a merge. */
    static final String SCRATCH_PREFIX = "http://scratch-iri.example/merge-scratch/";

    /**
     * Static helpers only.
     */
    private OntologyHeaderMerge() {}

    /**
     * An {@code owl:Ontology} header decomposed into independently mergeable
     * pieces. {@code otherAxioms} are the axioms no named entity owns;
     * {@code contains} tests whether the ontology holds an axiom.
     */
    public record Header(IRI ontologyIri, IRI versionIri, Set<OWLAnnotation> annotations,
                         Set<OWLImportsDeclaration> imports, Set<OWLAxiom> otherAxioms,
                         Predicate<OWLAxiom> contains) {
        /** Builds a header from a loaded ontology. The set sections are copies. */
        public static Header of(OWLOntologyID header, OWLOntology ontology) {
            // A missing IRI becomes null. The set sections are snapshots, but contains is bound to
            // the live ontology and so sees later changes to it.
            return new Header(
                    header.getOntologyIRI().orElse(null),
                    header.getVersionIRI().orElse(null),
                    new LinkedHashSet<>(ontology.getAnnotations()),
                    new LinkedHashSet<>(ontology.getImportsDeclarations()),
                    OntologyHeaderMerge.otherAxioms(ontology),
                    ontology::containsAxiom);
        }

        /** A header holding no data. */
        public static Header empty() {
            // Here contains is always false, so against an empty baseline every axiom on a side
            // counts as added.
            return new Header(null, null, Set.of(), Set.of(), Set.of(), axiom -> false);
        }

        /** A copy with one section taken from {@code from}. */
        public Header withSection(String choiceKey, Header from) {
            return switch (choiceKey) {
                case ONTOLOGY_IRI -> new Header(from.ontologyIri, versionIri, annotations, imports,
                        otherAxioms, contains);
                case VERSION_IRI -> new Header(ontologyIri, from.versionIri, annotations, imports,
                        otherAxioms, contains);
                case ANNOTATIONS -> new Header(ontologyIri, versionIri, from.annotations, imports,
                        otherAxioms, contains);
                case IMPORTS -> new Header(ontologyIri, versionIri, annotations, from.imports,
                        otherAxioms, contains);
                // The axiom set and its contains test are taken together, so membership tests
                // match the chosen section.
                case OTHER_AXIOMS -> new Header(ontologyIri, versionIri, annotations, imports,
                        from.otherAxioms, from.contains);
                // An unknown key leaves the header unchanged.
                default -> this;
            };
        }

        /** The working baseline for one resolution payload. It starts from
            {@code source}; a section chosen KEEP_SOURCE is taken from
            {@code target}, and a set section chosen MERGE starts empty. */
        public static Header forChoices(
                Header source, Header target, Map<String, ConflictResolution> choices) {
            // Each key is applied at most once, in this fixed order. A missing choice keeps the
            // source's section. MERGE on a scalar field changes nothing. MERGE on a set section
            // empties it, so every source item the target lacks is added and nothing is removed.
            Header merged = source;
            for (String key : List.of(
                    ONTOLOGY_IRI, VERSION_IRI, ANNOTATIONS, IMPORTS, OTHER_AXIOMS)) {
                ResolutionAction action = actionOf(choices, key);
                if (action == ResolutionAction.KEEP_SOURCE) {
                    merged = merged.withSection(key, target);
                } else if (action == ResolutionAction.MERGE && isSetSection(key)) {
                    merged = merged.withSection(key, empty());
                }
            }
            return merged;
        }
    }

    /** A scalar header field: the three-way comparison. */
    public record Field(String key, IRI baseline, IRI source, IRI target) {
        public String field() {
            // "header:ontologyIri" gives "ontologyIri". A key without ':' is returned whole, e.g.
            // "other-axioms".
            return key.substring(key.indexOf(':') + 1);
        }

        public boolean sourceChanged() {
            return !Objects.equals(source, baseline);
        }

        public boolean targetChanged() {
            return !Objects.equals(target, baseline);
        }

        /** Source changed the field to a value the target does not hold. */
        public boolean incoming() {
            // When both sides made the same change, it is not incoming.
            return sourceChanged() && !Objects.equals(source, target);
        }

        /** Both sides changed it to different values. */
        public boolean conflict() {
            // Baseline A, source B: target C is a conflict, target A is incoming without a
            // conflict, and target B is neither.
            return incoming() && targetChanged();
        }

        /** The merged value: the source's when only the source changed it; on a
            conflict the source's only when resolved KEEP_SOURCE; otherwise the
            target's. */
        public IRI resolve(ConflictResolution resolution) {
            // Continuing the example: target A resolves to B; target C resolves to B only under
            // KEEP_SOURCE, otherwise to C.
            if (!incoming()) return target;
            if (!conflict()) return source;
            return resolution != null && resolution.getAction() == ResolutionAction.KEEP_SOURCE
                    ? source : target;
        }
    }

    /** A set field: what one side adds and removes against the baseline. */
    public record Delta<T>(Set<T> added, Set<T> removed) {
        public boolean isEmpty() {
            return added.isEmpty() && removed.isEmpty();
        }

        public int size() {
            return added.size() + removed.size();
        }
    }

    public static boolean isSectionKey(String key) {
        return key != null && (key.startsWith("header:") || OTHER_AXIOMS.equals(key));
    }

    public static boolean isSetSection(String choiceKey) {
        return ANNOTATIONS.equals(choiceKey) || IMPORTS.equals(choiceKey)
                || OTHER_AXIOMS.equals(choiceKey);
    }

    /** Whether the IRI is a placeholder merge identity. */
    public static boolean isScratch(IRI iri) {
        return iri != null && iri.toString().startsWith(SCRATCH_PREFIX);
    }

    /** Both scalar fields: the ontology IRI, then the version IRI. */
    public static List<Field> fields(Header baseline, Header source, Header target) {
        IRI base = baseline.ontologyIri();
        // A placeholder IRI on either side is replaced by the baseline, so it never counts as a
        // change and never wins. The version IRI gets no such substitution.
        IRI sourceIri = isScratch(source.ontologyIri()) ? base : source.ontologyIri();
        IRI targetIri = isScratch(target.ontologyIri()) ? base : target.ontologyIri();
        return List.of(new Field(ONTOLOGY_IRI, base, sourceIri, targetIri),
                new Field(VERSION_IRI, baseline.versionIri(), source.versionIri(), target.versionIri()));
    }

    /**
     * Baseline {a,b} and side {b,c} give added {c} and removed {a}.
     */
    public static <T> Delta<T> changes(Set<T> baseline, Set<T> side) {
        return new Delta<>(
                only(side, item -> !baseline.contains(item)),
                only(baseline, item -> !side.contains(item)));
    }

    /** The source's changes that the target does not already have: the part
        that must be applied to the output. */
    public static <T> Delta<T> delta(Set<T> baseline, Set<T> source, Set<T> target) {
        // Additions the target already holds and removals the target already lacks are dropped.
        // With target {a,c} the example above gives added {} and removed {a}.
        Delta<T> changed = changes(baseline, source);
        return new Delta<>(
                only(changed.added(), item -> !target.contains(item)),
                only(changed.removed(), target::contains));
    }

    /**
     * Membership is tested against the whole ontology, not only its other-axiom set. An axiom that
     * is present in the baseline but owned there does not count as added.
     */
    public static Delta<OWLAxiom> otherAxiomChanges(Header baseline, Header side) {
        return new Delta<>(
                only(side.otherAxioms(), axiom -> !baseline.contains().test(axiom)),
                only(baseline.otherAxioms(), axiom -> !side.contains().test(axiom)));
    }

    public static Delta<OWLAxiom> otherAxiomDelta(Header baseline, Header source, Header target) {
        Delta<OWLAxiom> changed = otherAxiomChanges(baseline, source);
        return new Delta<>(
                only(changed.added(), axiom -> !target.contains().test(axiom)),
                only(changed.removed(), target.contains()));
    }

    /**
     * Applies the source's surviving changes of the set sections to {@code into}
     * as one batch of manager changes.
     *
     * @return the identity the merged header claims; an anonymous ID when no
     *     ontology IRI results
     */
    public static OWLOntologyID apply(Header baseline, Header source, Header target,
                                      OWLOntology into,
                                      Map<String, ConflictResolution> choices) {
        List<Field> fields = fields(baseline, source, target);
        // Unlike forChoices, this method needs a non-null choices map.
        IRI ontologyIri = fields.get(0).resolve(choices.get(ONTOLOGY_IRI));
        IRI versionIri = fields.get(1).resolve(choices.get(VERSION_IRI));

        // The scalar IRIs are not written into the ontology; they only shape the returned ID.
        List<OWLOntologyChange> changes = new ArrayList<>();
        Delta<OWLAnnotation> annotations =
                delta(baseline.annotations(), source.annotations(), target.annotations());
        annotations.added().forEach(a -> changes.add(new AddOntologyAnnotation(into, a)));
        annotations.removed().forEach(a -> changes.add(new RemoveOntologyAnnotation(into, a)));

        Delta<OWLImportsDeclaration> imports =
                delta(baseline.imports(), source.imports(), target.imports());
        imports.added().forEach(i -> changes.add(new AddImport(into, i)));
        imports.removed().forEach(i -> changes.add(new RemoveImport(into, i)));

        Delta<OWLAxiom> axioms = otherAxiomDelta(baseline, source, target);
        axioms.added().forEach(axiom -> changes.add(new AddAxiom(into, axiom)));
        axioms.removed().forEach(axiom -> changes.add(new RemoveAxiom(into, axiom)));
        // All changes go to the manager in one call, and the call is skipped when there is nothing
        // to change.
        if (!changes.isEmpty()) into.getOWLOntologyManager().applyChanges(changes);
        // Without an ontology IRI the resolved version IRI is dropped as well.
        if (ontologyIri == null) return new OWLOntologyID();
        return new OWLOntologyID(Optional.of(ontologyIri), Optional.ofNullable(versionIri));
    }

    // ── orphan blocks ─────────────────────────────────────────────────────────

    /** Axiom types that may hold axioms no named entity owns. */
    private static final List<AxiomType<?>> CANDIDATE_TYPES = List.of(
            AxiomType.SUBCLASS_OF, AxiomType.EQUIVALENT_CLASSES, AxiomType.DISJOINT_CLASSES,
            AxiomType.DATATYPE_DEFINITION, AxiomType.HAS_KEY, AxiomType.SUB_PROPERTY_CHAIN_OF,
            AxiomType.SWRL_RULE, AxiomType.SUB_OBJECT_PROPERTY);

    public static Set<OWLAxiom> otherAxioms(OWLOntology ontology) {
        // The order follows CANDIDATE_TYPES, then the ontology's own order.
        Set<OWLAxiom> blocks = new LinkedHashSet<>();
        for (AxiomType<?> type : CANDIDATE_TYPES) {
            for (OWLAxiom axiom : ontology.getAxioms(type)) {
                if (isOtherAxiom(axiom)) blocks.add(axiom);
            }
        }
        return blocks;
    }

    /**
     * True for an axiom no named entity owns. Axioms with anonymous individuals
     * and SWRL rules that carry a rule id are excluded.
     */
    static boolean isOtherAxiom(OWLAxiom axiom) {
        // Checked first for every type: any anonymous individual excludes the axiom.
        if (axiom.anonymousIndividuals().findAny().isPresent()) return false;
        if (axiom instanceof OWLSubClassOfAxiom subClass) {
            // A named subclass owns the axiom. "(A and B) SubClassOf C" and "owl:Thing SubClassOf
            // C" count as unowned.
            return hasNoOwner(subClass.getSubClass());
        }
        if (axiom instanceof OWLNaryClassAxiom nary) {
            // Equivalent and disjoint axioms count only when every member is anonymous or
            // built-in. One named class is enough to own the axiom.
            return nary.getClassExpressions().stream()
                    .allMatch(OntologyHeaderMerge::hasNoOwner);
        }
        if (axiom instanceof OWLSubObjectPropertyOfAxiom property) {
            // Only an anonymous sub-property, such as an inverse, leaves the axiom unowned.
            return property.getSubProperty().isAnonymous();
        }
        // These types always count. A SWRL rule counts only when it has no rule id.
        return axiom instanceof OWLDatatypeDefinitionAxiom
                || axiom instanceof OWLHasKeyAxiom
                || axiom instanceof OWLSubPropertyChainOfAxiom
                || (axiom instanceof SWRLRule rule
                        && SwrlRuleKeys.ruleId(rule).isEmpty());
    }

    private static boolean hasNoOwner(OWLClassExpression expression) {
        // Because of the short-circuit, asOWLClass is reached only for named expressions.
        return expression.isAnonymous() || expression.asOWLClass().isBuiltIn();
    }

    // ── shared ────────────────────────────────────────────────────────────────

    private static ResolutionAction actionOf(
            Map<String, ConflictResolution> choices, String key) {
        // A null map or a missing key yields no action, which keeps the source's section.
        ConflictResolution choice = choices != null ? choices.get(key) : null;
        return choice != null ? choice.getAction() : null;
    }

    /** Order-preserving {@code items.filter(keep)}. */
    private static <T> Set<T> only(Set<T> items, java.util.function.Predicate<T> keep) {
        // Insertion order is kept, so the change list built from these sets follows the input
        // order.
        return items.stream().filter(keep).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
