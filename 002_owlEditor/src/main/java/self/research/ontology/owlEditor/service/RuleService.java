/*
 * Manages SWRL rules stored as annotated axioms in a project ontology: it lists them, creates,
 * updates and deletes them, and hands spreadsheet import and export to RuleImporter. For writes,
 * rule text goes to SwrlRuleClient, which returns an axiom document; loadTolerant parses that
 * document, the annotations are stripped and then rebuilt by annotated() with label, comment,
 * category, id and enabled flag. OwlAxiomSparqlWriter turns the result into INSERT DATA or DELETE
 * WHERE, and the Applier runs it with a ChangeOrigin carrying a rule note. Reads go through the
 * OntologyLoader. Rules with no id annotation are addressed by "rule-" ids and get a fresh UUID
 * when updated.
 */
package self.research.ontology.owlEditor.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import self.research.ontology.common.preview.PreviewStamp;
import self.research.ontology.common.rules.DisabledRules;
import self.research.ontology.owlEditor.cache.ProjectOntologyCache;
import self.research.ontology.owlEditor.service.spreadsheet.RuleImportFile;
import self.research.ontology.owlEditor.util.OwlAxiomSparqlWriter;

@Service
public class RuleService {

    /**
     * resolve only tries hash and listed-logic matching for ids that start with this prefix; any
     * other unknown id fails at once.
     */
    private static final String HASH_PREFIX = "rule-";

    /**
     * Supplies the ontology that update, delete and name checks read; the default loader tries the
     * draft graph, then the cache, then a full export.
     */
    public interface OntologyLoader {
        OWLOntology load(String projectId, boolean draft, String userId) throws Exception;
    }

    /**
     * Runs one SPARQL update against the project for the given user and origin; the Spring
     * constructor binds it to applyRawUpdateWithHistory.
     */
    public interface Applier {
        void apply(String projectId, String sparqlUpdate, boolean draft, String userId,
                   String username, ChangeOrigin origin);
    }

    /**
     * Used when no RuleImportLedger bean exists and by the three-argument constructor: exclusive
     * runs the work inline with no locking, byImportId finds nothing, recorded reports every
     * change set as recorded, snapshot and stamp return null, and restore does nothing.
     */
    static final ImportSupport UNSUPPORTED = new ImportSupport() {
        public <T> T exclusive(String p, java.util.concurrent.Callable<T> t) throws Exception {
            return t.call();
        }

        public List<self.research.ontology.owlEditor.model.HistoryChange> byImportId(String p, String id) {
            return List.of();
        }

        public boolean recorded(String p, String id) {
            return true;
        }

        public org.eclipse.rdf4j.model.Model snapshot(String p, boolean d, String u) {
            return null;
        }

        public void restore(String p, boolean d, String u, org.eclipse.rdf4j.model.Model s) {
        }

        public PreviewStamp stamp(String p, boolean d, String u) {
            return null;
        }
    };

    /**
     * Carries the whole RuleImportReport and takes its message from it; the report field is
     * transient, so it is dropped if the exception is serialized.
     */
    public static class ImportStaleException extends RuntimeException {
        private final transient RuleImportReport report;

        public ImportStaleException(RuleImportReport report) {
            super(report.message());
            this.report = report;
        }

        public RuleImportReport report() {
            return report;
        }
    }

    public static class ImportConflictException extends RuntimeException {
        public ImportConflictException(String message) {
            super(message);
        }
    }

    public static class ImportForbiddenException extends RuntimeException {
        public ImportForbiddenException(String message) {
            super(message);
        }
    }

    public static class ImportFailedException extends RuntimeException {
        public ImportFailedException(String message) {
            super(message);
        }
    }

    /**
     * Passed only to RuleImporter; UNSUPPORTED is the do-nothing implementation.
     */
    public interface ImportSupport {
        <T> T exclusive(String projectId, java.util.concurrent.Callable<T> work) throws Exception;

        List<self.research.ontology.owlEditor.model.HistoryChange> byImportId(String projectId, String importId);

        boolean recorded(String projectId, String changeSetId);

        org.eclipse.rdf4j.model.Model snapshot(String projectId, boolean draft, String userId);

        void restore(String projectId, boolean draft, String userId, org.eclipse.rdf4j.model.Model before);

        PreviewStamp stamp(String projectId, boolean draft, String userId);
    }

