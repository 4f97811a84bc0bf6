package self.research.ontology.owlEditor.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.Model;
import org.semanticweb.owlapi.formats.PrefixDocumentFormat;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLDocumentFormat;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import self.research.ontology.common.preview.PreviewStamp;
import self.research.ontology.common.rules.DisabledRules;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.spreadsheet.RuleImportFile;
import self.research.ontology.owlEditor.service.spreadsheet.RuleSpreadsheet;
import self.research.ontology.owlEditor.util.OwlAxiomSparqlWriter;

public final class RuleImporter {
    private static final Logger log = LoggerFactory.getLogger(RuleImporter.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Pattern UNKNOWN =
            Pattern.compile("Unknown class or property '([^']+)'");

    /** prefix:Name written bare, not already inside <...> or behind another prefix. */
    private static final Pattern PREFIXED = Pattern.compile(
            "(?<![\\w:/#.?-])([A-Za-z_][\\w.-]*):([A-Za-z_][\\w.-]*)");

    private static final Pattern BARE = Pattern.compile(
            "(?<![\\w:?.#/-])([A-Za-z_][\\w-]*)\\s*\\(");

    private static final Set<String> BUILT_IN_WORDS = Set.of("sameAs", "differentFrom");

    private static final Pattern IMPORT_ID = Pattern.compile("^[A-Za-z0-9-]{8,64}$");

    private final RuleService rules;
    private final SwrlRuleClient client;
    private final RuleService.OntologyLoader loader;
    private final RuleService.Applier applier;
    private final RuleService.ImportSupport support;

    RuleImporter(RuleService rules, SwrlRuleClient client, RuleService.OntologyLoader loader,
                 RuleService.Applier applier, RuleService.ImportSupport support) {
        this.rules = rules;
        this.client = client;
        this.loader = loader;
        this.applier = applier;
        this.support = support;
    }

    RuleImportReport run(String projectId, boolean asDraft, String userId, String username,
                         RuleImportFile file, String importId, String previewStamp,
                         boolean dryRun, ChangeOrigin origin, Supplier<String> accessProblem) throws Exception {
        if (!dryRun && (importId == null || !IMPORT_ID.matcher(importId).matches())) {
            throw new IllegalArgumentException(
                    "The import needs an importId (a UUID) so a retry cannot import twice");
        }
        refuseIfForbidden(accessProblem);
        if (!dryRun) {
            Optional<RuleImportReport> earlier = replay(projectId, importId, file);
            if (earlier.isPresent()) {
                return earlier.get();
            }
        }
        Validation checked = validate(projectId, asDraft, userId, file);
        if (dryRun) {
            return report(checked, true, stampOf(projectId, asDraft, userId, file, checked), null);
        }
        if (previewStamp != null && !previewStamp.isBlank()) {
            guardStale(projectId, asDraft, userId, file, checked, previewStamp);
        }
        if (checked.accepted().isEmpty()) {
            return report(checked, false, null, null);
        }
        return support.exclusive(projectId, () -> commit(projectId, asDraft, userId, username, file,
                importId, checked, origin == null ? ChangeOrigin.manual() : origin, accessProblem));
    }

    private static void refuseIfForbidden(Supplier<String> accessProblem) {
        String refusal = accessProblem == null ? null : accessProblem.get();
        if (refusal != null) {
            throw new RuleService.ImportForbiddenException(refusal);
        }
    }

    private Optional<RuleImportReport> replay(String projectId, String importId,
                                              RuleImportFile file) throws Exception {
        for (HistoryChange candidate : support.byImportId(projectId, importId)) {
            Map<String, String> meta = candidate.getMetadata();
            if (meta == null || !importId.equals(meta.get("importId"))) {
                continue;
            }
            if (!file.hash().equals(meta.get("importFileHash"))) {
                throw new RuleService.ImportConflictException(
                        "This import id was already used for a different file. "
                        + "Choose the file again to start a new import.");
            }
            String stored = meta.get("importResult");
            if (stored == null) {
                continue;
            }
            return Optional.of(MAPPER.readValue(stored, RuleImportReport.class).asReplay());
        }
        return Optional.empty();
    }

    private RuleImportReport report(Validation checked, boolean dryRun, String stamp, String changeSetId) {
        List<RuleImportReport.Imported> done = new ArrayList<>();
        for (Accepted rule : checked.accepted()) {
            done.add(new RuleImportReport.Imported(rule.id(), rule.name(), rule.row().row()));
        }
        return RuleImportReport.of(checked.read(), done, checked.skipped(), dryRun, stamp, changeSetId);
    }

    private Validation validate(String projectId, boolean asDraft, String userId,
                                RuleImportFile file) throws Exception {
        OWLOntology ontology = loader.load(projectId, asDraft, userId);
        Set<String> takenNames = new LinkedHashSet<>();
        for (SWRLRule named : ontology.getAxioms(AxiomType.SWRL_RULE)) {
            SwrlRuleKeys.name(named).ifPresent(name -> takenNames.add(name.trim().toLowerCase(Locale.ROOT)));
        }
        Map<String, String> inProject = projectPrefixes(ontology);
        Map<String, Integer> nameInFile = new HashMap<>();
        List<Accepted> ok = new ArrayList<>();
        List<RuleImportReport.Skipped> refused = new ArrayList<>();
        for (RuleImportFile.Row row : file.rows()) {
            RuleImportReport.Skipped bad = refusal(projectId, ontology, inProject, file.prefixes(),
                    takenNames, nameInFile, row, ok);
            if (bad != null) {
                refused.add(bad);
            }
        }
        checkSize(ok);
        return new Validation(ok, refused, file.rows().size());
    }

    private RuleImportReport.Skipped refusal(String projectId, OWLOntology ontology,
                                             Map<String, String> inProject, Map<String, String> inFile,
                                             Set<String> takenNames,
                                             Map<String, Integer> nameInFile, RuleImportFile.Row row,
                                             List<Accepted> ok) throws Exception {
        String name = row.name() == null ? "" : row.name().trim();
        if (row.problemKind() != null) {
            return skip(row, row.problemKind(), row.problem(), List.of());
        }
        if (name.isEmpty()) {
            return skip(row, "invalid", "A rule needs a name", List.of());
        }
        if (row.text() == null || row.text().isBlank()) {
            return skip(row, "invalid", "A rule needs rule text", List.of());
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (takenNames.contains(key)) {
            return skip(row, "duplicate", "A rule named \"" + name + "\" already exists", List.of());
        }
        if (nameInFile.containsKey(key)) {
            return skip(row, "duplicate", "The name \"" + name + "\" is already used on row "
                    + nameInFile.get(key) + " of this file", List.of());
        }
        Resolved text = resolve(row.text(), inProject, inFile);
        if (text.conflict() != null) {
            return skip(row, "prefix_conflict", text.conflict(), List.of());
        }
        try {
            SWRLRule candidate = rules.parse(projectId, name, text.text());
            String id = UUID.randomUUID().toString();
            SWRLRule axiom = RuleService.annotated(candidate, id, name, RuleService.clean(row.comment()),
                    RuleService.clean(row.category()), row.enabled() == null || row.enabled(), Set.of());
            nameInFile.put(key, row.row());
            ok.add(new Accepted(row, id, name, axiom));
            return null;
        } catch (RuleService.InvalidRuleException e) {
            return classify(row, e, ontology);
        }
    }

    private static RuleImportReport.Skipped skip(RuleImportFile.Row row, String kind, String message,
                                                 List<String> didYouMean) {
        return new RuleImportReport.Skipped(row.sheet(), row.row(), row.name() == null ? "" : row.name(),
                message, kind, didYouMean);
    }

    private static RuleImportReport.Skipped classify(RuleImportFile.Row row,
                                                     RuleService.InvalidRuleException e,
                                                     OWLOntology ontology) {
        Matcher unknown = UNKNOWN.matcher(e.getMessage() == null ? "" : e.getMessage());
        if (!unknown.find()) {
            return skip(row, "invalid", e.getMessage(), e.suggestions());
        }
        String localName = unknown.group(1);
        List<String> namespaces = new ArrayList<>();
        for (OWLEntity any : ontology.getSignature()) {
            String iri = any.getIRI().toString();
            int cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/')) + 1;
            if (iri.substring(cut).equals(localName) && !namespaces.contains(iri.substring(0, cut))) {
                namespaces.add(iri.substring(0, cut));
            }
        }
        if (namespaces.size() > 1) {
            return skip(row, "ambiguous_entity", "\"" + localName + "\" exists in more than one namespace ("
                    + String.join(", ", namespaces) + "). Write it with a prefix or its full IRI in <...>", List.of());
        }
        List<String> hints = e.suggestions().stream().filter(s -> s.startsWith("Did you mean")).toList();
        return skip(row, "unknown_entity", "\"" + localName + "\" is not in the ontology", hints);
    }

    private void checkSize(List<Accepted> ok) throws Exception {
        if (ok.isEmpty()) {
            return;
        }
        Set<SWRLRule> axioms = new LinkedHashSet<>();
        ok.forEach(rule -> axioms.add(rule.axiom()));
        long lines = OwlAxiomSparqlWriter.toInsertData(axioms)
                .lines().filter(line -> line.startsWith("  ")).count();
        int cap = Limit.MAX_DELTA_TRIPLES.value();
        if (lines > cap) {
            throw new IllegalArgumentException("These " + ok.size() + " rules are too large to import "
                    + "as one step that can be undone. Split the file into smaller files (roughly "
                    + Math.max(1, ok.size() * cap / (int) lines / 2) + " rules each) and import them one by one");
        }
    }

    private RuleImportReport commit(String projectId, boolean asDraft, String userId, String username,
                                    RuleImportFile file, String importId, Validation checked,
                                    ChangeOrigin origin, Supplier<String> accessProblem) throws Exception {
        refuseIfForbidden(accessProblem);
        Optional<RuleImportReport> already = replay(projectId, importId, file);
        if (already.isPresent()) {
            return already.get();
        }
        OWLOntology ontology = loader.load(projectId, asDraft, userId);
        Set<String> takenNames = new LinkedHashSet<>();
        for (SWRLRule named : ontology.getAxioms(AxiomType.SWRL_RULE)) {
            SwrlRuleKeys.name(named).ifPresent(name -> takenNames.add(name.trim().toLowerCase(Locale.ROOT)));
        }
        List<Accepted> still = new ArrayList<>();
        List<RuleImportReport.Skipped> refused = new ArrayList<>(checked.skipped());
        for (Accepted rule : checked.accepted()) {
            if (takenNames.contains(rule.name().toLowerCase(Locale.ROOT))) {
                refused.add(skip(rule.row(), "duplicate",
                        "A rule named \"" + rule.name() + "\" was added while the import was running", List.of()));
                continue;
            }
            still.add(rule);
        }
        refused.sort(Comparator.comparingInt(RuleImportReport.Skipped::row));
        Validation result = new Validation(still, refused, checked.read());
        if (still.isEmpty()) {
            return report(result, false, null, null);
        }
        checkSize(still);
        String changeSetId = origin.changeSetId();
        RuleImportReport report = report(result, false, null, changeSetId);
        Set<SWRLRule> axioms = new LinkedHashSet<>();
        still.forEach(rule -> axioms.add(rule.axiom()));
        String sparql = OwlAxiomSparqlWriter.toInsertData(axioms);
        String outcome = "Imported " + still.size() + (still.size() == 1 ? " rule" : " rules")
                + " from " + file.fileName();
        ChangeOrigin enriched = origin.withRule(new ChangeOrigin.RuleNote(outcome, "imported", outcome))
                .withBatch(batch(importId, file, still, report));
        write(projectId, asDraft, userId, username, sparql, enriched, still);
        return report;
    }

    private Map<String, String> batch(String importId, RuleImportFile file, List<Accepted> still,
                                      RuleImportReport report) throws Exception {
        List<Version> versions = new ArrayList<>();
        for (Accepted rule : still) {
            versions.add(new Version(rule.id(), rule.name(), contentHash(rule.axiom())));
        }
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("importId", importId);
        meta.put("importFileHash", file.hash());
        meta.put("importFile", file.fileName());
        meta.put("importRules", MAPPER.writeValueAsString(versions));
        meta.put("importResult", MAPPER.writeValueAsString(report));
        return meta;
    }

    private void write(String projectId, boolean asDraft, String userId, String username,
                       String sparql, ChangeOrigin enriched, List<Accepted> still) {
        Model saved = support.snapshot(projectId, asDraft, userId);
        RuntimeException failure = null;
        try {
            applier.apply(projectId, sparql, asDraft, userId, username, enriched);
        } catch (RuntimeException e) {
            failure = e;
        }
        if (support.recorded(projectId, enriched.changeSetId())) {
            if (failure != null) {
                log.warn("[RULES] The import was saved but reported {}", failure.getMessage());
            }
            return;
        }
        log.error("[RULES] The import of {} rules was not recorded in the history, putting the graph back: {}",
                still.size(), failure == null ? "no history entry" : failure.getMessage());
        if (saved != null) {
            support.restore(projectId, asDraft, userId, saved);
        }
        throw new RuleService.ImportFailedException("The rules could not be imported, so nothing was changed. Try again");
    }

    private Stamp stampBody(String projectId, boolean asDraft, String userId, RuleImportFile file,
                            Validation checked) {
        StringBuilder outcome = new StringBuilder();
        checked.accepted().forEach(rule -> outcome.append("ok:").append(rule.row().row()).append(';'));
        checked.skipped().forEach(skipped -> outcome.append(skipped.kind()).append(':')
                .append(skipped.row()).append(';'));
        int dup = (int) checked.skipped().stream().filter(skipped -> "duplicate".equals(skipped.kind())).count();
        return new Stamp(support.stamp(projectId, asDraft, userId), file.hash(),
                RuleSpreadsheet.sha256(outcome.toString().getBytes(StandardCharsets.UTF_8)),
                checked.accepted().size(), dup, checked.skipped().size() - dup);
    }

    private String stampOf(String projectId, boolean asDraft, String userId, RuleImportFile file,
                           Validation checked) throws Exception {
        return MAPPER.writeValueAsString(stampBody(projectId, asDraft, userId, file, checked));
    }

    private void guardStale(String projectId, boolean asDraft, String userId, RuleImportFile file,
                            Validation checked, String previewStamp) throws Exception {
        Stamp previewed;
        try {
            previewed = MAPPER.readValue(previewStamp, Stamp.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("The preview is not valid any more. Choose the file again");
        }
        if (!file.hash().equals(previewed.file())) {
            throw new IllegalArgumentException("This is not the file that was previewed. Choose the file again");
        }
        Stamp now = stampBody(projectId, asDraft, userId, file, checked);
        if (now.outcome().equals(previewed.outcome())) {
            return;
        }
        String message = "The result changed since the preview. It would now import "
                + now.imported() + " (was " + previewed.imported() + "), with "
                + now.duplicates() + " duplicates (was " + previewed.duplicates() + ") and "
                + now.invalid() + " invalid (was " + previewed.invalid()
                + "). Review the list and import again";
        RuleImportReport fresh = report(checked, true,
                stampOf(projectId, asDraft, userId, file, checked), null);
        throw new RuleService.ImportStaleException(fresh.asStale(message));
    }

    static String contentHash(SWRLRule rule) {
        List<String> body = rule.body().map(Object::toString).sorted().toList();
        List<String> head = rule.head().map(Object::toString).sorted().toList();
        String joined = String.join("\u0001",
                SwrlRuleKeys.name(rule).orElse(""),
                String.valueOf(RuleService.commentOf(rule)),
                String.valueOf(RuleService.annotationText(rule, DisabledRules.CATEGORY)),
                String.valueOf(DisabledRules.isDisabled(rule)),
                String.join(",", body), String.join(",", head));
        return RuleSpreadsheet.sha256(joined.getBytes(StandardCharsets.UTF_8));
    }

    Optional<String> blocker(String projectId, boolean asDraft, String userId,
                             String importedRules) throws Exception {
        List<Version> expected = MAPPER.readValue(importedRules, new TypeReference<List<Version>>() { });
        OWLOntology ontology = loader.load(projectId, asDraft, userId);
        Map<String, SWRLRule> now = new HashMap<>();
        for (SWRLRule rule : ontology.getAxioms(AxiomType.SWRL_RULE)) {
            SwrlRuleKeys.ruleId(rule).ifPresent(id -> now.put(id, rule));
        }
        for (Version version : expected) {
            SWRLRule rule = now.get(version.id());
            if (rule == null) {
                return Optional.of(blocked(version.name(), "was deleted", expected.size()));
            }
            if (!version.hash().equals(contentHash(rule))) {
                String nowName = SwrlRuleKeys.name(rule).orElse(version.name());
                return Optional.of(blocked(version.name(),
                        nowName.equals(version.name()) ? "was edited" : "was renamed to \"" + nowName + "\"",
                        expected.size()));
            }
        }
        return Optional.empty();
    }

    private static String blocked(String name, String what, int total) {
        return "Rule \"" + name + "\" " + what + " after the import, so the import cannot be undone "
                + "as a whole. None of the " + total + " imported rules were removed";
    }

    record Stamp(PreviewStamp version, String file, String outcome, int imported, int duplicates, int invalid) {
    }

    record Version(String id, String name, String hash) {
    }

    private record Validation(List<Accepted> accepted, List<RuleImportReport.Skipped> skipped, int read) {
    }

    private record Accepted(RuleImportFile.Row row, String id, String name, SWRLRule axiom) {
    }

    record Resolved(String text, String conflict) {
    }

    static Map<String, String> projectPrefixes(OWLOntology ontology) {
        Map<String, String> prefixes = new LinkedHashMap<>();
        OWLDocumentFormat format = ontology.getOWLOntologyManager().getOntologyFormat(ontology);
        if (format instanceof PrefixDocumentFormat prefixed) {
            prefixed.getPrefixName2PrefixMap().forEach((name, namespace) -> {
                String key = name.endsWith(":") ? name.substring(0, name.length() - 1) : name;
                boolean usable = !namespace.startsWith("string:")
                        && (!key.isEmpty() || !namespace.startsWith("http://www.w3.org/"));
                if (usable) {
                    prefixes.put(key, namespace);
                }
            });
        }
        if (!prefixes.containsKey("")) {
            ontology.getOntologyID().getOntologyIRI().ifPresent(iri -> {
                String text = iri.toString();
                prefixes.put("", text.endsWith("#") || text.endsWith("/") ? text : text + "#");
            });
        }
        return prefixes;
    }

    private static String masked(String text) {
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            int end = c == '<' ? out.indexOf(">", i + 1) : c == '"' ? out.indexOf("\"", i + 1) : -1;
            if (end > 0) {
                for (int k = i; k <= end; k++) {
                    out.setCharAt(k, ' ');
                }
                i = end;
            }
        }
        return out.toString();
    }

    static Resolved resolve(String text, Map<String, String> project, Map<String, String> fileScope) {
        if (fileScope.isEmpty()) {
            return new Resolved(text, null);
        }
        String shown = masked(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        Matcher scan = PREFIXED.matcher(shown);
        while (scan.find()) {
            String prefix = scan.group(1);
            String namespace = fileScope.get(prefix);
            if (namespace == null) {
                continue;
            }
            String existing = project.get(prefix);
            if (existing != null && !existing.equals(namespace)) {
                return new Resolved(text, "The prefix \"" + prefix + "\" means <" + namespace
                        + "> in this file but <" + existing + "> in this project");
            }
            if (existing == null) {
                out.append(text, last, scan.start()).append('<').append(namespace).append(scan.group(2)).append('>');
                last = scan.end();
            }
        }
        out.append(text.substring(last));
        String fileDefault = fileScope.get("");
        String projectDefault = project.get("");
        if (fileDefault != null && projectDefault != null && !fileDefault.equals(projectDefault)) {
            if (usesBareNames(shown)) {
                return new Resolved(text, "The default namespace is <" + fileDefault
                        + "> in this file but <" + projectDefault + "> in this project, and this rule uses names without a prefix");
            }
        }
        return new Resolved(out.toString(), null);
    }

    private static boolean usesBareNames(String shown) {
        Matcher scan = BARE.matcher(shown);
        while (scan.find()) {
            if (!BUILT_IN_WORDS.contains(scan.group(1))) {
                return true;
            }
        }
        return false;
    }

    Export export(String projectId, boolean asDraft, String userId) throws Exception {
        List<RuleSpreadsheet.ExportRule> out = new ArrayList<>();
        int leftOut = 0;
        for (Map<String, Object> rule : client.listEmbedded(projectId, asDraft, userId)) {
            Object text = rule.get("ruleText");
            boolean imported = rule.get("source") != null || Boolean.TRUE.equals(rule.get("readOnly"));
            if (imported || text == null || String.valueOf(text).isBlank()) {
                leftOut++;
                continue;
            }
            out.add(new RuleSpreadsheet.ExportRule(String.valueOf(rule.get("ruleName")),
                    String.valueOf(text),
                    rule.get("comment") == null ? "" : String.valueOf(rule.get("comment")),
                    rule.get("category") == null ? "" : String.valueOf(rule.get("category")),
                    !Boolean.FALSE.equals(rule.get("enabled"))));
        }
        Map<String, String> project = projectPrefixes(loader.load(projectId, asDraft, userId));
        Map<String, String> used = new LinkedHashMap<>();
        if (project.containsKey("")) {
            used.put("", project.get(""));
        }
        for (RuleSpreadsheet.ExportRule rule : out) {
            Matcher scan = PREFIXED.matcher(masked(rule.text()));
            while (scan.find()) {
                String namespace = project.get(scan.group(1));
                if (namespace != null) {
                    used.putIfAbsent(scan.group(1), namespace);
                }
            }
        }
        return new Export(out, used, leftOut);
    }

    public record Export(List<RuleSpreadsheet.ExportRule> rules, Map<String, String> prefixes, int leftOut) {
    }
}
