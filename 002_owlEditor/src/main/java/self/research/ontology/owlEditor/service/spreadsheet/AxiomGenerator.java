/*
 * Converts spreadsheet transformation rules into mutation ops, display strings of the axioms they
 * stand for, and issues, reading the workbook and the ontology lookup without changing either.
 * generate builds a fresh instance and calls run. run prepares each active rule (parse, bind to
 * its sheet, resolve the range, check directives) and then walks every cell of every range twice.
 * Pass one resolves each cell's subject IRI and stores it under the cursor key; pass two reads
 * those IRIs back and emits the declaration, parent and clause axioms. The passes share the
 * created-entity maps that later lookups consult, the deduplicating op, axiom and issue
 * collections, and two flags (issueRaised, ambiguous) that a callee sets and its caller must reset
 * before going on. Once MAX_AXIOMS distinct axioms exist, both passes stop.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.vocab.OWL2Datatype;

import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.spreadsheet.rule.ClauseKind;
import self.research.ontology.owlEditor.service.spreadsheet.rule.EntityKind;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleAst;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleParseException;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleParser;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/**
 * Turns spreadsheet transformation rules into OWL 2 axioms and the mutation
 * ops that apply them.
 *
 * <p>Generation reads the ontology, it does not change it; the ops are
 * returned for {@link OntologyMutationService} to apply.  Typed values are
 * validated against {@link OWL2Datatype#isInLexicalSpace}.
 *
 * <p>Two passes: subjects are declared first, so references resolve
 * independent of rule order.
 */
public final class AxiomGenerator {

    /** Generation stops with an error once this many axioms have been produced. */
    public static final int MAX_AXIOMS = 250_000;

    /** Standard vocabulary namespaces. */
    static final String OWL = "http://www.w3.org/2002/07/owl#";
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    static final String XSD = "http://www.w3.org/2001/XMLSchema#";
    /**
     * Used as the default parent of a class and the default type of an individual when the rule
     * names none, and always counted as an existing class.
     */
    static final String OWL_THING = OWL + "Thing";
    static final String RDFS_LABEL = RDFS + "label";

    /**
     * Copied into prefixes before the ontology's own, so an ontology mapping for the same prefix
     * replaces the standard one.
     */
    private static final Map<String, String> STANDARD_PREFIXES = Map.of(
            "owl", OWL, "rdf", RDF, "rdfs", RDFS, "xsd", XSD,
            "skos", "http://www.w3.org/2004/02/skos/core#",
            "dc", "http://purl.org/dc/elements/1.1/",
            "dcterms", "http://purl.org/dc/terms/");

    /** Namespaces whose whole vocabulary is treated as annotation properties. */
    private static final Set<String> BUILT_IN_ANNOTATION_NAMESPACES = Set.of(
            "http://www.w3.org/2004/02/skos/core#",
            "http://purl.org/dc/elements/1.1/",
            "http://purl.org/dc/terms/");

    /** Built-in RDFS and OWL annotation properties. */
    private static final Set<String> BUILT_IN_ANNOTATION_PROPERTIES = Set.of(
            RDFS_LABEL, RDFS + "comment", RDFS + "seeAlso", RDFS + "isDefinedBy",
            OWL + "versionInfo", OWL + "deprecated", OWL + "priorVersion",
            OWL + "backwardCompatibleWith", OWL + "incompatibleWith");

    /** Property characteristic names and their OWL IRIs. */
    private static final Map<String, String> CHARACTERISTIC_IRIS = Map.of(
            "Functional", OWL + "FunctionalProperty",
            "InverseFunctional", OWL + "InverseFunctionalProperty",
            "Transitive", OWL + "TransitiveProperty",
            "Symmetric", OWL + "SymmetricProperty",
            "Asymmetric", OWL + "AsymmetricProperty",
            "Reflexive", OWL + "ReflexiveProperty",
            "Irreflexive", OWL + "IrreflexiveProperty");

    /** Directives the generator understands, besides built-in xsd: datatypes. */
    private static final Set<String> SUPPORTED_DIRECTIVES = Set.of(
            "rdfs:label", "lang", "xml:lang",
            "mm:camelCaseEncode", "mm:snakeCaseEncode", "mm:uuidEncode", "mm:hashEncode",
            "mm:prefix", "mm:namespace",
            "mm:SkipIfEmptyLocation", "mm:ErrorIfEmptyLocation", "mm:WarningIfEmptyLocation",
            "mm:prepend", "mm:append", "mm:toUpperCase", "mm:toLowerCase", "mm:trim", "mm:replace",
            "rdfs:Literal", "rdf:PlainLiteral", "rdf:langString");

    /** Scheme plus a rest without whitespace. */
    private static final Pattern ABSOLUTE_IRI = Pattern.compile("^(https?|urn|file):\\S+$");

    /** Where a text starts with a recognised IRI scheme. */
    private static final Pattern IRI_SCHEME = Pattern.compile("^(https?://|urn:|file:)");

    /** A prefixed name; the prefix part may be empty. */
    private static final Pattern PREFIXED_NAME = Pattern.compile("^([A-Za-z][\\w.-]*)?:([^\\s:]*)$");

    /** Characters not allowed in an IRI: whitespace and the RDF IRIREF exclusions. */
    private static final Pattern UNSAFE_IRI_CHARS = Pattern.compile("[\\s<>\"{}|^`\\\\]");

    /** A BCP 47 shaped language tag. */
    static final Pattern LANGUAGE_TAG = Pattern.compile("^[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*$");

    /** An IRI that could enter an axiom (see {@link #UNSAFE_IRI_CHARS}). */
    static boolean isSafeIri(String iri) {
        return iri != null && !iri.isEmpty() && !UNSAFE_IRI_CHARS.matcher(iri).find();
    }

    /**
     * Read for binding rules to sheets, checking cross-sheet references and fetching cell text.
     */
    private final SpreadsheetWorkbook workbook;
    /**
     * Only read: supplies prefixes, the default namespace and existing entities by IRI, short name
     * and label.
     */
    private final OntologyLookup lookup;
    /** Prefix → namespace, standard prefixes first, the ontology's own override them. */
    private final Map<String, String> prefixes = new HashMap<>();
    /**
     * Always ends in '#' or '/', so a local name can be appended directly to form an IRI.
     */
    private final String defaultNamespace;

    /**
     * Insertion order is kept, and an op equal to one already added (by MutationOp's equals) is
     * dropped.
     */
    private final Set<OntologyMutationService.MutationOp> ops = new LinkedHashSet<>();
    /**
     * Keyed by "type|text", so the same rendered axiom from several cells is recorded once, with
     * the rule number and row of the first cell that produced it.
     */
    private final Map<String, GenerationResult.Axiom> axioms = new LinkedHashMap<>();
    private final List<GenerationResult.Issue> issues = new ArrayList<>();
    /**
     * Keys for the once-only checks in ruleIssue and issue; direct issues.add calls and ruleError
     * bypass it.
     */
    private final Set<String> issueKeys = new HashSet<>();

    /** Entities this import creates, with the kinds they are created as. */
    private final Map<String, Set<EntityKind>> created = new LinkedHashMap<>();
    /** Entities this import creates by label, per kind: label → IRI. */
    private final Map<EntityKind, Map<String, String>> createdByLabel = new EnumMap<>(EntityKind.class);
    /** Subject IRI per cursor key (rule number, row, column). */
    private final Map<String, String> subjectIris = new HashMap<>();
    /** New subjects whose declaration is still to be emitted. */
    private final Set<String> declaredSubjects = new HashSet<>();

    /**
     * Set by axiom when the cap is reached; forEachCell and emit test it, so both passes stop
     * walking cells.
     */
    private boolean tooLarge;
    /**
     * Counts cells that reach pass two with a resolved subject; cells with a blank or rejected
     * subject are not counted.
     */
    private int rowsProcessed;

    /** Set when a lookup already reported why it returned null; the caller resets it. */
    private boolean issueRaised;
    /** Set when a short name matched several entities; the caller resets it. */
    private boolean ambiguous;