    /**
     * A null field means "not given": update keeps the stored value for it, and create treats a
     * null enabled as enabled.
     */
    public record RuleInput(String ruleName, String ruleText, String comment, String category, Boolean enabled) {
    }

    /**
     * Thrown by parse; the lists come from the client's parse result, or hold one fixed message
     * when the text yields other than exactly one rule.
     */
    public static class InvalidRuleException extends RuntimeException {
        private final List<String> errors;
        private final List<String> suggestions;

        public InvalidRuleException(String message, List<String> errors, List<String> suggestions) {
            super(message);
            this.errors = errors;
            this.suggestions = suggestions;
        }

        public List<String> errors() {
            return errors;
        }

        public List<String> suggestions() {
            return suggestions;
        }
    }

    /**
     * Thrown by ensureNameFree, which compares trimmed, lower-cased names, so " adult " clashes
     * with "Adult".
     */
    public static class RuleNameTakenException extends RuntimeException {
        public RuleNameTakenException(String name) {
            super("A rule named \"" + name + "\" already exists. Choose a different name.");
        }
    }

    /**
     * Thrown when several unannotated axioms share the targeted logic; a null name just leaves out
     * the "as ..." part of the message.
     */
    public static class RuleAmbiguousException extends RuntimeException {
        public RuleAmbiguousException(String name) {
            super("More than one rule without an id has the same logic"
                    + (name == null ? "" : " as \"" + name + "\"")
                    + ", so Ontocode cannot tell which one you mean. "
                    + "Edit or delete the extra copy in Code View first.");
        }
    }

    /**
     * Thrown by resolve for any id it cannot map to axioms, including a listed rule whose text no
     * longer parses.
     */
    public static class RuleNotFoundException extends RuntimeException {
        public RuleNotFoundException(String id) {
            super("No rule with this id exists in the ontology: " + id);
        }
    }

    private final SwrlRuleClient client;
    private final OntologyLoader loader;
    private final Applier applier;
    private final RuleImporter importer;

    /**
     * Spring entry point: the mutation service is injected lazily, and the cache and ledger are
     * optional; without a ledger, imports run with UNSUPPORTED.
     */
    @Autowired
    public RuleService(SwrlRuleClient client, StorageManager storageManager,
                       SparqlDatasetService datasetService, @Lazy OntologyMutationService mutationService,
                       @Autowired(required = false) ProjectOntologyCache ontologyCache,
                       @Autowired(required = false) RuleImportLedger ledger) {
        this(client, defaultLoader(storageManager, datasetService, ontologyCache),
                mutationService::applyRawUpdateWithHistory,
                ledger == null ? UNSUPPORTED : ledger);
    }

    /**
     * Same as the four-argument form, with UNSUPPORTED import support.
     */
    public RuleService(SwrlRuleClient client, OntologyLoader loader, Applier applier) {
        this(client, loader, applier, UNSUPPORTED);
    }

    /**
     * Every constructor ends here; RuleImporter gets this service plus the same client, loader and
     * applier, so imports read and write the same way single-rule edits do.
     */
    public RuleService(SwrlRuleClient client, OntologyLoader loader, Applier applier,
                       ImportSupport support) {
        this.client = client;
        this.loader = loader;
        this.applier = applier;
        this.importer = new RuleImporter(this, client, loader, applier, support);
    }

    /**
     * The draft-user check runs before anything reaches the importer; accessProblem is passed
     * through unchanged.
     */
    public RuleImportReport importRules(String projectId, boolean draft, String userId, String username,
                                        RuleImportFile file, String importId, String previewStamp,
                                        boolean dryRun, ChangeOrigin origin,
                                        java.util.function.Supplier<String> accessProblem) throws Exception {
        requireDraftUser(draft, userId);
        return importer.run(projectId, draft, userId, username, file, importId, previewStamp,
                dryRun, origin, accessProblem);
    }

    public RuleImporter.Export exportRules(String projectId, boolean draft, String userId) throws Exception {
        requireDraftUser(draft, userId);
        return importer.export(projectId, draft, userId);
    }

    /**
     * Unlike import and export, this skips the draft-user check.
     */
    public Optional<String> importBlocker(String projectId, boolean draft, String userId,
                                          String importedRules) throws Exception {
        return importer.blocker(projectId, draft, userId, importedRules);
    }

