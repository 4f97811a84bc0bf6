/*
 * Runs a user SPARQL query with inference and turns the answer into a JSON map. handle picks the
 * RDF output format, resolves the project's query scope, refuses draft scopes without a signed-in
 * user, and asks InferenceService for an answer capped at graphResultCap. shape then renders the
 * answer by its kind, using termOf for typed SELECT bindings. An InferenceException and an
 * InconsistentOntologyException each become a 409 with distinct keys; any other exception becomes
 * a 400.
 */
package self.research.ontology.owlEditor.controller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.SparqlGraphSerializer;
import self.research.ontology.owlEditor.service.SparqlQueryContext;
import self.research.ontology.owlEditor.service.SparqlQueryRejectedException;
import self.research.ontology.owlEditor.service.SparqlQueryScope;
import self.research.ontology.owlEditor.service.SparqlUserQueryResult;
import self.research.ontology.owlEditor.service.infer.InconsistentOntologyException;
import self.research.ontology.owlEditor.service.infer.InferenceException;
import self.research.ontology.owlEditor.service.infer.InferenceService;

/**
 * Runs a user query against the project's ontology plus its reasoner's inferred triples, and
 * shapes the result as ASK, graph or SELECT responses.
 *
 * <p>{@code refresh} is passed straight to {@link InferenceService#query}.
 */
@Component
public class InferredQueryHandler {

    private final SparqlDatasetService datasetService;
    private final InferenceService inferenceService;

    /**
     * The property defaults to 100000, and the initializer gives the same value when the field is
     * not injected; it is passed to every query as the cap.
     */
    @Value("${ontocode.sparql.graph-result-cap:100000}")
    private int graphResultCap = 100_000;

    @Autowired
    public InferredQueryHandler(SparqlDatasetService datasetService,
                                InferenceService inferenceService) {
        this.datasetService = datasetService;
        this.inferenceService = inferenceService;
    }

    /**
     * @param accept the request's Accept header, used when {@code format} is unset (graph results)
     * @param refresh passed to the inference service with the query
     */
    public ResponseEntity<?> handle(String projectId, String query, String format,
                                    boolean refresh, String accept) {
        // The clock starts before format and scope resolution, so executionTime covers them as
        // well as the query.
        long started = System.currentTimeMillis();
        try {
            // A non-blank format name wins over the Accept header; a blank or null format falls
            // back to Accept.
            RDFFormat rdfFormat = format != null && !format.isBlank()
                    ? SparqlGraphSerializer.formatByName(format)
                    : SparqlGraphSerializer.formatByAccept(accept);

            // A draft can only be queried by a signed-in user.
            SparqlQueryScope scope = datasetService.resolveUserQueryScope(projectId);
            String userId = SparqlQueryContext.getUserId();
            if (scope.draft() && (userId == null || userId.isBlank())) {
                throw new SparqlQueryRejectedException("A signed-in user is required to query a draft.");
            }

            // The Answer carries both the result and the inferred flag copied into every response
            // shape.
            InferenceService.Answer answer =
                    inferenceService.query(scope, userId, query, refresh, graphResultCap);
            return shape(answer, rdfFormat, started);

        } catch (InferenceException e) {
            // Reasoning is needed first; reported with its reason rather than as a plain error.
            Map<String, Object> body = new LinkedHashMap<>();
            // needsReasoning true sets this 409 apart from the inconsistent-ontology 409, which
            // carries status INCONSISTENT instead.
            body.put("needsReasoning", true);
            body.put("reason", e.reason());
            body.put("message", e.getMessage());
            // computedAt is included only when the exception carries one, as its toString form.
            if (e.computedAt() != null) {
                body.put("computedAt", e.computedAt().toString());
            }
            return ResponseEntity.status(409).body(body);
        } catch (InconsistentOntologyException e) {
            // Distinct from "needs reasoning": the ontology itself is inconsistent.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", "INCONSISTENT");
            body.put("message", e.getMessage());
            body.put("explanation", e.explanation());
            return ResponseEntity.status(409).body(body);
        } catch (Exception e) {
            // Anything else, including the draft rejection above, becomes a 400 with the message
            // or the simple class name.
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return ResponseEntity.badRequest().body(Map.of("error", msg));
        }
    }

