/*
 * Tests the checks applied to user SPARQL queries before they reach the store, then runs checked
 * queries on an in-memory RDF4J repository to show they see only the scope graph. Each refused
 * query must raise the rejection exception with a given message. Accepted queries return a kind
 * and go through the runner, which caps results, and graph results are serialized in a format
 * chosen by name or by Accept header.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;

/** The guard in front of user queries, the runner behind it and the graph serializer. */
class SparqlQueryGuardTest {

    private static final String MAIN = "http://example.org/graphs/main";
    private static final String OTHER = "http://example.org/graphs/other";

    @Test
    void refusesWhatMayNotReachTheStore() {
        // Maps each query to a fragment its rejection message must contain, one for each refused
        // feature: loading, updates, remote services, dataset clauses, graphs outside scope,
        // unsupported functions, property functions, parse errors and blank input.
        Map<String, String> refused = Map.of(
                "LOAD <http://evil.example/data.ttl>", "LOAD is not supported",
                "INSERT DATA { <urn:s> <urn:p> <urn:o> }", "This is an UPDATE",
                "SELECT * WHERE { \\u0053ERVICE <http://evil.example/sparql> { ?s ?p ?o } }", "SERVICE is not supported",
                "SELECT * FROM <" + MAIN + "> WHERE { ?s ?p ?o }", "FROM and FROM NAMED",
                "SELECT * WHERE { GRAPH <" + OTHER + "> { ?s ?p ?o } }", "GRAPH <" + OTHER + "> is not available",
                "PREFIX afn: <http://jena.apache.org/ARQ/function#> SELECT (afn:now() AS ?t) WHERE {}",
                "The function <http://jena.apache.org/ARQ/function#now> is not supported",
                "SELECT * WHERE { ?s <java:org.example.Evil> ?o }", "Extension property functions",
                "SELECT WHERE", "The query could not be parsed: ",
                "  ", "The query is empty.");
        // Because all cases share one assertion, .as labels each failure with its query.
        refused.forEach((query, message) -> assertThatThrownBy(() -> SparqlQueryGuard.check(query, Set.of(MAIN)))
                .as(query).isInstanceOf(SparqlQueryRejectedException.class).hasMessageContaining(message));
    }

    @Test
    void checkedQueriesReadOnlyTheScopeGraphs() {
        ValueFactory vf = SimpleValueFactory.getInstance();
        SailRepository repository = new SailRepository(new MemoryStore());
        try (RepositoryConnection conn = repository.getConnection()) {
            // Ages are stored as plain string literals, so the filter below must cast them with
            // xsd:integer; ann, bob and cid go into MAIN and eve into OTHER.
            Map.of("ann", 30, "bob", 45, "cid", 50).forEach((name, age) -> conn.add(vf.createIRI("urn:x:" + name),
                    vf.createIRI("urn:x:age"), vf.createLiteral(String.valueOf(age)), vf.createIRI(MAIN)));
            conn.add(vf.createIRI("urn:x:eve"), vf.createIRI("urn:x:age"), vf.createLiteral("60"), vf.createIRI(OTHER));

            // The scope graph written with an upper-case scheme and host is still accepted as
            // MAIN.
            assertThat(SparqlQueryGuard.check("SELECT * WHERE { GRAPH <HTTP://Example.ORG/graphs/main> { ?s ?p ?o } }",
                    Set.of(MAIN)).kind()).isEqualTo(SparqlQueryGuard.Kind.SELECT);
            // Of the ages 30, 45 and 50, only 45 and 50 pass the filter, so bob and cid are
            // returned.
            SparqlQueryGuard.Checked select = SparqlQueryGuard.check("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>"
                    + " PREFIX fn: <http://www.w3.org/2005/xpath-functions#> SELECT ?s WHERE { ?s <urn:x:age> ?a"
                    + " FILTER(xsd:integer(?a) > 40 && fn:starts-with(str(?s), \"urn\")) }", Set.of(MAIN));
            var rows = (SparqlUserQueryResult.Select) SparqlUserQueryRunner.run(conn, select, List.of(MAIN), 10);
            assertThat(rows.vars()).containsExactly("s");
            assertThat(rows.rows()).extracting(r -> r.getValue("s").stringValue())
                    .containsExactlyInAnyOrder("urn:x:bob", "urn:x:cid");

            // eve is only in OTHER, so the ASK over MAIN is false even though eve exists in the
            // store.
            var ask = SparqlUserQueryRunner.run(conn, SparqlQueryGuard.check("ASK { <urn:x:eve> ?p ?o }", Set.of(MAIN)),
                    List.of(MAIN), 10);
            assertThat(ask).isEqualTo(new SparqlUserQueryResult.Ask(false));

            // Three age triples match but the cap is 2, so two statements come back marked as
            // truncated.
            var graph = (SparqlUserQueryResult.Graph) SparqlUserQueryRunner.run(conn, SparqlQueryGuard.check(
                    "PREFIX x: <urn:x:> CONSTRUCT { ?s x:age ?a } WHERE { ?s x:age ?a }", Set.of(MAIN)), List.of(MAIN), 2);
            assertThat(graph.statements()).hasSize(2);
            assertThat(graph.truncated()).isTrue();
            // The serializer keeps the query's x: prefix, so the Turtle begins with its
            // declaration and abbreviates the subjects and predicates.
            assertThat(SparqlGraphSerializer.serialize(graph.statements(), graph.namespaces(), RDFFormat.TURTLE))
                    .startsWith("@prefix x: <urn:x:> .").containsPattern("x:(ann|bob|cid) x:age \"\\d+\" \\.");
        } finally {
            repository.shutDown();
        }
    }

    @Test
    void graphFormatsByNameAndAccept() {
        assertThat(SparqlGraphSerializer.formatByName("JSON-LD")).isEqualTo(RDFFormat.JSONLD);
        assertThat(SparqlGraphSerializer.formatName(RDFFormat.NTRIPLES)).isEqualTo("ntriples");
        assertThatThrownBy(() -> SparqlGraphSerializer.formatByName("csv"))
                .isInstanceOf(SparqlQueryRejectedException.class).hasMessageContaining("use one of turtle, ntriples");
        // application/json is not taken as a graph format, so n-triples wins despite its lower q;
        // a type outside the offered set falls back to Turtle.
        assertThat(SparqlGraphSerializer.formatByAccept("application/json, application/n-triples;q=0.5"))
                .isEqualTo(RDFFormat.NTRIPLES);
        assertThat(SparqlGraphSerializer.formatByAccept("application/x-binary-rdf")).isEqualTo(RDFFormat.TURTLE);
    }
}