    /**
     * A draft request with a non-blank user and a ready draft reads that draft graph; otherwise
     * the shared ontology is used, from the cache if present, else from an RDF/XML export. A draft
     * with no ready draft therefore falls back to the shared ontology.
     */
    private static OntologyLoader defaultLoader(StorageManager storageManager,
                                                SparqlDatasetService datasetService,
                                                ProjectOntologyCache ontologyCache) {
        return (projectId, draft, userId) -> {
            if (draft && userId != null && !userId.isBlank()
                    && datasetService.readyDraft(projectId, userId).isPresent()) {
                String graph = datasetService.getDraftGraphUri(projectId, userId);
                String rdf = datasetService.exportNamedGraph(projectId, graph, RDFFormat.RDFXML);
                // The draft graph comes back as RDF/XML text, and loadTolerant keeps unloadable
                // imports from failing the read.
                return loadTolerant(rdf);
            }
            if (ontologyCache != null) {
                java.util.Optional<ProjectOntologyCache.CachedOntology> cached = ontologyCache.get(projectId);
                if (cached.isPresent()) {
                    return cached.get().ontology();
                }
            }
            var export = storageManager.exportOntology(projectId, "rdfxml");
            // The exported file is parsed by a fresh manager with default loading settings.
            return OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(export.toFile());
        };
    }

    /**
     * Parse an ontology document, silently tolerating {@code owl:imports} that cannot be loaded.
     */
    static OWLOntology loadTolerant(String text) throws Exception {
        // Each call builds a new OWLOntologyManager, so a document is never rejected because an
        // ontology with the same IRI was loaded earlier.
        org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration config =
                new org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration()
                        .setMissingImportHandlingStrategy(
                                org.semanticweb.owlapi.model.MissingImportHandlingStrategy.SILENT);
        return OWLManager.createOWLOntologyManager()
                .loadOntologyFromOntologyDocument(new StringDocumentSource(text), config);
    }

    /**
     * The listing comes from the client, not from the loader, so what it shows depends only on the
     * client.
     */
    public List<Map<String, Object>> list(String projectId, boolean draft, String userId) {
        return client.listEmbedded(projectId, draft, userId);
    }

    public Map<String, Object> create(String projectId, boolean draft, String userId, String username,
                                      RuleInput input, ChangeOrigin origin) throws Exception {
        requireDraftUser(draft, userId);
        String name = requireText(input.ruleName(), "A rule needs a name");
        String text = requireText(input.ruleText(), "A rule needs rule text");
        // Parsing happens before the ontology is loaded, so bad text fails without a load.
        SWRLRule parsed = parse(projectId, name, text);
        OWLOntology ontology = loader.load(projectId, draft, userId);
        // An empty own-set means every existing rule counts against the name.
        ensureNameFree(ontology, name, Set.of());
        // This UUID becomes the rule's id annotation and is returned in the view so later calls
        // can address the rule.
        String id = UUID.randomUUID().toString();
        // Only an explicit false disables; null or true writes no enabled annotation.
        boolean enabled = input.enabled() == null || input.enabled();
        String comment = clean(input.comment());
        String category = clean(input.category());
        SWRLRule rule = annotated(parsed, id, name, comment, category, enabled, Set.of());
        applier.apply(projectId, OwlAxiomSparqlWriter.toInsertData(Set.of(rule)), draft, userId,
                username, noted(origin, name, "added"));
        // name and text are the trimmed values from requireText, not the raw input.
        return view(id, name, text, comment, category, enabled);
    }