    private AxiomGenerator(SpreadsheetWorkbook workbook, OntologyLookup lookup) {
        this.workbook = workbook;
        this.lookup = lookup;
        // Standard prefixes go in first so the loop below can override them.
        prefixes.putAll(STANDARD_PREFIXES);
        if (lookup.prefixes() != null) {
            // Entries with a null prefix or a null or blank namespace are ignored.
            lookup.prefixes().forEach((p, namespace) -> {
                if (p != null && namespace != null && !namespace.isBlank()) {
                    // A prefix given with its colon is stored without it, e.g. "ex:" is kept as
                    // "ex", matching how PREFIXED_NAME captures prefixes.
                    prefixes.put(p.endsWith(":") ? p.substring(0, p.length() - 1) : p, namespace);
                }
            });
        }
        String ns = lookup.defaultNamespace();
        // Falls back to the namespace of the empty prefix, then to a fixed example namespace.
        if (ns == null || ns.isBlank() || !isSafeIri(ns)) {
            ns = prefixes.getOrDefault("", "http://example.org/ontology#");
        }
        defaultNamespace = ns.endsWith("#") || ns.endsWith("/") ? ns : ns + "#";
    }

    public static GenerationResult generate(SpreadsheetWorkbook workbook, List<RuleSpec> specs, OntologyLookup lookup) {
        // A new instance per call, since every collection and flag belongs to one run.
        return new AxiomGenerator(workbook, lookup).run(specs);
    }

    /** One prepared rule: parsed, bound to its sheet, range resolved. */
    private record Prepared(int number, RuleSpec spec, RuleAst.TransformationRule rule,
                            SpreadsheetWorkbook.Sheet sheet, RuleSpec.Range range) {
    }

    /** Where a value is evaluated — independent of which pass walks through it. */
    private record Cursor(Prepared rule, int row, int column) {
        /**
         * E.g. "3:10:2" for rule 3, row 10, column 2; pass one writes subjectIris under it and
         * pass two reads with it, so each cell meets the subject it resolved.
         */
        String key() {
            return rule.number() + ":" + row + ":" + column;
        }
    }

    /**
     * Callback for forEachCell; the two passes supply declareSubject and generateForCell.
     */
    private interface CellAction {
        void apply(Cursor cursor);
    }

