package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentTarget;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.model.parameters.Imports;
import org.springframework.stereotype.Service;

import self.research.ontology.common.rules.DisabledRules;
import self.research.ontology.owlEditor.cache.ProjectOntologyCache;
import self.research.ontology.owlEditor.model.SwrlRuleEntity;
import self.research.ontology.owlEditor.repository.SwrlRuleRepository;

/**
 * The project's SWRL rules, in process: reads rule text against the project's ontology, lists the
 * rules its ontology holds, and the rules of the older rule store that still wait to be moved into
 * the ontology.
 */
@Service
@Slf4j
public class SwrlRuleClient {

    /**
     * The outcome of reading a rule: when valid, {@code axiom} is an ontology document holding that
     * one rule with full IRIs; otherwise the errors and the suggestions that go with them.
     */
    public record Parsed(boolean valid, String axiom, List<String> errors, List<String> suggestions) {
    }

    /** The project's ontology cannot be read, so neither can its rules. */
    public static class UnavailableException extends RuntimeException {
        public UnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final SparqlDatasetService datasetService;
    private final ProjectOntologyCache ontologyCache;
    private final SwrlRuleRepository legacyRules;

    public SwrlRuleClient(SparqlDatasetService datasetService, ProjectOntologyCache ontologyCache,
                          SwrlRuleRepository legacyRules) {
        this.datasetService = datasetService;
        this.ontologyCache = ontologyCache;
        this.legacyRules = legacyRules;
    }

    /**
     * Reads {@code text} against the ontology the caller reads ({@link SparqlQueryContext}: their
     * draft when they asked for it) and its prefixes.
     */
    public Parsed parse(String projectId, String name, String text) {
        OWLOntology ontology = ontology(projectId, SparqlQueryContext.wantsDraft(), SparqlQueryContext.getUserId());
        try {
            SWRLRule rule = syntax(projectId, ontology).parse(text);
            return new Parsed(true, document(rule, name), List.of(), List.of());
        } catch (SwrlRuleSyntax.Invalid e) {
            return new Parsed(false, null, List.of(e.getMessage()), e.suggestions());
        }
    }

    /**
     * One entry per SWRL rule of the project's ontology, or of the user's draft: {@code id},
     * {@code ruleName}, {@code ruleText}, {@code comment}, {@code category}, {@code enabled}, and
     * {@code source} (the imported ontology it comes from) with {@code readOnly} for imported rules.
     */
    public List<Map<String, Object>> listEmbedded(String projectId, boolean draft, String userId) {
        OWLOntology ontology = ontology(projectId, draft, userId);
        SwrlRuleSyntax syntax = syntax(projectId, ontology);
        List<Map<String, Object>> rules = new ArrayList<>();
        ontology.importsClosure().forEach(held -> held.axioms(AxiomType.SWRL_RULE).forEach(rule -> {
            String id = SwrlRuleKeys.ruleId(rule).orElseGet(() -> UnannotatedRules.hashId(rule));
            String source = held.equals(ontology) ? null
                    : held.getOntologyID().getOntologyIRI().map(IRI::toString).orElse("imported");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", id);
            row.put("ruleName", SwrlRuleKeys.name(rule).orElse(id));
            row.put("ruleText", syntax.render(rule));
            row.put("comment", annotationText(rule, OWLManager.getOWLDataFactory().getRDFSComment().getIRI()));
            row.put("category", annotationText(rule, DisabledRules.CATEGORY));
            row.put("enabled", !DisabledRules.isDisabled(rule));
            row.put("source", source);
            row.put("readOnly", source != null);
            rules.add(row);
        }));
        rules.sort(Comparator.comparing((Map<String, Object> row) -> String.valueOf(row.get("ruleName")),
                String.CASE_INSENSITIVE_ORDER).thenComparing(row -> String.valueOf(row.get("id"))));
        return rules;
    }

    /** The project's rules of the older rule store not moved into the ontology yet, newest first. */
    public List<Map<String, Object>> listLegacy(String projectId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SwrlRuleEntity rule : legacyRules.findByProjectIdOrderByCreatedAtDesc(projectId)) {
            if (rule.isMigrated()) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", rule.getId());
            row.put("ruleName", rule.getRuleName());
            row.put("ruleText", rule.getRuleText());
            row.put("comment", rule.getComment());
            row.put("category", rule.getCategory());
            row.put("enabled", rule.getEnabled());
            rows.add(row);
        }
        return rows;
    }

    /** Marks a rule of the older store as moved into the ontology. */
    public void markMigrated(String projectId, String id) {
        legacyRules.findById(id).filter(rule -> Objects.equals(projectId, rule.getProjectId())).ifPresent(rule -> {
            rule.setMigrated(true);
            legacyRules.save(rule);
        });
    }

    /** The project's main ontology, or the user's draft of it. */
    private OWLOntology ontology(String projectId, boolean draft, String userId) {
        try {
            if (draft && userId != null && !userId.isBlank()
                    && datasetService.readyDraft(projectId, userId).isPresent()) {
                String rdf = datasetService.exportNamedGraph(projectId,
                        datasetService.getDraftGraphUri(projectId, userId), RDFFormat.RDFXML);
                return RuleService.loadTolerant(rdf);
            }
            return ontologyCache.load(projectId).ontology();
        } catch (Exception e) {
            log.warn("[RULES] The ontology of project {} could not be read: {}", projectId, e.getMessage());
            throw new UnavailableException("The project's ontology cannot be read right now, so its rules "
                    + "cannot be read or checked. Try again in a moment", e);
        }
    }

    /**
     * Names resolve against the ontology's entities and the project's prefixes, with the ontology's
     * own IRI as the default namespace when the project names none.
     */
    private SwrlRuleSyntax syntax(String projectId, OWLOntology ontology) {
        Map<String, String> prefixes = new LinkedHashMap<>(datasetService.getPrefixes(projectId));
        if (!prefixes.containsKey("")) {
            ontology.getOntologyID().getOntologyIRI().map(IRI::toString).ifPresent(iri ->
                    prefixes.put("", iri.endsWith("#") || iri.endsWith("/") ? iri : iri + "#"));
        }
        return new SwrlRuleSyntax(prefixes, ontology.signature(Imports.INCLUDED).toList());
    }

    /** An ontology document holding the one rule, labelled with its name. */
    private static String document(SWRLRule rule, String name) {
        try {
            OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
            OWLDataFactory df = manager.getOWLDataFactory();
            OWLOntology holder = manager.createOntology();
            manager.addAxiom(holder, name == null || name.isBlank() ? rule
                    : rule.getAnnotatedAxiom(List.of(df.getOWLAnnotation(df.getRDFSLabel(), df.getOWLLiteral(name)))));
            StringDocumentTarget target = new StringDocumentTarget();
            manager.saveOntology(holder, new FunctionalSyntaxDocumentFormat(), target);
            return target.toString();
        } catch (Exception e) {
            throw new IllegalStateException("The rule could not be written out", e);
        }
    }

    private static String annotationText(SWRLRule rule, IRI property) {
        for (OWLAnnotation annotation : rule.annotationsAsList()) {
            if (property.equals(annotation.getProperty().getIRI())
                    && annotation.getValue() instanceof OWLLiteral literal) {
                return literal.getLiteral();
            }
        }
        return null;
    }
}