    public Map<String, Object> update(String projectId, String ruleId, boolean draft, String userId,
                                      String username, RuleInput input, ChangeOrigin origin) throws Exception {
        requireDraftUser(draft, userId);
        OWLOntology ontology = loader.load(projectId, draft, userId);
        // If resolution matched an unannotated rule, it is "adopted" and stored under a new UUID,
        // because its "rule-" id is derived from content that this update may change.
        Resolved resolved = resolve(projectId, ontology, ruleId, draft, userId);
        Set<SWRLRule> existing = resolved.axioms();
        // The first axiom supplies the defaults for omitted fields; when several annotated axioms
        // share the id, all of them are deleted but only this one's annotations are read.
        SWRLRule old = existing.iterator().next();
        String id = resolved.adopted() ? UUID.randomUUID().toString() : ruleId;
        String oldName = SwrlRuleKeys.name(old).orElse(
                resolved.listedName() != null ? resolved.listedName() : "Rule");
        // A blank name keeps the old one: the stored name, else the listed name, else "Rule".
        String name = input.ruleName() != null && !input.ruleName().isBlank()
                ? input.ruleName().trim() : oldName;
        // A rename is logged only if the rule had a name before; e.g. an unlabelled, unlisted rule
        // (oldName "Rule") given the name "Adult" is logged as "changed", not "renamed".
        boolean renamed = (SwrlRuleKeys.name(old).isPresent() || resolved.listedName() != null)
                && !name.equals(oldName);
        // A null comment keeps the old one, but a blank comment clears it: clean("") gives null,
        // so no rdfs:comment is written.
        String comment = input.comment() != null ? clean(input.comment()) : commentOf(old);
        String category = input.category() != null ? clean(input.category())
                : annotationText(old, DisabledRules.CATEGORY);
        // With no flag given, the current state is kept, read through DisabledRules.isDisabled.
        boolean enabled = input.enabled() != null ? input.enabled() : !DisabledRules.isDisabled(old);
        // The rule's own axioms are excluded, so keeping or re-casing its own name passes.
        ensureNameFree(ontology, name, existing);
        String text = (input.ruleText() != null && !input.ruleText().isBlank()) ? input.ruleText() : null;
        // Without new text, the old logic is reused with its annotations removed, because
        // annotated() rebuilds them all.
        SWRLRule base = text == null ? old.getAxiomWithoutAnnotations() : parse(projectId, name, text);
        SWRLRule updated = annotated(base, id, name, comment, category, enabled, preserved(old));
        // The delete and the insert are joined with ";\n" into one update request, so the old
        // axioms are removed and the new one is written in a single apply call.
        String sparql = OwlAxiomSparqlWriter.toDeleteWhere(new LinkedHashSet<>(existing)) + ";\n"
                + OwlAxiomSparqlWriter.toInsertData(Set.of(updated));
        // Only a request that sets nothing but the enabled flag is logged as turned on/off.
        boolean onlyToggled = input.enabled() != null && text == null
                && isBlank(input.ruleName()) && input.comment() == null && input.category() == null;
        // e.g. a request with only enabled=false gives "turned off", while enabled=false plus a
        // comment gives "changed".
        String action = !onlyToggled
                ? "changed"
                : (enabled ? "turned on" : "turned off");
        // A rename note wins over both the toggle and the "changed" note.
        ChangeOrigin.RuleNote note = renamed
                ? new ChangeOrigin.RuleNote(name, "renamed",
                        "Rule \"" + oldName + "\" renamed to \"" + name + "\"")
                : new ChangeOrigin.RuleNote(name, action);
        applier.apply(projectId, sparql, draft, userId, username,
                (origin == null ? ChangeOrigin.manual() : origin).withRule(note));
        // ruleText in the view is null when the text was not changed.
        return view(id, name, text, comment, category, enabled);
    }

    public void delete(String projectId, String ruleId, boolean draft, String userId,
                       String username, ChangeOrigin origin) throws Exception {
        requireDraftUser(draft, userId);
        OWLOntology ontology = loader.load(projectId, draft, userId);
        Resolved resolved = resolve(projectId, ontology, ruleId, draft, userId);
        Set<SWRLRule> existing = resolved.axioms();
        // Every resolved axiom is deleted; the note names the first one, falling back to the
        // listed name and then "Rule".
        String name = SwrlRuleKeys.name(existing.iterator().next())
                .orElse(resolved.listedName() != null ? resolved.listedName() : "Rule");
        applier.apply(projectId, OwlAxiomSparqlWriter.toDeleteWhere(new LinkedHashSet<>(existing)),
                draft, userId, username, noted(origin, name, "deleted"));
    }

