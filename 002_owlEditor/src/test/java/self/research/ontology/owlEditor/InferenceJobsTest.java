/*
 * Drives the inferred-view SPARQL endpoint of the running service through MockMvc. Each test seeds
 * its own project graph on Fuseki and may add the Adults SWRL rule through the rules endpoint. It
 * then posts SPARQL to the inference path. The refresh parameter asks for the view to be computed
 * first; without it, a project with no computed view gets 409. The draft and userId parameters
 * select one user's draft view instead of the public one.
 */
package self.research.ontology.owlEditor;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** The inferred view on the running service: status, the query with and without refresh, refusals, drafts. */
class InferenceJobsTest extends IntegrationTestBase {

    private static final String FAM = "http://example.org/fam#";
    /**
     * ann is inferred a Parent through the equivalent-class definition, because her child bob is a
     * Person. Her age of 30 makes her Adult once the rule exists; bob has no age, so he never is.
     */
    private static final String FAMILY = """
            @prefix : <http://example.org/fam#> .
            @prefix owl: <http://www.w3.org/2002/07/owl#> .
            <http://example.org/fam> a owl:Ontology .
            :Person a owl:Class . :Adult a owl:Class . :hasChild a owl:ObjectProperty . :hasAge a owl:DatatypeProperty .
            :Parent a owl:Class ; owl:equivalentClass [ a owl:Class ; owl:intersectionOf ( :Person
                [ a owl:Restriction ; owl:onProperty :hasChild ; owl:someValuesFrom :Person ] ) ] .
            :ann a owl:NamedIndividual, :Person ; :hasChild :bob ; :hasAge 30 .
            :bob a owl:NamedIndividual, :Person .
            """;
    /**
     * SWRL rule: any Person with an age of 18 or more is an Adult.
     */
    private static final String ADULTS = "Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThanOrEqual(?a, 18) -> Adult(?p)";
    private static final String ANN_TYPES = "SELECT ?c WHERE { <" + FAM + "ann> a ?c }";

    @Test
    void theInferredViewIsComputedOnRefreshAndThenAnswersSelectAskAndConstruct() throws Exception {
        seedProject("inf-main", FAMILY);
        // An empty user fragment saves the rule with no userId field.
        rule("inf-main", "").andExpect(status().isOk());
        mvc.perform(get("/api/sparql/inference/inf-main/status")).andExpect(status().isOk())
                .andExpect(jsonPath("$.available").value(false)).andExpect(jsonPath("$.computedAt").doesNotExist());
        // Before any refresh no view exists, so the query is refused instead of computed.
        query("inf-main", ANN_TYPES).andExpect(status().isConflict())
                .andExpect(jsonPath("$.needsReasoning").value(true)).andExpect(jsonPath("$.reason").value("none"));
        query("inf-main", ANN_TYPES, "refresh", "true").andExpect(status().isOk())
                .andExpect(jsonPath("$.results[*].c", hasItems(FAM + "Parent", FAM + "Adult", FAM + "Person")))
                .andExpect(jsonPath("$.inferred.used").value(true))
                .andExpect(jsonPath("$.inferred.scope").value("public"));
        mvc.perform(get("/api/sparql/inference/inf-main/status"))
                .andExpect(jsonPath("$.available").value(true)).andExpect(jsonPath("$.computedAt").isString());
        // No refresh here; the view computed by the earlier refreshed call answers the ASK.
        query("inf-main", "ASK { <" + FAM + "ann> a <" + FAM + "Parent> }")
                .andExpect(jsonPath("$.boolean").value(true));
        // Only ann is Adult, so the CONSTRUCT yields exactly one triple.
        query("inf-main", "CONSTRUCT { ?s a <" + FAM + "Adult> } WHERE { ?s a <" + FAM + "Adult> }", "format", "turtle")
                .andExpect(jsonPath("$.format").value("turtle")).andExpect(jsonPath("$.tripleCount").value(1))
                .andExpect(jsonPath("$.content", containsString("ann")));
        // Here the Accept header alone selects N-Triples, which the reply names ntriples.
        mvc.perform(post("/api/sparql/inference/inf-main").header("Accept", "application/n-triples")
                .content("CONSTRUCT WHERE { ?s a <" + FAM + "Parent> }")).andExpect(status().isOk())
                .andExpect(jsonPath("$.format").value("ntriples"));
    }

    @Test
    void theGuardRefusesLoadServiceAndOtherGraphs() throws Exception {
        seedProject("inf-guard", FAMILY);
        String[][] refusals = {{"LOAD <http://example.org/x>", "LOAD is not supported"},
                {"SELECT * WHERE { SERVICE <http://example.org/q> { ?s ?p ?o } }", "SERVICE is not supported"},
                {"SELECT * WHERE { GRAPH <http://example.org/other> { ?s ?p ?o } }", "is not available"}};
        for (String[] refused : refusals) {
            // Refusals are expected even with refresh requested, each with its own message
            // fragment.
            query("inf-guard", refused[0], "refresh", "true").andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.error", containsString(refused[1])));
        }
    }

    @Test
    void anInconsistentProjectIsExplained() throws Exception {
        // Robot is disjoint with Person and ann is asserted to be both, so the project is
        // inconsistent and no view can be built.
        seedProject("inf-bad", FAMILY + ":Robot a owl:Class ; owl:disjointWith :Person . :ann a :Robot .");
        query("inf-bad", ANN_TYPES, "refresh", "true").andExpect(status().isConflict())
                .andExpect(jsonPath("$.status").value("INCONSISTENT"))
                .andExpect(jsonPath("$.explanation", containsString("disjoint classes")));
    }

    @Test
    void aDraftQueryReadsTheUsersDraft() throws Exception {
        seedProject("inf-draft", FAMILY);
        // Saved with userId carol and draft=true, the rule applies only to carol's draft. The last
        // query confirms this, because the public view shows no Adult.
        rule("inf-draft", ",\"userId\":\"carol\"", "draft", "true").andExpect(status().isOk());
        query("inf-draft", ANN_TYPES, "refresh", "true", "draft", "true", "userId", "carol")
                .andExpect(jsonPath("$.results[*].c", hasItem(FAM + "Adult")))
                .andExpect(jsonPath("$.inferred.scope").value("draft"));
        mvc.perform(get("/api/sparql/inference/inf-draft/status").param("draft", "true").param("userId", "carol"))
                .andExpect(jsonPath("$.available").value(true));
        query("inf-draft", ANN_TYPES, "refresh", "true")
                .andExpect(jsonPath("$.results[*].c", not(hasItem(FAM + "Adult"))));
    }

    /**
     * user is spliced inside the JSON object, so it must be empty or start with a comma. params
     * are name-value pairs, so an odd count overruns the array.
     */
    private ResultActions rule(String projectId, String user, String... params) throws Exception {
        var request = post("/api/ontology/" + projectId + "/rules").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ruleName\":\"Adults\",\"ruleText\":\"" + ADULTS + "\",\"enabled\":true" + user + "}");
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    private ResultActions query(String projectId, String text, String... params) throws Exception {
        // The body is the raw query sent as application/sparql-query; params pair up as in rule().
        var request = post("/api/sparql/inference/" + projectId).contentType("application/sparql-query").content(text);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }
}
