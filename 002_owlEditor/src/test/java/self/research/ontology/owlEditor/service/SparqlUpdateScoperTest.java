/*
 * Tests the scoper that rewrites a user's SPARQL update so it can touch only the project's main
 * graph, its drafts and its partition graphs, and refuses anything else. Graphless data is moved
 * into the main graph, the WHERE gets USING clauses naming the allowed graphs, and the partition
 * list comes from a supplier. The limits cap bytes, statements and operations.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Confining a user's update to the project's graphs, and each kind of refusal. */
class SparqlUpdateScoperTest {

    private static final String MAIN = "urn:g:main";
    private static final String DRAFT = "urn:g:draft";
    /**
     * Going by the messages below, these are 2000 bytes, 3 statements and 2 operations.
     */
    private static final SparqlUpdateLimits LIMITS = new SparqlUpdateLimits(2_000, 3, 2);

    private static String scope(String update) {
        return SparqlUpdateScoper.scope(update, MAIN, List.of(DRAFT), () -> List.of("urn:g:part"), LIMITS);
    }

    @Test
    void graphlessChangesGoToTheProjectAndTheWhereReadsOnlyItsGraphs() {
        AtomicInteger partitionLoads = new AtomicInteger();
        // The supplier returns a new graph name on each call, so seeing part1 in the output
        // together with a count of one shows it was called exactly once.
        String scoped = SparqlUpdateScoper.scope("INSERT DATA { <urn:s> <urn:p> 1 . GRAPH <" + DRAFT + "> { <urn:s> <urn:p> 2 } } ;"
                        + " DELETE { ?s <urn:p> ?o } WHERE { GRAPH <urn:g:part> { ?s <urn:p> ?o } }",
                MAIN, List.of(DRAFT), () -> List.of("urn:g:part", "urn:g:part" + partitionLoads.incrementAndGet()),
                LIMITS).replaceAll("\\s+", " ");
        // The graphless triple lands in main and the explicit draft triple stays in draft. The
        // DELETE template moves into main, reading main as the default graph and main, draft and
        // both partitions as named graphs.
        assertThat(scoped).contains("GRAPH <urn:g:main> { <urn:s> <urn:p> 1 . }", "GRAPH <urn:g:draft> { <urn:s> <urn:p> 2 . }",
                "DELETE { GRAPH <urn:g:main> { ?s <urn:p> ?o . } } USING <urn:g:main> USING NAMED <urn:g:main>"
                        + " USING NAMED <urn:g:draft> USING NAMED <urn:g:part> USING NAMED <urn:g:part1>");
        assertThat(partitionLoads).hasValue(1);
    }

    @Test
    void refusesEachKindOfEscape() {
        // Maps each update to its expected message. Four objects make four statements, one over
        // the cap of 3, and three CLEARs are one operation over the cap of 2. A graph outside
        // scope inside a WHERE gets the query guard's message, while DELETE WHERE and DROP get the
        // scoper's own.
        Map<String, String> refused = Map.ofEntries(
                Map.entry("LOAD <http://evil.example/x.ttl>", SparqlUpdateScoper.MSG_LOAD),
                Map.entry("WITH <" + MAIN + "> DELETE { ?s ?p ?o } WHERE { ?s ?p ?o }", SparqlUpdateScoper.MSG_DATASET),
                Map.entry("DELETE { ?s ?p ?o } USING <urn:g:x> WHERE { ?s ?p ?o }", SparqlUpdateScoper.MSG_DATASET),
                Map.entry("INSERT { GRAPH ?g { <urn:s> <urn:p> 1 } } WHERE { ?s ?p ?g }", SparqlUpdateScoper.MSG_VARIABLE_GRAPH),
                Map.entry("CLEAR ALL", SparqlUpdateScoper.MSG_WHOLE_STORE),
                Map.entry("COPY DEFAULT TO <" + DRAFT + ">", SparqlUpdateScoper.MSG_WHOLE_STORE),
                Map.entry("DROP GRAPH <urn:g:else>", SparqlUpdateScoper.graphMessage("urn:g:else")),
                Map.entry("DELETE WHERE { GRAPH <urn:g:else> { ?s ?p ?o } }", SparqlUpdateScoper.graphMessage("urn:g:else")),
                Map.entry("DELETE { ?s ?p ?o } WHERE { GRAPH <urn:g:else> { ?s ?p ?o } }", SparqlQueryGuard.graphMessage("urn:g:else")),
                Map.entry("DELETE { ?s ?p ?o } WHERE { SERVICE <http://evil.example/sparql> { ?s ?p ?o } }", "SERVICE is not supported"),
                Map.entry("INSERT DATA { <urn:s> <urn:p> 1, 2, 3, 4 }", "changes more than 3 statements"),
                Map.entry("CLEAR SILENT GRAPH <urn:g:main> ; CLEAR GRAPH <urn:g:main> ; CLEAR GRAPH <urn:g:main>", "more than 2 operations"),
                Map.entry("INSERT DATA { <urn:s> <urn:p> \"" + "x".repeat(2_000) + "\" }", "larger than the allowed 2000 bytes"),
                Map.entry("INSERT DATA { <urn:s> }", "The update could not be parsed: "));
        refused.forEach((update, message) -> assertThatThrownBy(() -> scope(update)).as(update)
                .isInstanceOf(SparqlQueryRejectedException.class).hasMessageContaining(message));
        assertThatThrownBy(() -> scope("CLEAR GRAPH <" + MAIN + "> #" + "\u00e9".repeat(1_000)))
                .isInstanceOf(SparqlUpdateTooLargeException.class);
    }
}
