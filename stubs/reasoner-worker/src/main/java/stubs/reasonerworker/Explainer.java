package stubs.reasonerworker;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.semanticweb.HermiT.ReasonerFactory;
import org.semanticweb.owl.explanation.api.Explanation;
import org.semanticweb.owl.explanation.api.ExplanationGenerator;
import org.semanticweb.owl.explanation.api.ExplanationProgressMonitor;
import org.semanticweb.owl.explanation.impl.blackbox.Configuration;
import org.semanticweb.owl.explanation.impl.blackbox.DivideAndConquerContractionStrategy;
import org.semanticweb.owl.explanation.impl.blackbox.InitialEntailmentCheckStrategy;
import org.semanticweb.owl.explanation.impl.blackbox.StructuralTypePriorityExpansionStrategy;
import org.semanticweb.owl.explanation.impl.blackbox.checker.BlackBoxExplanationGeneratorFactory;
import org.semanticweb.owl.explanation.impl.blackbox.checker.SatisfiabilityEntailmentCheckerFactory;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.RDFXMLDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.search.EntitySearcher;
import org.semanticweb.owlapi.util.SimpleShortFormProvider;

import self.research.ontology.common.JustificationRendering;

/**
 * Explains one asserted-or-inferred axiom of a project: reads the graph from Fuseki's graph
 * store, builds the axiom of the editor's explain request and asks owlexplanation (with HermiT)
 * for its justifications, rendered with {@link JustificationRendering}.
 */
final class Explainer {

    static final String MAIN_GRAPH_PREFIX = "http://graph-store.example/project/";
    static final String DRAFT_GRAPH_PREFIX = "http://graph-store.example/draft/";

    /** The most justifications one job looks for. */
    static final int MAX_JUSTIFICATIONS = 5;

    private static final SimpleShortFormProvider SHORT_FORMS = new SimpleShortFormProvider();

    private final HttpClient http = HttpClient.newHttpClient();
    private final String dataUrl;