    private static ChangeOrigin noted(ChangeOrigin origin, String name, String action) {
        // A null origin is treated as a manual change.
        ChangeOrigin base = origin == null ? ChangeOrigin.manual() : origin;
        return base.withRule(new ChangeOrigin.RuleNote(name, action));
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static void requireDraftUser(boolean draft, String userId) {
        // Draft changes are stored per user, so a draft write with no user id is refused.
        if (draft && isBlank(userId)) {
            throw new IllegalArgumentException("Sign in to change rules in your draft");
        }
    }

    /** The axioms a request targets, and whether the caller must write them under a fresh id. */
    private record Resolved(Set<SWRLRule> axioms, boolean adopted, String listedName) {
    }

    /**
     * Resolve a rule id to the axioms it names. Annotated rules resolve by id. A {@code rule-...}
     * id resolves against the unannotated rules, first by content hash, then by matching the logic
     * of the listed rule with that id. Anything unmatched throws.
     */
    private Resolved resolve(String projectId, OWLOntology ontology, String ruleId,
                             boolean draft, String userId) {
        // An id found among annotated rules wins outright and is never adopted.
        Set<SWRLRule> annotated = SwrlRuleKeys.rulesFor(ontology, SwrlRuleKeys.keyOf(ruleId));
        if (!annotated.isEmpty()) {
            return new Resolved(annotated, false, null);
        }
        if (ruleId == null || !ruleId.startsWith(HASH_PREFIX)) {
            throw new RuleNotFoundException(ruleId);
        }
        // Only rules without an id annotation can match a "rule-" id.
        List<SWRLRule> candidates = ontology.axioms(AxiomType.SWRL_RULE)
                .filter(rule -> SwrlRuleKeys.ruleId(rule).isEmpty())
                .toList();
        for (SWRLRule candidate : candidates) {
            // The first hash match decides; sameAxiom collects every copy with the same logic,
            // because deleting by one id would be unclear when copies exist.
            if (ruleId.equals(UnannotatedRules.hashId(candidate))) {
                Set<SWRLRule> same = sameAxiom(candidates, candidate);
                if (same.size() > 1) {
                    throw new RuleAmbiguousException(SwrlRuleKeys.name(candidate).orElse(null));
                }
                return new Resolved(same, true, null);
            }
        }
        // Fallback for a listed id that no longer matches a content hash: the client's listed
        // entry with this id is parsed again and matched by logic.
        Map<String, Object> listed = client.listEmbedded(projectId, draft, userId).stream()
                .filter(item -> ruleId.equals(String.valueOf(item.get("id"))))
                .findFirst()
                .orElseThrow(() -> new RuleNotFoundException(ruleId));
        Object text = listed.get("ruleText");
        if (text == null || String.valueOf(text).isBlank()) {
            throw new RuleNotFoundException(ruleId);
        }
        SWRLRule parsed;
        try {
            // The listed name is only used for parsing; a null name reaches the client as the
            // string "null". Any parse failure is reported as not found.
            parsed = parse(projectId, String.valueOf(listed.get("ruleName")), String.valueOf(text));
        } catch (Exception e) {
            throw new RuleNotFoundException(ruleId);
        }
        String wanted = UnannotatedRules.shape(parsed);
        // Rules are compared by UnannotatedRules.shape, so only the logic has to match, not the
        // annotations.
        List<SWRLRule> matches = candidates.stream()
                .filter(c -> UnannotatedRules.shape(c).equals(wanted))
                .toList();
        if (matches.isEmpty()) {
            throw new RuleNotFoundException(ruleId);
        }
        Object name = listed.get("ruleName");
        if (matches.size() > 1) {
            throw new RuleAmbiguousException(name == null ? null : String.valueOf(name));
        }
        return new Resolved(new LinkedHashSet<>(matches), true,
                name == null ? null : String.valueOf(name));
    }

    /**
     * Compares axioms with annotations removed; the hit itself is always included, so the result
     * has at least one element.
     */
    private static Set<SWRLRule> sameAxiom(List<SWRLRule> candidates, SWRLRule hit) {
        Set<SWRLRule> same = new LinkedHashSet<>();
        for (SWRLRule candidate : candidates) {
            if (candidate.getAxiomWithoutAnnotations().equals(hit.getAxiomWithoutAnnotations())) {
                same.add(candidate);
            }
        }
        return same;
    }

    public record Built(String id, SWRLRule axiom) {
    }

    /** Build (but do not apply) a new annotated rule. */
    public Built buildNew(String projectId, RuleInput input) throws Exception {
        // Same rule-building steps as create, but with no draft check, no ontology load and no
        // name check; hasRuleNamed and hasRuleAxiom let a caller test the result against an
        // ontology.
        String name = requireText(input.ruleName(), "A rule needs a name");
        String text = requireText(input.ruleText(), "A rule needs rule text");
        SWRLRule parsed = parse(projectId, name, text);
        String id = UUID.randomUUID().toString();
        boolean enabled = input.enabled() == null || input.enabled();
        return new Built(id, annotated(parsed, id, name, clean(input.comment()),
                clean(input.category()), enabled, Set.of()));
    }

    /** The current ontology. */
    public OWLOntology load(String projectId, boolean draft, String userId) throws Exception {
        // Delegates straight to the loader, without the draft-user check.
        return loader.load(projectId, draft, userId);
    }

    /** Apply a pre-built axiom insertion under the given origin. */
    public void apply(String projectId, Set<SWRLRule> axioms, boolean draft, String userId,
                      String username, ChangeOrigin origin) throws Exception {
        requireDraftUser(draft, userId);
        // Inserts the axioms exactly as given, with no parsing or name check.
        applier.apply(projectId, OwlAxiomSparqlWriter.toInsertData(axioms), draft, userId,
                username, origin);
    }

    /** True when a SWRL rule in the ontology already carries this name (case-insensitive). */
    public static boolean hasRuleNamed(OWLOntology ontology, String name) {
        // name must not be null; Locale.ROOT keeps the lower-casing independent of the server's
        // default locale.
        String wanted = name.trim().toLowerCase(java.util.Locale.ROOT);
        return ontology.axioms(AxiomType.SWRL_RULE)
                .anyMatch(rule -> SwrlRuleKeys.name(rule)
                        .filter(existing -> existing.trim().toLowerCase(java.util.Locale.ROOT).equals(wanted))
                        .isPresent());
    }

    /** True when a rule with the built rule's id is already present. */
    public static boolean hasRuleAxiom(OWLOntology ontology, SWRLRule built) {
        // A built rule with no id annotation matches nothing, so this returns false for it.
        String id = SwrlRuleKeys.ruleId(built).orElse(null);
        return ontology.axioms(AxiomType.SWRL_RULE)
                .anyMatch(rule -> id != null && SwrlRuleKeys.ruleId(rule).filter(id::equals).isPresent());
    }

    /** Number of SWRL rules currently listed. */
    public int ruleCount(String projectId, boolean draft, String userId) {
        // Counts whatever the client lists, including rules without an id annotation.
        return client.listEmbedded(projectId, draft, userId).size();
    }

    /** The currently-disabled SWRL rules. */
    public List<Map<String, String>> disabledRules(String projectId, boolean draft, String userId) {
        List<Map<String, String>> disabled = new java.util.ArrayList<>();
        for (Map<String, Object> rule : client.listEmbedded(projectId, draft, userId)) {
            // Only a Boolean false counts as disabled; a missing or non-Boolean value is treated
            // as enabled. String.valueOf turns a missing id or name into "null".
            if (Boolean.FALSE.equals(rule.get("enabled"))) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("id", String.valueOf(rule.get("id")));
                entry.put("ruleName", String.valueOf(rule.get("ruleName")));
                disabled.add(entry);
            }
        }
        return disabled;
    }

