package stubs.ruleengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.swrlapi.core.SWRLRuleEngine;
import org.swrlapi.factory.SWRLAPIFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the rule engine host: an HTTP server on 127.0.0.1 (port from the first argument,
 * default 8089) that hands SWRL rules to SWRLAPI 2.0.11 with its Drools engine (OWL API 4.5).
 *
 * <p>{@code POST /derive} takes an ontology with its SWRL rules as an OWL functional-syntax document
 * and answers the axioms the engine infers as one; {@code GET /version} answers the engine's name.
 */
public class RuleEngineStub {

    static final String VERSION = "SWRLAPI Drools 2.0.11";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", exchange -> answer(exchange, 200, VERSION));
        server.createContext("/derive", RuleEngineStub::derive);
        server.start();
        System.out.println("Rule engine stand-in listening on 127.0.0.1:" + port);
    }

    private static void derive(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST an ontology document");
            return;
        }
        try {
            String document = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
            OWLOntology ontology = manager.loadOntologyFromOntologyDocument(new StringDocumentSource(document));
            SWRLRuleEngine engine = SWRLAPIFactory.createSWRLRuleEngine(ontology);
            engine.infer();
            Set<OWLAxiom> inferred = engine.getInferredOWLAxioms();
            OWLOntologyManager out = OWLManager.createOWLOntologyManager();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            out.saveOntology(out.createOntology(inferred), new FunctionalSyntaxDocumentFormat(), text);
            answer(exchange, 200, text.toString(StandardCharsets.UTF_8));
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
            answer(exchange, 500, String.valueOf(e));
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