    Explainer(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    /** The justifications of the request's axiom in the user's draft (when given and present) or the project. */
    Map<String, Object> explain(String projectId, String draftUserId, Map<String, Object> request,
                                BooleanSupplier cancelled) throws Exception {
        String graph = MAIN_GRAPH_PREFIX + encode(projectId);
        String document = draftUserId == null ? null
                : read(DRAFT_GRAPH_PREFIX + encode(projectId) + "/" + encode(draftUserId));
        if (document != null) {
            graph = DRAFT_GRAPH_PREFIX + encode(projectId) + "/" + encode(draftUserId);
        } else {
            document = read(graph);
        }
        if (document == null) {
            throw new IllegalStateException("The project has no ontology graph: " + graph);
        }
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        manager.getOntologyConfigurator().setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT);
        OWLOntology loaded = manager.loadOntologyFromOntologyDocument(
                new StringDocumentSource(document, IRI.create(graph), new RDFXMLDocumentFormat(), null));
        // HermiT refuses SWRL built-ins: the rule engine, not the reasoner, runs rules.
        OWLOntology ontology = JustificationRendering.stripSwrlRules(loaded);
        OWLAxiom axiom = axiom(manager.getOWLDataFactory(), request);

        ExplanationProgressMonitor<OWLAxiom> monitor = new ExplanationProgressMonitor<>() {
            @Override
            public void foundExplanation(ExplanationGenerator<OWLAxiom> generator, Explanation<OWLAxiom> explanation,
                                         Set<Explanation<OWLAxiom>> all) {
            }

            @Override
            public boolean isCancelled() {
                return cancelled.getAsBoolean();
            }
        };
        // ExplanationManager's own factory leaves the initial entailment check unset: spell it out.
        Configuration<OWLAxiom> configuration = new Configuration<>(
                new SatisfiabilityEntailmentCheckerFactory(new ReasonerFactory(), OWLManager::createOWLOntologyManager),
                new StructuralTypePriorityExpansionStrategy<>(InitialEntailmentCheckStrategy.PERFORM,
                        OWLManager::createOWLOntologyManager),
                new DivideAndConquerContractionStrategy<>(), monitor, OWLManager::createOWLOntologyManager);
        Set<Explanation<OWLAxiom>> found = new BlackBoxExplanationGeneratorFactory<>(configuration)
                .createExplanationGenerator(ontology).getExplanations(axiom, MAX_JUSTIFICATIONS);

        List<Map<String, Object>> justifications = new ArrayList<>();
        for (Explanation<OWLAxiom> explanation : found) {
            List<Map<String, Object>> axioms = new ArrayList<>();
            for (OWLAxiom step : explanation.getAxioms()) {
                Map<String, Object> rendered = new LinkedHashMap<>();
                rendered.put("axiom", JustificationRendering.renderAxiom(step, loaded, Explainer::label));
                rendered.put("conflict", JustificationRendering.isConflictAxiom(step));
                rendered.put("entities", JustificationRendering.extractEntities(step, loaded, Explainer::label));
                axioms.add(rendered);
            }
            justifications.add(Map.of("axioms", axioms, "size", explanation.getSize()));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("axiom", JustificationRendering.renderAxiom(axiom, loaded, Explainer::label));
        result.put("entailment", JustificationRendering.describeEntailment(axiom));
        result.put("entailed", !justifications.isEmpty());
        result.put("reasoner", "HERMIT");
        result.put("graph", graph);
        result.put("justifications", justifications);
        return result;
    }

    /** The graph as RDF/XML, or null when the store has no such graph. */
    private String read(String graph) throws Exception {
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(
                        URI.create(dataUrl + "?graph=" + encode(graph))).header("Accept", "application/rdf+xml").GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (answer.statusCode() == 404) {
            return null;
        }
        if (answer.statusCode() >= 300) {
            throw new IllegalStateException("Fuseki answered " + answer.statusCode() + " for " + graph);
        }
        return answer.body();
    }

    /** The axiom the editor's explain request names. */
    static OWLAxiom axiom(OWLDataFactory df, Map<String, Object> request) {
        String type = text(request, "axiomType");
        IRI subject = IRI.create(text(request, "subjectIri"));
        String objectIri = text(request, "objectIri");
        IRI object = objectIri == null ? null : IRI.create(objectIri);
        switch (type) {
            case "ClassAssertion":
                return df.getOWLClassAssertionAxiom(classObject(df, request), df.getOWLNamedIndividual(subject));
            case "SubClassOf":
                return df.getOWLSubClassOfAxiom(df.getOWLClass(subject), classObject(df, request));
            case "EquivalentClasses":
                return df.getOWLEquivalentClassesAxiom(df.getOWLClass(subject), df.getOWLClass(object));
            case "ObjectPropertyAssertion":
                return df.getOWLObjectPropertyAssertionAxiom(df.getOWLObjectProperty(text(request, "predicateIri")),
                        df.getOWLNamedIndividual(subject), df.getOWLNamedIndividual(object));
            case "DataPropertyAssertion":
                String datatype = text(request, "literalDatatypeIri");
                String value = text(request, "objectLiteral");
                return df.getOWLDataPropertyAssertionAxiom(df.getOWLDataProperty(text(request, "predicateIri")),
                        df.getOWLNamedIndividual(subject), datatype == null ? df.getOWLLiteral(value)
                                : df.getOWLLiteral(value, df.getOWLDatatype(IRI.create(datatype))));
            case "ObjectPropertyDomain":
                return df.getOWLObjectPropertyDomainAxiom(df.getOWLObjectProperty(subject), df.getOWLClass(object));
            case "ObjectPropertyRange":
                return df.getOWLObjectPropertyRangeAxiom(df.getOWLObjectProperty(subject), df.getOWLClass(object));
            case "SubObjectPropertyOf":
                return df.getOWLSubObjectPropertyOfAxiom(df.getOWLObjectProperty(subject), df.getOWLObjectProperty(object));
            case "InverseObjectProperties":
                return df.getOWLInverseObjectPropertiesAxiom(df.getOWLObjectProperty(subject),
                        df.getOWLObjectProperty(object));
            case "SameIndividual":
                return df.getOWLSameIndividualAxiom(df.getOWLNamedIndividual(subject), df.getOWLNamedIndividual(object));
            default:
                throw new IllegalArgumentException("Explaining a " + type + " fact is not supported");
        }
    }

    /** The class object: the named class, or the union / intersection of objectIris. */
    @SuppressWarnings("unchecked")
    private static OWLClassExpression classObject(OWLDataFactory df, Map<String, Object> request) {
        List<String> operands = (List<String>) request.get("objectIris");
        if (operands == null || operands.isEmpty()) {
            return df.getOWLClass(IRI.create(text(request, "objectIri")));
        }
        Set<OWLClassExpression> classes = operands.stream().map(iri -> df.getOWLClass(IRI.create(iri)))
                .collect(Collectors.toSet());
        return "UNION".equals(text(request, "objectOperator").toUpperCase(Locale.ROOT))
                ? df.getOWLObjectUnionOf(classes) : df.getOWLObjectIntersectionOf(classes);
    }

    /** The entity's rdfs:label in the ontology, else its short name. */
    static String label(OWLEntity entity, OWLOntology ontology) {
        return EntitySearcher.getAnnotations(entity, ontology, ontology.getOWLOntologyManager().getOWLDataFactory()
                        .getRDFSLabel())
                .map(annotation -> annotation.getValue().asLiteral())
                .filter(java.util.Optional::isPresent)
                .map(literal -> literal.get().getLiteral())
                .findFirst()
                .orElseGet(() -> SHORT_FORMS.getShortForm(entity));
    }

    private static String text(Map<String, Object> request, String key) {
        Object value = request.get(key);
        return value == null ? null : value.toString().trim();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