    private GenerationResult run(List<RuleSpec> specs) {
        List<Prepared> prepared = new ArrayList<>();
        // Rule numbers are 1-based positions in the whole spec list, counting null and inactive
        // entries, so issue numbers match the user's list.
        for (int i = 0; i < specs.size(); i++) {
            RuleSpec spec = specs.get(i);
            if (spec == null || !spec.isActive()) {
                continue;
            }
            // A rule that fails preparation has already been reported and is simply left out of
            // both passes.
            Prepared p = prepare(i + 1, spec);
            if (p != null) {
                prepared.add(p);
            }
        }
        // Only when no spec is active at all; active rules that all failed preparation produce no
        // extra issue here.
        if (specs.stream().noneMatch(s -> s != null && s.isActive())) {
            issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, 0, null, null, null,
                    "There are no active rules to run.", null, null));
        }
        // All subjects of all rules are resolved before any axiom is generated, so a clause can
        // find an entity whose rule comes later in the list through created.
        for (Prepared p : prepared) {
            forEachCell(p, this::declareSubject);
        }
        for (Prepared p : prepared) {
            forEachCell(p, this::generateForCell);
        }
        // Copies are returned, so later changes to this instance's collections cannot reach the
        // result.
        return new GenerationResult(List.copyOf(axioms.values()), List.copyOf(ops),
                List.copyOf(issues), rowsProcessed);
    }

    /** Parses, binds and validates the directives; null on an error (reported, the rule skipped). */
    private Prepared prepare(int number, RuleSpec spec) {
        RuleAst.TransformationRule rule;
        try {
            // A parse error carries its own line and column, which go straight into the issue.
            rule = RuleParser.parse(spec.rule());
        } catch (RuleParseException e) {
            issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, spec.sheetName(),
                    null, null, e.getMessage(), e.line(), e.column()));
            return null;
        }
        SpreadsheetWorkbook.Sheet sheet = workbook.sheet(spec.sheetName());
        if (sheet == null) {
            ruleError(number, spec.sheetName(), "Sheet '" + spec.sheetName() + "' is not in this workbook");
            return null;
        }
        RuleSpec.Range range;
        try {
            // resolve signals a bad range with IllegalArgumentException, whose message becomes the
            // rule error.
            range = spec.resolve(sheet);
        } catch (IllegalArgumentException e) {
            ruleError(number, spec.sheetName(), e.getMessage());
            return null;
        }
        // The &= form keeps checking every value, so bad directives in different values are all
        // reported; within one value checkDirectives stops at the first error.
        boolean ok = checkDirectives(number, spec, rule.subject());
        for (RuleAst.Clause clause : rule.clauses()) {
            for (RuleAst.Item item : clause.items()) {
                ok &= checkDirectives(number, spec, item.property());
                ok &= checkDirectives(number, spec, item.value());
            }
        }
        if (!ok) {
            return null;
        }
        // Every sheet a reference names must exist in the workbook.
        for (RuleAst.Value v : allCellRefs(rule)) {
            // The cast holds because allCellRefs only collects CellReference values.
            RuleAst.CellReference ref = (RuleAst.CellReference) v;
            if (ref.sheet() != null && workbook.sheet(ref.sheet()) == null) {
                issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, spec.sheetName(),
                        null, null, "Reference " + ref.source() + " points to sheet '" + ref.sheet()
                        + "', which is not in this workbook", ref.line(), ref.column()));
                return null;
            }
        }
        // An empty range is only a warning; the rule is still prepared and just yields no cells.
        if (range.isEmpty()) {
            issues.add(new GenerationResult.Issue(GenerationResult.Severity.WARNING, number, spec.sheetName(),
                    null, null, "The range has no rows in sheet '" + sheet.name() + "' (it has "
                    + sheet.rowCount() + " rows)", null, null));
        }
        // Reaching here means the rule parsed, its sheet and every referenced sheet exist, and
        // every directive passed checkDirectives.
        return new Prepared(number, spec, rule, sheet, range);
    }

    /** Every cell reference in the rule, subject first. */
    private static List<RuleAst.Value> allCellRefs(RuleAst.TransformationRule rule) {
        List<RuleAst.Value> refs = new ArrayList<>();
        if (rule.subject() instanceof RuleAst.CellReference) {
            refs.add(rule.subject());
        }
        for (RuleAst.Clause clause : rule.clauses()) {
            for (RuleAst.Item item : clause.items()) {
                if (item.property() instanceof RuleAst.CellReference) {
                    refs.add(item.property());
                }
                if (item.value() instanceof RuleAst.CellReference) {
                    refs.add(item.value());
                }
            }
        }
        return refs;
    }

    /** Reports unknown directives and directives missing their value; false on an error. */
    private boolean checkDirectives(int number, RuleSpec spec, RuleAst.Value value) {
        // Names and literals in the rule carry no directives, so there is nothing to check.
        if (!(value instanceof RuleAst.CellReference ref)) {
            return true;
        }
        for (RuleAst.Directive d : ref.directives()) {
            String name = d.name();
            // && binds tighter than ||, so this reads: listed, or an xsd: name that OWL 2 has as a
            // built-in datatype; e.g. "xsd:decimal" passes and "xsd:foo" is reported as an unknown
            // datatype.
            boolean supported = SUPPORTED_DIRECTIVES.contains(name)
                    || name.startsWith("xsd:")
                    && OWL2Datatype.isBuiltIn(IRI.create(XSD + name.substring(4)));
            if (!supported) {
                issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, spec.sheetName(),
                        null, null, name.startsWith("xsd:") ? "Unknown datatype " + name
                        : "Directive " + name + " is not supported yet",
                        d.line(), d.column()));
                return false;
            }
            // These directives are only used with their argument, so a bare mm:prefix or xml:lang
            // is rejected here rather than failing later.
            if (("mm:prefix".equals(name) || "mm:namespace".equals(name) || "mm:prepend".equals(name)
                    || "mm:append".equals(name) || "xml:lang".equals(name)) && d.argument() == null) {
                issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, spec.sheetName(),
                        null, null, name + " needs a value, e.g. " + name + "=\"…\"", d.line(), d.column()));
                return false;
            }
            // textOf reads exactly the first two arguments as from and to.
            if ("mm:replace".equals(name) && d.arguments().size() != 2) {
                issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, spec.sheetName(),
                        null, null, "mm:replace needs two values: mm:replace(\"from\", \"to\")",
                        d.line(), d.column()));
                return false;
            }
            if ("mm:namespace".equals(name)
                    && (!isSafeIri(d.argument()) || !ABSOLUTE_IRI.matcher(d.argument()).matches())) {
                issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, spec.sheetName(),
                        null, null, "mm:namespace must be an absolute IRI such as \"http://example.org/onto#\"",
                        d.line(), d.column()));
                return false;
            }
            if (("lang".equals(name) || "xml:lang".equals(name))
                    && !LANGUAGE_TAG.matcher(d.argument()).matches()) {
                // The tag is written into rendered literals as it stands.
                issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, spec.sheetName(),
                        null, null, "'" + d.argument() + "' is not a language tag; use e.g. [en] or [en-GB]",
                        d.line(), d.column()));
                return false;
            }
            // Checking against prefixes here means namespaceFor can later look the prefix up
            // without finding it missing.
            if ("mm:prefix".equals(name) && !prefixes.containsKey(d.argument())) {
                issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, spec.sheetName(),
                        null, null, "Prefix '" + d.argument() + "' is not defined in this ontology",
                        d.line(), d.column()));
                return false;
            }
        }
        return true;
    }

    private void forEachCell(Prepared p, CellAction action) {
        RuleSpec.Range r = p.range();
        // Both bounds are inclusive and cells are visited row by row; the cap flag is tested
        // before every cell so a run that hits MAX_AXIOMS stops at once.
        for (int row = r.startRow(); row <= r.endRow() && !tooLarge; row++) {
            for (int col = r.startColumn(); col <= r.endColumn() && !tooLarge; col++) {
                action.apply(new Cursor(p, row, col));
            }
        }
    }

    // --- Pass 1: the subject denotes an entity that may need to be declared ---

    private void declareSubject(Cursor c) {
        EntityKind kind = c.rule().rule().kind();
        RuleAst.Value subject = c.rule().rule().subject();
        String text = textOf(subject, c);
        if (text == null) {
            return; // a blank subject cell — the row produces nothing
        }
        // With rdfs:label the cell text is a label, so an entity carrying that label is looked for
        // before the text is read as a name.
        boolean byLabel = hasDirective(subject, "rdfs:label");
        String iri = null;
        if (byLabel) {
            // Labels given earlier in this import are checked before the ontology's.
            iri = findByLabel(text, kind);
        }
        if (iri == null) {
            iri = explicitIri(text, subject, c);
            // issueRaised here means explicitIri rejected the text as an IRI; resetting the flag
            // keeps that report from affecting the next cell.
            if (iri == null && issueRaised) {
                issueRaised = false; // an invalid literal IRI ends this cell, the import continues
                return;
            }
        }
        if (iri == null) {
            // No explicit IRI and no label match: the text becomes a local name, e.g. "Red Wine"
            // encodes to "Red_Wine" in the default or directive namespace.
            String local = encode(text, subject, c);
            if (local.isEmpty()) {
                cellIssue(GenerationResult.Severity.ERROR, c, subject,
                        "'" + text + "' cannot be turned into an entity name");
                return;
            }
            iri = namespaceFor(subject) + local;
            // Only a bare name in the default namespace may be redirected: e.g. if the
            // default-namespace IRI for "Red_Wine" is unknown but the ontology has exactly one
            // class with that local name elsewhere, that class is used.
            if (!existsAs(iri, kind) && !byLabel && !hasNamespaceDirective(subject)) {
                // A name without a prefix: an existing entity with this
                // local name wins over a new one in the default namespace.
                String existing = findByShortName(local, kind, subject, c);
                // Several matches were reported as an error; the cell gets no subject entry, so
                // pass two skips it.
                if (ambiguous) {
                    ambiguous = false;
                    return;
                }
                if (existing != null) {
                    iri = existing;
                }
            }
        }
        if (!existsAs(iri, kind)) {
            // Recording the new entity lets kindsOf, existsAs and findByShortName see it for the
            // rest of the run.
            created.computeIfAbsent(iri, k -> new HashSet<>()).add(kind);
            // Marks the declaration as pending; pass two emits it for the first cell that reaches
            // this IRI.
            declaredSubjects.add(iri);
            if (byLabel) {
                // putIfAbsent keeps the first IRI created for a label, so later rows with the same
                // label reuse it.
                createdByLabel.computeIfAbsent(kind, k -> new HashMap<>()).putIfAbsent(text, iri);
            }
        }
        subjectIris.put(c.key(), iri);
    }

    // --- Pass 2: axioms ---

    private void generateForCell(Cursor c) {
        // No entry means pass one skipped the cell: blank subject, rejected IRI or ambiguous name.
        String subjectIri = subjectIris.get(c.key());
        if (subjectIri == null) {
            return;
        }
        rowsProcessed++;
        RuleAst.TransformationRule rule = c.rule().rule();
        EntityKind kind = rule.kind();
        RuleAst.Value subject = rule.subject();
        // The subject already resolved in pass one, so its text is not blank here.
        String label = hasDirective(subject, "rdfs:label") ? textOf(subject, c) : null;

        List<Resolved> parents = new ArrayList<>();
        for (RuleAst.Clause clause : rule.clauses()) {
            ClauseKind ck = clause.kind();
            // Parents come from the one clause kind matching the subject: SubClassOf for a class,
            // Types for an individual, SubPropertyOf for a property; a datatype subject collects
            // none.
            if ((kind == EntityKind.CLASS && ck == ClauseKind.SUB_CLASS_OF)
                    || (kind == EntityKind.INDIVIDUAL && ck == ClauseKind.TYPES)
                    || (isProperty(kind) && ck == ClauseKind.SUB_PROPERTY_OF)) {
                for (RuleAst.Item item : clause.items()) {
                    // A missing parent class is created by resolveReference; a missing parent
                    // property is an error and is left out.
                    Resolved r = resolveReference(item.value(), targetKindFor(kind, ck), c);
                    if (r != null) {
                        parents.add(r);
                    }
                }
            }
        }
        // remove is true only for the first cell reaching a new IRI, so a subject repeated across
        // rows or rules is declared once and later cells only add their label.
        boolean declare = declaredSubjects.remove(subjectIri);
        // The first parent travels in the create op itself, so it needs no separate axiom op.
        String first = parents.isEmpty() ? null : parents.get(0).iri();
        if (declare) {
            declare(subjectIri, kind, label, first, c);
        } else if (label != null) {
            // Not declared here: the label is added as an annotation.
            annotation(subjectIri, RDFS_LABEL, label, null, null, c);
        }
        for (int i = 0; i < parents.size(); i++) {
            if (i == 0 && declare) {
                // The declaration already carries this parent, so emitting it again would only
                // repeat the op.
                continue; // declared with this parent
            }
            String target = parents.get(i).iri();
            switch (kind) {
                case CLASS -> emit(op("addSubClassOf", subjectIri, null, null, null, target, null, null, null),
                        "SubClassOf", show(subjectIri) + " SubClassOf " + show(target), c);
                case INDIVIDUAL -> emit(op("addClassAssertion", subjectIri, null, null, null, null, target, null, null),
                        "ClassAssertion", show(subjectIri) + " Type " + show(target), c);
                // Only property subjects reach the default branch, because a datatype subject
                // never collects parents.
                default -> emit(op("addSubPropertyOf", subjectIri, null, null, null, target, null, null, null),
                        "SubPropertyOf", show(subjectIri) + " SubPropertyOf " + show(target), c);
            }
        }

        // Parent clauses were handled above and fall into the empty default here.
        for (RuleAst.Clause clause : rule.clauses()) {
            switch (clause.kind()) {
                case FACTS -> clause.items().forEach(item -> fact(subjectIri, item, c));
                case ANNOTATIONS -> clause.items().forEach(item -> annotationItem(subjectIri, item, c));
                case EQUIVALENT_TO, DISJOINT_WITH -> clause.items().forEach(item -> {
                    // Targets are resolved as classes, so a missing one is created and reported
                    // with a warning.
                    Resolved t = resolveReference(item.value(), EntityKind.CLASS, c);
                    if (t != null) {
                        boolean eq = clause.kind() == ClauseKind.EQUIVALENT_TO;
                        emit(op(eq ? "addEquivalentClass" : "addDisjointWith", subjectIri, null, null, null,
                                        t.iri(), null, null, null), eq ? "EquivalentClasses" : "DisjointClasses",
                                show(subjectIri) + (eq ? " EquivalentTo " : " DisjointWith ") + show(t.iri()), c);
                    }
                });
                case SAME_AS, DIFFERENT_FROM -> clause.items().forEach(item -> {
                    Resolved t = resolveReference(item.value(), EntityKind.INDIVIDUAL, c);
                    if (t != null) {
                        boolean same = clause.kind() == ClauseKind.SAME_AS;
                        emit(op(same ? "addSameIndividual" : "addDifferentIndividual", subjectIri, null, null, null,
                                        t.iri(), null, null, null), same ? "SameIndividual" : "DifferentIndividuals",
                                show(subjectIri) + (same ? " SameAs " : " DifferentFrom ") + show(t.iri()), c);
                    }
                });
                case DOMAIN -> clause.items().forEach(item -> {
                    Resolved t = resolveReference(item.value(), EntityKind.CLASS, c);
                    if (t != null) {
                        emit(op("addPropertyDomain", subjectIri, null, null, null, t.iri(), null, null, null),
                                "PropertyDomain", show(subjectIri) + " Domain " + show(t.iri()), c);
                    }
                });
                case RANGE -> clause.items().forEach(item -> range(subjectIri, kind, item, c));
                case INVERSE_OF -> clause.items().forEach(item -> {
                    // Only an existing object property, or one created by this import, is accepted
                    // as the inverse.
                    Resolved t = resolveProperty(item.value(), c, Set.of(EntityKind.OBJECT_PROPERTY));
                    if (t != null) {
                        emit(op("addInverseProperty", subjectIri, null, null, null, t.iri(), null, null, null),
                                "InverseObjectProperties", show(subjectIri) + " InverseOf " + show(t.iri()), c);
                    }
                });
                case CHARACTERISTICS -> clause.items().forEach(item -> {
                    // The characteristic name is mapped through CHARACTERISTIC_IRIS, e.g.
                    // "Transitive" becomes the owl:TransitiveProperty IRI carried as the op's
                    // target.
                    String name = ((RuleAst.Name) item.value()).text();
                    emit(op("addCharacteristic", subjectIri, null, null, null, CHARACTERISTIC_IRIS.get(name),
                                    null, null, null), "PropertyCharacteristic",
                            show(subjectIri) + " Characteristics " + name, c);
                });
                default -> {
                }
            }
        }
    }

    private static EntityKind targetKindFor(EntityKind subject, ClauseKind clause) {
        if (clause == ClauseKind.SUB_PROPERTY_OF) {
            // SubPropertyOf keeps the subject's own property kind, so a data property's parent
            // must be a data property.
            return subject;                       // a property's parent is of its own kind
        }
        return EntityKind.CLASS;                  // SubClassOf of a class, Type of an individual
    }

    private static boolean isProperty(EntityKind kind) {
        return kind == EntityKind.OBJECT_PROPERTY || kind == EntityKind.DATA_PROPERTY
                || kind == EntityKind.ANNOTATION_PROPERTY;
    }

    /** Declaration axiom with optional parent and label. */
    private void declare(String iri, EntityKind kind, String label, String parent, Cursor c) {
        String s = show(iri);
        switch (kind) {
            case CLASS -> {
                // A class without a parent is created under owl:Thing, but only an explicit parent
                // is listed as a SubClassOf axiom.
                String p = parent != null ? parent : OWL_THING;
                emit(create("createClass", iri, label, p, null), "Declaration", "Class: " + s, c);
                if (parent != null) {
                    // axiom, not emit: the parent is already in the create op, so only the display
                    // line is added.
                    axiom("SubClassOf", s + " SubClassOf " + show(parent), c);
                }
            }
            case INDIVIDUAL -> {
                // An individual's type goes into the classIri slot of the create op; with no type
                // named it is typed as owl:Thing.
                String type = parent != null ? parent : OWL_THING;
                emit(create("createIndividual", iri, label, null, type), "Declaration", "Individual: " + s, c);
                if (parent != null) {
                    axiom("ClassAssertion", s + " Type " + show(parent), c);
                }
            }
            case OBJECT_PROPERTY, DATA_PROPERTY, ANNOTATION_PROPERTY -> {
                String createOp = switch (kind) {
                    case OBJECT_PROPERTY -> "createObjectProperty";
                    case DATA_PROPERTY -> "createDataProperty";
                    default -> "createAnnotationProperty";
                };
                // A property may be created without a parent, which then stays null in the op.
                emit(create(createOp, iri, label, parent, null), "Declaration", kind.keyword() + ": " + s, c);
                if (parent != null) {
                    axiom("SubPropertyOf", s + " SubPropertyOf " + show(parent), c);
                }
            }
            case DATATYPE -> emit(create("createDatatype", iri, label, null, null), "Declaration", "Datatype: " + s, c);
        }
        // The label also travels in the create op; this line only lists it as an annotation axiom.
        if (label != null) {
            axiom("AnnotationAssertion", s + " rdfs:label " + showLiteral(label, null, null), c);
        }
    }

    private void fact(String subjectIri, RuleAst.Item item, Cursor c) {
        // A LinkedHashSet keeps this order, so resolveProperty tries data, then object, then
        // annotation properties.
        Resolved property = resolveProperty(item.property(), c, new LinkedHashSet<>(List.of(EntityKind.DATA_PROPERTY,
                EntityKind.OBJECT_PROPERTY, EntityKind.ANNOTATION_PROPERTY)));
        if (property == null) {
            return;
        }
        switch (property.kind()) {
            case OBJECT_PROPERTY -> {
                // The value is resolved as an individual, so a missing one is created and reported
                // with a warning.
                Resolved target = resolveReference(item.value(), EntityKind.INDIVIDUAL, c);
                if (target != null) {
                    emit(op("addObjectPropertyAssertion", subjectIri, null, property.iri(), null, target.iri(),
                                    null, null, null), "ObjectPropertyAssertion",
                            show(subjectIri) + " " + show(property.iri()) + " " + show(target.iri()), c);
                }
            }
            case DATA_PROPERTY -> {
                LiteralValue lit = literalOf(item.value(), c);
                if (lit == null) {
                    return;
                }
                String datatype = lit.datatype();
                String range = rangeOf(property.iri());
                // An untyped value without a language takes a concrete range, e.g. a data property
                // with range xsd:integer and cell "42" gives "42"^^xsd:integer, which is then
                // checked below.
                if (datatype == null && lit.language() == null && range != null && isConcreteDatatype(range)) {
                    // an untyped value is typed by the property's range
                    datatype = range;
                } else if (datatype != null && range != null && isConcreteDatatype(range)
                        && !datatype.equals(range)) {
                    // Not an error, but reported.
                    ruleIssue(GenerationResult.Severity.WARNING, c, item.value(),
                            show(property.iri()) + " has range " + show(range)
                            + " but the rule types its values as " + show(datatype));
                }
                if (!validLexical(lit.text(), datatype, c, item.value())) {
                    return;
                }
                // Runs after validLexical, so an xsd:decimal value reaching canonical is in that
                // datatype's lexical space.
                String text = canonical(lit.text(), datatype);
                emit(op("addDataPropertyAssertion", subjectIri, null, property.iri(), text, null, null,
                                lit.language(), datatype), "DataPropertyAssertion",
                        show(subjectIri) + " " + show(property.iri()) + " " + showLiteral(text, datatype, lit.language()), c);
            }
            // An annotation property takes any literal, with no range check.
            default -> annotation(subjectIri, property.iri(), item.value(), c);
        }
    }

    private void annotationItem(String subjectIri, RuleAst.Item item, Cursor c) {
        // The Annotations clause accepts only annotation properties, unlike Facts, which accepts
        // any property kind.
        Resolved property = resolveProperty(item.property(), c, Set.of(EntityKind.ANNOTATION_PROPERTY));
        if (property != null) {
            annotation(subjectIri, property.iri(), item.value(), c);
        }
    }

    private void annotation(String subjectIri, String propertyIri, RuleAst.Value value, Cursor c) {
        LiteralValue lit = literalOf(value, c);
        // A blank value, an unknown datatype or an invalid lexical form each end the item; the
        // reason has already been reported.
        if (lit == null || !validLexical(lit.text(), lit.datatype(), c, value)) {
            return;
        }
        annotation(subjectIri, propertyIri, canonical(lit.text(), lit.datatype()), lit.language(), lit.datatype(), c);
    }

    /**
     * Emits the op and its display line from already-resolved parts; shared by label annotations
     * and annotation items.
     */
    private void annotation(String subjectIri, String propertyIri, String text, String language, String datatype,
                            Cursor c) {
        emit(op("addAnnotation", subjectIri, null, propertyIri, text, null, null, language, datatype),
                "AnnotationAssertion",
                show(subjectIri) + " " + show(propertyIri) + " " + showLiteral(text, datatype, language), c);
    }

    private void range(String subjectIri, EntityKind kind, RuleAst.Item item, Cursor c) {
        String target;
        // A data property's range must be written as an IRI or prefixed name, e.g. "xsd:decimal";
        // a bare word like "decimal" is rejected.
        if (kind == EntityKind.DATA_PROPERTY) {
            String text = textOf(item.value(), c);
            if (text == null) {
                return;
            }
            target = explicitIri(text, item.value(), c);
            if (target == null) {
                // If explicitIri already reported the text, a second message for the same cell is
                // avoided.
                if (!issueRaised) {
                    cellIssue(GenerationResult.Severity.ERROR, c, item.value(), "'" + text + "' is not a datatype; use e.g. xsd:decimal");
                }
                issueRaised = false;
                return;
            }
            // The IRI must be an OWL 2 built-in datatype or one declared in the ontology or this
            // import.
            if (!isDatatype(target)) {
                cellIssue(GenerationResult.Severity.ERROR, c, item.value(), show(target) + " is not a datatype");
                return;
            }
        } else if (kind == EntityKind.OBJECT_PROPERTY) {
            // An object property's range is a class, created if it is not in the ontology.
            Resolved t = resolveReference(item.value(), EntityKind.CLASS, c);
            if (t == null) {
                return;
            }
            target = t.iri();
        } else {
            // Annotation property: an explicit IRI, else a name in the value's namespace.
            String text = textOf(item.value(), c);
            if (text == null) {
                return;
            }
            target = explicitIri(text, item.value(), c);
            if (target == null) {
                // Clears any flag explicitIri set, so a rejected IRI text falls back to an encoded
                // name instead of ending the item.
                issueRaised = false;
                target = namespaceFor(item.value()) + encode(text, item.value(), c);
            }
        }
        emit(op("addPropertyRange", subjectIri, null, null, null, target, null, null, null), "PropertyRange",
                show(subjectIri) + " Range " + show(target), c);
    }

    // --- Reference resolution ---

    private record Resolved(String iri, EntityKind kind) {
    }

    /** An entity of the expected kind; a missing class or individual is created, anything else is an error. */
    private Resolved resolveReference(RuleAst.Value value, EntityKind expected, Cursor c) {
        String text = textOf(value, c);
        // A blank cell yields nothing; textOf has already reported it if its directives ask for
        // that.
        if (text == null) {
            return null;
        }
        // Targets of these clauses are entities, so a quoted literal in the rule is refused.
        if (value instanceof RuleAst.Literal) {
            cellIssue(GenerationResult.Severity.ERROR, c, value, "Expected a name, not a \"literal\"");
            return null;
        }
        String iri = explicitIri(text, value, c);
        if (iri == null && issueRaised) {
            issueRaised = false;
            return null;
        }
        boolean byLabel = hasDirective(value, "rdfs:label");
        if (iri == null) {
            // With rdfs:label only labels are searched; otherwise the text is tried as a name in
            // its namespace, then as a unique short name.
            iri = byLabel ? findByLabel(text, expected) : findByName(text, value, expected, c);
            if (ambiguous) {
                ambiguous = false;
                return null;
            }
        }
        // A name written in the rule text may also be a class or property label, e.g. "Red Wine";
        // cell values and individuals are not looked up by label.
        if (iri == null && !byLabel && !(value instanceof RuleAst.CellReference)
                && expected != EntityKind.INDIVIDUAL) {
            // A name written in the rule may also be a label.
            iri = findByLabel(text, expected);
        }
        if (iri == null) {
            String local = encode(text, value, c);
            if (local.isEmpty()) {
                cellIssue(GenerationResult.Severity.ERROR, c, value, "'" + text + "' cannot be turned into an entity name");
                return null;
            }
            // Nothing matched: a new IRI is built from the encoded text in the value's namespace.
            iri = namespaceFor(value) + local;
        }
        boolean existsAtAll = exists(iri);
        // Only classes and individuals may be created by a reference; any other kind must already
        // exist in some form.
        if (!existsAtAll && expected != EntityKind.CLASS && expected != EntityKind.INDIVIDUAL) {
            cellIssue(GenerationResult.Severity.ERROR, c, value, show(iri)
                    + " is not in the ontology");
            return null;
        }
        // An IRI that exists only as another kind is given the expected kind too, without a
        // warning; a wholly new one is created and warned about.
        if (!existsAs(iri, expected)) {
            created.computeIfAbsent(iri, k -> new HashSet<>()).add(expected);
            if (byLabel) {
                createdByLabel.computeIfAbsent(expected, k -> new HashMap<>()).putIfAbsent(text, iri);
            }
            String label = byLabel ? text : null;
            // Declared at once, in whichever pass is running; being in created now, later
            // references to it skip this branch.
            declare(iri, expected, label, null, c);
            if (!existsAtAll) {
                ruleIssue(GenerationResult.Severity.WARNING, c, value,
                        (expected == EntityKind.CLASS ? "Class " : "Individual ") + show(iri)
                        + " is not in the ontology and will be created");
            }
        }
        return new Resolved(iri, expected);
    }

    /** A property of one of the allowed kinds: existing, or created by this import; never created here. */
    private Resolved resolveProperty(RuleAst.Value value, Cursor c, Set<EntityKind> allowed) {
        String text = textOf(value, c);
        if (text == null) {
            return null;
        }
        String iri = explicitIri(text, value, c);
        if (iri == null && issueRaised) {
            issueRaised = false;
            return null;
        }
        if (iri == null) {
            // Each allowed kind is tried in order, name before label, e.g. "age" first as a data
            // property name, then as a data property label, then as an object property.
            for (EntityKind k : allowed) {
                iri = findByName(text, value, k, c);
                if (ambiguous) {
                    ambiguous = false;
                    return null;
                }
                if (iri == null) {
                    iri = findByLabel(text, k);
                }
                if (iri != null) {
                    break;
                }
            }
        }
        if (iri == null) {
            ruleIssue(GenerationResult.Severity.ERROR, c, value, "Property '" + text + "' is not in the ontology. "
                    + "Create it first, or add a DataProperty:/ObjectProperty: rule for it");
            return null;
        }
        // Also confirms that an explicit IRI is a property of an allowed kind; the first allowed
        // kind in data, object, annotation order is taken.
        EntityKind kind = propertyKind(iri, allowed);
        if (kind == null) {
            ruleIssue(GenerationResult.Severity.ERROR, c, value, show(iri) + " is not "
                    + (allowed.size() == 1 ? "an annotation property" : "a data, object or annotation property"));
            return null;
        }
        return new Resolved(iri, kind);
    }

    /** The first allowed kind the IRI has: data, then object, then annotation property. */
    private EntityKind propertyKind(String iri, Set<EntityKind> allowed) {
        // Kinds from the ontology, this import and the built-in annotation vocabulary all count.
        Set<EntityKind> kinds = kindsOf(iri);
        for (EntityKind k : List.of(EntityKind.DATA_PROPERTY, EntityKind.OBJECT_PROPERTY,
                EntityKind.ANNOTATION_PROPERTY)) {
            if (allowed.contains(k) && kinds.contains(k)) {
                return k;
            }
        }
        return null;
    }

    /**
     * The IRI the text writes out (full IRI or prefixed name), or null.
     * An IRI that is not safe is reported, sets {@link #issueRaised} and
     * yields null.
     */
    private String explicitIri(String text, RuleAst.Value value, Cursor c) {
        String iri = explicitIriUnchecked(text, value, c);
        if (iri != null && !isSafeIri(iri)) {
            cellIssue(GenerationResult.Severity.ERROR, c, value,
                    "'" + iri + "' is not a valid IRI (it contains spaces or one of < > \" { } | ^ ` \\)");
            issueRaised = true;
            return null;
        }
        return iri;
    }

    /**
     * A full IRI, or a prefixed name expanded.  A cell value is only taken as
     * a prefixed name when its prefix is defined; a name in the rule always
     * is, and an undefined prefix there is reported.
     */
    private String explicitIriUnchecked(String text, RuleAst.Value value, Cursor c) {
        // A full IRI written in the rule is returned unchanged; the caller still checks it for
        // unsafe characters.
        if (value instanceof RuleAst.Name name && name.form() == RuleAst.NameForm.FULL_IRI) {
            return text;
        }
        // A quoted name is always a plain name, never an IRI.
        if (value instanceof RuleAst.Name name && name.form() == RuleAst.NameForm.QUOTED) {
            return null;
        }
        // Either a full match of ABSOLUTE_IRI or a text that merely starts with a scheme is
        // returned as written at the end, e.g. "urn:isbn:123"; everything else is tried as a
        // prefixed name.
        if (!ABSOLUTE_IRI.matcher(text).matches() && !IRI_SCHEME.matcher(text).find()) {
            Matcher m = PREFIXED_NAME.matcher(text);
            // A cell value like "abc:def" with an unknown prefix "abc" is treated as a plain name;
            // the same text written in the rule is reported below.
            if (m.matches() && (value instanceof RuleAst.Name
                    || prefixes.containsKey(m.group(1) == null ? "" : m.group(1)))) {
                // A missing prefix group, as in ":Wine", means the empty prefix.
                String prefix = m.group(1) == null ? "" : m.group(1);
                String ns = prefixes.get(prefix);
                if (ns == null) {
                    cellIssue(GenerationResult.Severity.ERROR, c, value,
                            "Prefix '" + prefix + ":' is not defined in this ontology");
                    issueRaised = true;
                    return null;
                }
                return ns + m.group(2);
            }
            return null;                          // not an IRI — looked up as a name
        }
        return text;
    }

    /** A bare name: the entity with that name in the value's namespace, else a unique short-name match. */
    private String findByName(String text, RuleAst.Value value, EntityKind kind, Cursor c) {
        // A null cursor makes mm:uuidEncode seed the name with the text alone, without the cell
        // position.
        String local = encode(text, value, null);
        if (local.isEmpty()) {
            return null;
        }
        String iri = namespaceFor(value) + local;
        // owl:Thing is accepted as a class even though it is never declared.
        if (kindsOf(iri).contains(kind) || (kind == EntityKind.CLASS && OWL_THING.equals(iri))) {
            return iri;
        }
        // A written prefix or namespace is a decision: this local name from
        // this namespace is meant, regardless of what already carries it.
        return hasNamespaceDirective(value) ? null : findByShortName(local, kind, value, c);
    }

    /**
     * Name without a prefix: the entity whose local name matches, if there
     * is exactly one — in the ontology or created by this import.
     */
    private String findByShortName(String local, EntityKind kind, RuleAst.Value value, Cursor c) {
        Set<String> matches = new LinkedHashSet<>();
        // Ontology matches and this import's created entities go into one LinkedHashSet, so the
        // same IRI found in both counts once.
        lookup.byShortName(local).stream()
                .filter(e -> e.kinds().contains(kind))
                .forEach(e -> matches.add(e.iri()));
        created.forEach((iri, kinds) -> {
            // The local name must follow '#' or '/', so "Wine" matches ".../onto#Wine" but not
            // ".../onto#RedWine".
            if (kinds.contains(kind) && (iri.endsWith("#" + local) || iri.endsWith("/" + local))) {
                matches.add(iri);
            }
        });
        if (matches.size() == 1) {
            return matches.iterator().next();
        }
        if (matches.size() > 1) {
            ruleIssue(GenerationResult.Severity.ERROR, c, value, "'" + local
                    + "' matches " + matches.size() + " entities ("
                    + matches.stream().map(this::show).collect(Collectors.joining(", "))
                    + "); write it with a prefix to choose one");
            // The caller must reset this flag and stop handling the value.
            ambiguous = true;
        }
        return null;
    }

    private static boolean hasNamespaceDirective(RuleAst.Value value) {
        return hasDirective(value, "mm:prefix") || hasDirective(value, "mm:namespace");
    }

    private String findByLabel(String label, EntityKind kind) {
        Map<String, String> mine = createdByLabel.get(kind);
        // Labels created earlier in this import win over the ontology's.
        if (mine != null && mine.containsKey(label)) {
            return mine.get(label);
        }
        List<OntologyLookup.KnownEntity> matches = lookup.byLabel(label).stream()
                .filter(e -> e.kinds().contains(kind))
                .toList();
        // Several ontology entities with the same label and kind are not reported; the first one
        // the lookup returns is taken.
        return matches.isEmpty() ? null : matches.get(0).iri();
    }

    private boolean exists(String iri) {
        // True for any kind at all, for owl:Thing and for built-in datatypes.
        return !kindsOf(iri).isEmpty() || OWL_THING.equals(iri) || isDatatype(iri);
    }

    private boolean existsAs(String iri, EntityKind kind) {
        // For the datatype kind, a built-in datatype counts even if never declared.
        return kindsOf(iri).contains(kind) || (kind == EntityKind.DATATYPE && isDatatype(iri));
    }

    /**
     * Every kind the IRI denotes — in the ontology, created by this import,
     * or built in; an IRI may denote several kinds at once.
     */
    private Set<EntityKind> kindsOf(String iri) {
        Set<EntityKind> kinds = new HashSet<>(created.getOrDefault(iri, Set.of()));
        lookup.byIri(iri).ifPresent(e -> kinds.addAll(e.kinds()));
        // E.g. any IRI in the SKOS or Dublin Core namespaces counts as an annotation property even
        // when undeclared.
        if (BUILT_IN_ANNOTATION_PROPERTIES.contains(iri)
                || BUILT_IN_ANNOTATION_NAMESPACES.stream().anyMatch(iri::startsWith)) {
            kinds.add(EntityKind.ANNOTATION_PROPERTY);
        }
        if (OWL_THING.equals(iri)) {
            kinds.add(EntityKind.CLASS);
        }
        return kinds;
    }

    /** The property's declared data range in the ontology, or null. */
    private String rangeOf(String propertyIri) {
        // Only the ontology's recorded data range is read; properties created by this import have
        // none here.
        return lookup.byIri(propertyIri)
                .map(OntologyLookup.KnownEntity::dataRange).orElse(null);
    }

    /** An OWL 2 built-in datatype or a declared one. */
    private boolean isDatatype(String iri) {
        return OWL2Datatype.isBuiltIn(IRI.create(iri)) || kindsOf(iri).contains(EntityKind.DATATYPE);
    }

    private static boolean isConcreteDatatype(String iri) {
        // rdfs:Literal, rdf:PlainLiteral and rdf:langString are left out, so they neither type an
        // untyped value nor trigger a lexical check.
        if (!OWL2Datatype.isBuiltIn(IRI.create(iri))) {
            return false;
        }
        OWL2Datatype dt = OWL2Datatype.getDatatype(IRI.create(iri));
        return dt != OWL2Datatype.RDFS_LITERAL
                && dt != OWL2Datatype.RDF_PLAIN_LITERAL
                && dt != OWL2Datatype.RDF_LANG_STRING;
    }

    /** A literal with its datatype as a full IRI, or its language tag. */
    private record LiteralValue(String text, String datatype, String language) {
    }

    private LiteralValue literalOf(RuleAst.Value value, Cursor c) {
        if (value instanceof RuleAst.Literal l) {
            // A literal in the rule is typed only by its own datatype, expanded through the
            // prefixes.
            String dt = l.datatype() == null ? null : expandDatatype(l.datatype(), c, value);
            if (l.datatype() != null && dt == null) {
                // expandDatatype has already reported it.
                return null;                          // unknown datatype — reported, skipped
            }
            return new LiteralValue(l.text(), dt, l.language());
        }
        String text = textOf(value, c);
        if (text == null) {
            return null;
        }
        String datatype = null;
        String language = null;
        if (value instanceof RuleAst.CellReference ref) {
            // Directives apply in written order, so a later one overrides an earlier one, e.g.
            // xsd:integer followed by rdf:PlainLiteral leaves the value untyped.
            for (RuleAst.Directive d : ref.directives()) {
                String n = d.name();
                if (n.startsWith("xsd:")) {
                    datatype = XSD + n.substring(4);
                } else if ("rdfs:Literal".equals(n)) {
                    datatype = RDFS + "Literal";
                } else if ("rdf:PlainLiteral".equals(n) || "rdf:langString".equals(n)) {
                    datatype = null;                  // untyped / language-tagged
                } else if ("lang".equals(n) || "xml:lang".equals(n)) {
                    language = d.argument();
                }
            }
        }
        // A datatype and a language can only both be set from cell directives, since the check
        // covers no rule literal.
        if (datatype != null && language != null) {
            ruleIssue(GenerationResult.Severity.ERROR, c, value, "A value cannot have both a datatype and a language tag");
            return null;
        }
        return new LiteralValue(text, datatype, language);
    }

    private String expandDatatype(String datatype, Cursor c, RuleAst.Value at) {
        String iri;
        // An absolute IRI is taken as it stands; otherwise the part before the first colon must be
        // a known prefix, e.g. "xsd:int" becomes the XSD namespace plus "int".
        if (ABSOLUTE_IRI.matcher(datatype).matches()) {
            iri = datatype;
        } else {
            int colon = datatype.indexOf(':');
            String ns = colon < 0 ? null : prefixes.get(datatype.substring(0, colon));
            // A datatype with no colon, or an unknown prefix, leaves iri null and is reported
            // below.
            iri = ns == null ? null : ns + datatype.substring(colon + 1);
        }
        if (iri == null || !isSafeIri(iri)) {
            ruleIssue(GenerationResult.Severity.ERROR, c, at, "Unknown datatype " + datatype);
            return null;
        }
        return iri;
    }

    /** Lexical-space check, for concrete OWL 2 built-in datatypes only. */
    private boolean validLexical(String text, String datatype, Cursor c, RuleAst.Value at) {
        // Untyped values and the non-concrete literal types are accepted as they are.
        if (datatype == null || !isConcreteDatatype(datatype)) {
            return true;
        }
        OWL2Datatype dt = OWL2Datatype.getDatatype(IRI.create(datatype));
        if (dt.isInLexicalSpace(text)) {
            return true;
        }
        // The message names the datatype and, for common ones, adds a hint about the expected
        // form.
        cellIssue(GenerationResult.Severity.ERROR, c, at, "'" + text + "' is not a valid "
                + show(datatype) + hint(dt));
        return false;
    }

    /**
     * xsd:decimal values in canonical form: trailing zeros stripped, at least
     * one fraction digit.  Other values are returned unchanged.
     */
    static String canonical(String text, String datatype) {
        if (!(XSD + "decimal").equals(datatype)) {
            return text;
        }
        // E.g. "23.700" gives 23.7; "100" strips to 1E+2 with scale -2, which setScale(1) turns
        // back into "100.0", so the value is never written in exponent form.
        BigDecimal value = new BigDecimal(text.trim()).stripTrailingZeros();
        return (value.scale() <= 0 ? value.setScale(1) : value).toPlainString();
    }

    private static String hint(OWL2Datatype dt) {
        // Hint appended to the lexical-space error; datatypes not listed get none.
        return switch (dt) {
            case XSD_DATE_TIME, XSD_DATE_TIME_STAMP ->
                    " (expected e.g. 2026-09-02T10:01:00)";
            case XSD_INTEGER, XSD_INT, XSD_LONG, XSD_SHORT, XSD_NON_NEGATIVE_INTEGER, XSD_POSITIVE_INTEGER ->
                    " (expected a whole number)";
            case XSD_DECIMAL, XSD_DOUBLE, XSD_FLOAT ->
                    " (expected a number such as 23.7)";
            case XSD_BOOLEAN -> " (expected true or false)";
            default -> "";
        };
    }

    // --- Values from the grid ---

    /** The text a name, literal or cell denotes; null for a blank cell. */
    private String textOf(RuleAst.Value value, Cursor c) {
        if (value instanceof RuleAst.Name n) {
            return n.text();
        }
        if (value instanceof RuleAst.Literal l) {
            return l.text();
        }
        RuleAst.CellReference ref = (RuleAst.CellReference) value;
        // A reference to another sheet reads that sheet, which prepare has already checked exists;
        // otherwise the rule's own sheet is read.
        SpreadsheetWorkbook.Sheet sheet = ref.sheet() != null
                ? workbook.sheet(ref.sheet()) : c.rule().sheet();
        // A current-column or current-row reference follows the cursor; otherwise the fixed
        // position written in the rule is used.
        int col = ref.currentColumn() ? c.column() : ref.sheetColumn();
        int row = ref.currentRow() ? c.row() : ref.row();
        String text = sheet.cell(row, col);
        // Text directives apply in written order, e.g. mm:trim then mm:toUpperCase turn " red "
        // into "RED"; a cell of spaces under mm:trim becomes empty.
        for (RuleAst.Directive d : ref.directives()) {
            text = switch (d.name()) {
                case "mm:trim" -> text.trim();
                case "mm:toUpperCase" -> text.toUpperCase(Locale.ROOT);
                case "mm:toLowerCase" -> text.toLowerCase(Locale.ROOT);
                // Prepend and append leave an empty text empty, so a blank cell stays blank and is
                // still handled as empty below.
                case "mm:prepend" -> text.isEmpty() ? text : d.argument() + text;
                case "mm:append" -> text.isEmpty() ? text : text + d.argument();
                case "mm:replace" -> text.replace(d.arguments().get(0), d.arguments().get(1));
                default -> text;
            };
        }
        if (!text.isEmpty()) {
            return text;
        }
        // The cell address in the form "Sheet2!B7", or "B7" on the rule's own sheet.
        String where = (ref.sheet() != null ? ref.sheet() + "!" : "")
                + SpreadsheetParserService.columnLetter(col) + row;
        // Identity comparison: only the rule's own subject value counts, not an equal value
        // elsewhere in the rule.
        boolean isSubject = value == c.rule().rule().subject();
        // mm:ErrorIfEmptyLocation always reports; mm:SkipIfEmptyLocation silences; otherwise a
        // blank subject warns that the row was skipped and other blanks warn only with
        // mm:WarningIfEmptyLocation.
        if (hasDirective(value, "mm:ErrorIfEmptyLocation")) {
            issue(GenerationResult.Severity.ERROR, c, where, "Cell " + where + " is empty", value);
        } else if (!hasDirective(value, "mm:SkipIfEmptyLocation")) {
            if (isSubject) {
                issue(GenerationResult.Severity.WARNING, c, where,
                        "Cell " + where + " is empty, so this row was skipped", value);
            } else if (hasDirective(value, "mm:WarningIfEmptyLocation")) {
                issue(GenerationResult.Severity.WARNING, c, where,
                        "Cell " + where + " is empty and was skipped", value);
            }
        }
        return null;
    }

    private static boolean hasDirective(RuleAst.Value value, String name) {
        // Only cell references carry directives; names and literals never match.
        return value instanceof RuleAst.CellReference ref
                && ref.directives().stream().anyMatch(d -> d.name().equals(name));
    }

    /** The namespace for a new name: the first mm:namespace or mm:prefix directive, else the default one. */
    private String namespaceFor(RuleAst.Value value) {
        if (value instanceof RuleAst.CellReference ref) {
            // The first namespace or prefix directive in written order wins; the prefix was
            // checked in checkDirectives.
            for (RuleAst.Directive d : ref.directives()) {
                if ("mm:namespace".equals(d.name())) {
                    return d.argument();
                }
                if ("mm:prefix".equals(d.name())) {
                    return prefixes.get(d.argument());
                }
            }
        }
        return defaultNamespace;
    }

    private String encode(String text, RuleAst.Value value, Cursor c) {
        String t = text.trim();
        if (hasDirective(value, "mm:uuidEncode")) {
            // derived from the content and, when known, the cell position
            String seed = (c == null ? "" : c.rule().sheet().name() + "!" + c.row() + ":" + c.column() + ":") + t;
            return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        }
        if (hasDirective(value, "mm:hashEncode")) {
            // The first 32 hex characters, i.e. the first 16 bytes of the digest.
            return sha256(t).substring(0, 32);
        }
        // Splits on runs of anything other than letters, digits, '_', '.' and '-'; text with none
        // of those yields an empty name.
        String[] words = t.split("[^\\p{L}\\p{N}_.-]+");
        StringBuilder sb = new StringBuilder();
        boolean camel = hasDirective(value, "mm:camelCaseEncode");
        for (String w : words) {
            if (w.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                // Camel case capitalises each word after the first, e.g. "red wine list" becomes
                // "redWineList"; by default the words are joined as "red_wine_list".
                if (camel) {
                    sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
                    continue;
                }
                sb.append('_');
            }
            sb.append(w);
        }
        return sb.toString();
    }

    private static String sha256(String s) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Two lowercase hex digits per byte, 64 characters in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    // --- Ops and collectors ---

    private static OntologyMutationService.MutationOp op(String type, String iri, String label, String property,
                                                         String value, String target, String classIri,
                                                         String language, String datatype) {
        // Fills the positional fields of MutationOp used by axiom ops; the label and parent slots
        // and the rest stay null.
        return new OntologyMutationService.MutationOp(type, iri, label, null, property, value, target,
                classIri, null, null, null, null, language, datatype, null);
    }

    private static OntologyMutationService.MutationOp create(String type, String iri, String label,
                                                             String parent, String classIri) {
        // Fills the fields used by create ops: label, parent in the fourth slot and, for
        // individuals, the type as classIri.
        return new OntologyMutationService.MutationOp(type, iri, label, parent, null, null, null,
                classIri, null, null, null, null, null, null, null);
    }

    private void emit(OntologyMutationService.MutationOp op, String axiomType, String text, Cursor c) {
        if (tooLarge) {
            return;
        }
        // The op is added before the display line, which axiom deduplicates separately.
        ops.add(op);
        axiom(axiomType, text, c);
    }

    private void axiom(String type, String text, Cursor c) {
        String key = type + "|" + text;
        // Checked before the cap, so repeats of an existing axiom never trip the limit.
        if (axioms.containsKey(key)) {
            return;
        }
        // The cap counts distinct axioms; reaching it sets tooLarge, which stops both passes and
        // every later emit.
        if (axioms.size() >= MAX_AXIOMS) {
            tooLarge = true;
            issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, c.rule().number(),
                    c.rule().sheet().name(), null, null,
                    "The rules generate more than " + MAX_AXIOMS + " axioms; split the import", null, null));
            return;
        }
        axioms.put(key, new GenerationResult.Axiom(type, text, c.rule().number(), c.rule().sheet().name(), c.row()));
    }

    private void cellIssue(GenerationResult.Severity severity, Cursor c, RuleAst.Value at, String message) {
        String cell = null;
        if (at instanceof RuleAst.CellReference ref) {
            // The address is worked out the same way textOf finds the cell, so issues point at the
            // cell that was read.
            int col = ref.currentColumn() ? c.column() : ref.sheetColumn();
            int row = ref.currentRow() ? c.row() : ref.row();
            cell = (ref.sheet() != null ? ref.sheet() + "!" : "")
                    + SpreadsheetParserService.columnLetter(col) + row;
        }
        issue(severity, c, cell, message, at);
    }

    /** Reported once per rule and message, without a row or cell. */
    private void ruleIssue(GenerationResult.Severity severity, Cursor c, RuleAst.Value at, String message) {
        // Keyed without row or cell, so a message repeated on every row of a rule appears once.
        String key = c.rule().number() + "|" + message;
        if (issueKeys.add(key)) {
            issues.add(new GenerationResult.Issue(severity, c.rule().number(), c.rule().sheet().name(),
                    null, null, message, at == null ? null : at.line(), at == null ? null : at.column()));
        }
    }

    /** Reported once per rule, row, cell and message. */
    private void issue(GenerationResult.Severity severity, Cursor c, String cell, String message, RuleAst.Value at) {
        // Keyed by rule, row, cell and message, so the same problem on different rows is reported
        // on each.
        String key = c.rule().number() + "|" + c.row() + "|" + cell + "|" + message;
        if (issueKeys.add(key)) {
            issues.add(new GenerationResult.Issue(severity, c.rule().number(), c.rule().sheet().name(),
                    c.row(), cell, message, at == null ? null : at.line(), at == null ? null : at.column()));
        }
    }

    private void ruleError(int number, String sheet, String message) {
        // Not deduplicated, since it serves rule-level errors raised once per rule during
        // preparation.
        issues.add(new GenerationResult.Issue(GenerationResult.Severity.ERROR, number, sheet, null, null,
                message, null, null));
    }

    // --- Rendering ---

    /** Short form: the local name in the default namespace, else the longest prefixed name, else {@code <IRI>}. */
    String show(String iri) {
        if (iri == null) {
            return "?";
        }
        if (iri.startsWith(defaultNamespace) && iri.length() > defaultNamespace.length()) {
            return iri.substring(defaultNamespace.length());
        }
        String bestPrefix = null;
        String bestNs = "";
        for (Map.Entry<String, String> e : prefixes.entrySet()) {
            // The longest matching namespace wins when namespaces nest; the empty prefix is
            // skipped because the default namespace was tried above.
            if (!e.getKey().isEmpty() && iri.startsWith(e.getValue()) && e.getValue().length() > bestNs.length()) {
                bestPrefix = e.getKey();
                bestNs = e.getValue();
            }
        }
        if (bestPrefix != null && iri.length() > bestNs.length()) {
            return bestPrefix + ":" + iri.substring(bestNs.length());
        }
        // No namespace fits, or the IRI is a bare namespace: it is shown in angle brackets.
        return "<" + iri + ">";
    }

    private String showLiteral(String text, String datatype, String language) {
        // Backslashes are escaped before quotes so the added escapes are not doubled, e.g. a"b is
        // shown as "a\"b".
        String quoted = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (language != null) {
            // A language tag wins over a datatype; literalOf never sets both.
            return quoted + "@" + language;
        }
        if (datatype != null) {
            return quoted + "^^" + show(datatype);
        }
        return quoted;
    }
}