    SWRLRule parse(String projectId, String name, String text) throws Exception {
        SwrlRuleClient.Parsed parsed = client.parse(projectId, name, text);
        // An invalid result, or a null or blank axiom document, is rejected using the first client
        // error, or a default message when there are no errors.
        if (!parsed.valid() || parsed.axiom() == null || parsed.axiom().isBlank()) {
            String message = parsed.errors().isEmpty()
                    ? "The rule text is not valid SWRL."
                    : parsed.errors().get(0);
            throw new InvalidRuleException(message, parsed.errors(), parsed.suggestions());
        }
        // The axiom document is parsed as a small ontology and must hold exactly one SWRL rule;
        // zero or two rules are rejected.
        OWLOntology holder = loadTolerant(parsed.axiom());
        List<SWRLRule> rules = holder.axioms(AxiomType.SWRL_RULE).toList();
        if (rules.size() != 1) {
            throw new InvalidRuleException("The rule text must describe exactly one rule.",
                    List.of("The rule text must describe exactly one rule."), List.of());
        }
        // Annotations are dropped so that annotated() alone decides the rule's metadata.
        return rules.get(0).getAxiomWithoutAnnotations();
    }

    static SWRLRule annotated(SWRLRule base, String id, String name, String comment, String category,
                              boolean enabled, Set<OWLAnnotation> extra) {
        OWLDataFactory df = OWLManager.getOWLDataFactory();
        // Order: label, then comment and category if not blank, then id, then enabled=false only
        // for disabled rules, then the kept extras. An enabled rule carries no flag, since no flag
        // means enabled.
        Set<OWLAnnotation> annotations = new LinkedHashSet<>();
        annotations.add(df.getOWLAnnotation(df.getRDFSLabel(), df.getOWLLiteral(name)));
        if (comment != null && !comment.isBlank()) {
            annotations.add(df.getOWLAnnotation(df.getRDFSComment(), df.getOWLLiteral(comment)));
        }
        if (category != null && !category.isBlank()) {
            annotations.add(df.getOWLAnnotation(df.getOWLAnnotationProperty(DisabledRules.CATEGORY),
                    df.getOWLLiteral(category)));
        }
        annotations.add(df.getOWLAnnotation(df.getOWLAnnotationProperty(DisabledRules.RULE_ID),
                df.getOWLLiteral(id)));
        if (!enabled) {
            annotations.add(df.getOWLAnnotation(df.getOWLAnnotationProperty(DisabledRules.ENABLED),
                    df.getOWLLiteral(false)));
        }
        // preserved() has already removed the keys set above, so the extras add none of them a
        // second time.
        annotations.addAll(extra);
        // Body and head come from base, but base's own annotations are replaced by this set.
        return df.getSWRLRule(base.body().toList(), base.head().toList(), annotations);
    }