    /**
     * Each shape records executionTime at the moment it is built, and each one adds the inferred
     * flag.
     */
    private static ResponseEntity<?> shape(InferenceService.Answer answer, RDFFormat format, long started) {
        SparqlUserQueryResult result = answer.result();

        Map<String, Object> body = new LinkedHashMap<>();
        if (result instanceof SparqlUserQueryResult.Ask ask) {
            body.put("type", "boolean");
            body.put("boolean", ask.value());
            body.put("executionTime", System.currentTimeMillis() - started);
            body.put("inferred", answer.inferred());
            return ResponseEntity.ok(body);
        }

        if (result instanceof SparqlUserQueryResult.Graph graph) {
            body.put("type", "graph");
            // The format's name is sent alongside the serialized content so the client knows how
            // to parse it.
            body.put("format", SparqlGraphSerializer.formatName(format));
            body.put("content", SparqlGraphSerializer.serialize(graph.statements(),
                    graph.namespaces(), format));
            // Counts the statements actually returned, after any cap, cast to long.
            body.put("tripleCount", (long) graph.statements().size());
            body.put("truncated", graph.truncated());
            body.put("executionTime", System.currentTimeMillis() - started);
            body.put("inferred", answer.inferred());
            ResponseEntity.BodyBuilder resp = ResponseEntity.ok();
            // Truncation shows in both the body flag and, only when true, the X-Ontocode-Truncated
            // header.
            if (graph.truncated()) resp.header("X-Ontocode-Truncated", "true");
            return resp.body(body);
        }

        // SELECT
        SparqlUserQueryResult.Select select = (SparqlUserQueryResult.Select) result;
        // Two parallel views are built: results holds one string per variable, null when unbound,
        // and bindings holds typed terms for bound variables only.
        List<String> vars = select.vars();
        List<Map<String, String>> rows = new ArrayList<>();
        List<Map<String, Map<String, String>>> bindings = new ArrayList<>();
        for (BindingSet sol : select.rows()) {
            Map<String, String> row = new LinkedHashMap<>();
            Map<String, Map<String, String>> binding = new LinkedHashMap<>();
            for (String var : vars) {
                // Checking hasBinding first makes an unbound variable come out as null instead of
                // a lookup on a missing name.
                org.eclipse.rdf4j.model.Value value = sol.hasBinding(var) ? sol.getValue(var) : null;
                // Blank nodes are reported by id, so rows sharing one stay recognisable.
                row.put(var, value == null ? null
                        : value.isBNode() ? value.toString() : value.stringValue());
                // Unbound variables are left out of the binding map but stay in the row as null.
                if (value != null) binding.put(var, termOf(value));
            }
            rows.add(row);
            bindings.add(binding);
        }
        body.put("type", "select");
        // The variable list is sent both under head.vars and at top level.
        body.put("head", Map.of("vars", vars));
        body.put("vars", vars);
        body.put("results", rows);
        body.put("bindings", bindings);
        body.put("executionTime", System.currentTimeMillis() - started);
        body.put("inferred", answer.inferred());
        return ResponseEntity.ok(body);
    }

    /**
     * IRIs become "uri" and blank nodes "bnode" with getID, while a row shows the same blank node
     * by toString; everything else is treated as a literal.
     */
    private static Map<String, String> termOf(org.eclipse.rdf4j.model.Value node) {
        Map<String, String> out = new LinkedHashMap<>();
        if (node.isIRI()) {
            out.put("type", "uri");
            out.put("value", node.stringValue());
        } else if (node.isBNode()) {
            out.put("type", "bnode");
            out.put("value", ((BNode) node).getID());
        } else {
            Literal lit = (Literal) node;
            out.put("type", "literal");
            out.put("value", lit.getLabel());
            if (lit.getLanguage().isPresent()) {
                out.put("xml:lang", lit.getLanguage().get());
            } else if (!XSD.STRING.equals(lit.getDatatype())) {
                out.put("datatype", lit.getDatatype().stringValue());
            }
        }
        return out;
    }
}