    /** Annotations to keep across an in-place update: everything except the mutated keys. */
    private static Set<OWLAnnotation> preserved(SWRLRule old) {
        // Drops label, comment, category, id and both enabled properties, because annotated()
        // writes these again. Only DisabledRules.ENABLED is written, so after an update the state
        // lives under that property alone.
        Set<OWLAnnotation> keep = new LinkedHashSet<>();
        for (OWLAnnotation annotation : old.annotationsAsList()) {
            org.semanticweb.owlapi.model.IRI property = annotation.getProperty().getIRI();
            if (annotation.getProperty().isLabel() || annotation.getProperty().isComment()) {
                continue;
            }
            if (DisabledRules.CATEGORY.equals(property)
                    || DisabledRules.RULE_ID.equals(property)
                    || DisabledRules.ENABLED.equals(property)
                    || DisabledRules.SWRLA_ENABLED.equals(property)) {
                continue;
            }
            keep.add(annotation);
        }
        return keep;
    }

    static String commentOf(SWRLRule rule) {
        for (OWLAnnotation annotation : rule.annotationsAsList()) {
            // Returns the first rdfs:comment with a literal value; a comment whose value is an IRI
            // is skipped, and null means no comment.
            if (annotation.getProperty().isComment() && annotation.getValue() instanceof OWLLiteral literal) {
                return literal.getLiteral();
            }
        }
        return null;
    }

    static String annotationText(SWRLRule rule, org.semanticweb.owlapi.model.IRI property) {
        // Same search as commentOf, for any property: the first literal value wins, and null means
        // none.
        for (OWLAnnotation annotation : rule.annotationsAsList()) {
            if (property.equals(annotation.getProperty().getIRI())
                    && annotation.getValue() instanceof OWLLiteral literal) {
                return literal.getLiteral();
            }
        }
        return null;
    }

    /** Reject a name already used by a different SWRL rule, case-insensitively. */
    private static void ensureNameFree(OWLOntology ontology, String name, Set<SWRLRule> own) {
        // own is matched by full axiom equality, annotations included, so only the exact axioms
        // being replaced are skipped.
        String wanted = name.trim().toLowerCase(java.util.Locale.ROOT);
        for (SWRLRule rule : ontology.axioms(AxiomType.SWRL_RULE).toList()) {
            if (own.contains(rule)) {
                continue;
            }
            Optional<String> existing = SwrlRuleKeys.name(rule);
            if (existing.isPresent() && existing.get().trim().toLowerCase(java.util.Locale.ROOT).equals(wanted)) {
                throw new RuleNameTakenException(name.trim());
            }
        }
    }

    private static String requireText(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        // The returned value is trimmed, so stored names and text have no surrounding spaces.
        return value.trim();
    }

    static String clean(String value) {
        // Turns blank input into null, so annotated() writes no annotation for it.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static Map<String, Object> view(String id, String name, String text, String comment,
                                            String category, boolean enabled) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", id);
        view.put("ruleName", name);
        view.put("ruleText", text);
        view.put("comment", comment);
        view.put("category", category);
        view.put("enabled", enabled);
        // Rules written here always report no source and readOnly false.
        view.put("source", null);
        view.put("readOnly", false);
        return view;
    }
}
