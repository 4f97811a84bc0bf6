/*
 * Integration tests for running SWRL rules through the rules/execute route with an external rule
 * engine process. startEngine picks a free port, launches the engine jar on the current JVM, waits
 * until the port accepts connections and puts the URL into the system property that RestRuleStage
 * reads; stopEngine clears it and stops the process. Tests seed the family ontology and rules via
 * seed, execute a run, and page its stored axioms through the axioms route. The engine process and
 * the URL property are shared by every test in the class.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;

import com.jayway.jsonpath.JsonPath;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import self.research.ontology.common.RestRuleStage;
import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.service.RuleRunStore;
import self.research.ontology.owlEditor.service.SparqlDatasetService;

/** Rule runs on the running service, with the rule engine stand-in's jar started on a free port. */
class RuleExecuteJobsTest extends IntegrationTestBase {

    /**
     * Ages and parents are chosen for two conclusions: only ann, aged 30, passes the age rule,
     * since bob is 10 and cid has no age, and only bob has a grandparent, ann through cid.
     */
    private static final String FAM = """
            @prefix : <http://example.org/fam#> .
            @prefix owl: <http://www.w3.org/2002/07/owl#> .
            @prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
            <http://example.org/fam> a owl:Ontology .
            :Person a owl:Class . :Adult a owl:Class . :hasAge a owl:DatatypeProperty .
            :hasParent a owl:ObjectProperty . :hasGrandparent a owl:ObjectProperty .
            :ann a :Person ; :hasAge 30 . :bob a :Person ; :hasAge 10 ; :hasParent :cid .
            :cid a :Person ; :hasParent :ann .
            """;
    /**
     * Conclusions are compared as OWL functional syntax strings, the form the route returns in
     * axiom descriptions.
     */
    private static final String ADULT_ANN = "ClassAssertion(<http://example.org/fam#Adult> <http://example.org/fam#ann>)";
    private static final String GRAND = "ObjectPropertyAssertion(<http://example.org/fam#hasGrandparent> "
            + "<http://example.org/fam#bob> <http://example.org/fam#ann>)";
    private static final String ALICE = bearer(JWT_KEY, "alice@example.com", "alice");

    /**
     * Static so that the static BeforeAll and AfterAll methods can start and stop the same
     * process.
     */
    private static Process engine;

    @Autowired RuleRunStore runs;
    @Autowired SparqlDatasetService store;
    @Autowired DraftSessionRepository sessions;

    @BeforeAll
    static void startEngine() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes before the engine binds
        // it, so another process could claim it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The jar path is relative to the working directory, and the engine's output goes to a log
        // file in DATA_DIR.
        engine = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                "../stubs/rule-engine/target/rule-engine-stub-0.0.1-SNAPSHOT.jar", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(DATA_DIR.resolve("rule-engine.log").toFile()).start();
        // Polls every 250 ms and gives up once i passes 240, that is after 242 failed connects and
        // about a minute of sleep, rethrowing the last error.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                if (i > 240) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        // The URL is published only once the engine accepts connections, so no run reaches an
        // engine that is still starting.
        System.setProperty(RestRuleStage.URL_PROPERTY, "http://127.0.0.1:" + port);
    }

    @AfterAll
    static void stopEngine() {
        // Clearing the property stops later classes in the same JVM from reaching a stopped
        // engine.
        System.clearProperty(RestRuleStage.URL_PROPERTY);
        engine.destroy();
    }

    @Test
    void rulesRunAndTheirConclusionsArePaged() throws Exception {
        String ruleId = seed("rx-run");
        // draft=false runs against the main graph.
        String body = execute("rx-run", "false").andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("Completed within the supported profile"))
                .andExpect(jsonPath("$.conclusionCount").value(2))
                .andExpect(jsonPath("$.axioms[*].description", hasItems(ADULT_ANN, GRAND)))
                .andExpect(jsonPath("$.axioms[*].description", not(hasItem(ADULT_ANN.replace("ann", "bob")))))
                .andReturn().getResponse().getContentAsString();
        String runId = JsonPath.read(body, "$.runId");
        // The stored run is owned by the calling user.
        assertThat(runs.find(runId).orElseThrow().ownerId()).isEqualTo("alice");
        // With limit 1 the total still counts both conclusions; the first page holds Adult ann and
        // offset 1 holds the grandparent assertion.
        axioms("rx-run", runId, "kind=conclusions&limit=1").andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.axioms[*].description", contains(ADULT_ANN)));
        axioms("rx-run", runId, "kind=conclusions&limit=1&offset=1")
                .andExpect(jsonPath("$.axioms[*].description", contains(GRAND)));
        // The query grandparent matches hasGrandparent, so matching ignores case.
        axioms("rx-run", runId, "q=grandparent").andExpect(jsonPath("$.total").value(1));

        // Disabling the Grandparents rule leaves only the Adults conclusion on the next run.
        mvc.perform(put("/api/ontology/rx-run/rules/" + ruleId).header("Authorization", ALICE)
                .contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":false}")).andExpect(status().isOk());
        execute("rx-run", "false").andExpect(jsonPath("$.axioms[*].description", contains(ADULT_ANN)));
    }

    @Test
    void aStoppedEngineGivesAPartialAnswer() throws Exception {
        seed("rx-down");
        String url = System.getProperty(RestRuleStage.URL_PROPERTY);
        // Binding and then closing a socket yields a port nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(RestRuleStage.URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            // The Adults conclusion still appears while Grandparents is listed as skipped, so the
            // Adults rule is evaluated without the engine.
            execute("rx-down", "false").andExpect(status().isOk())
                    .andExpect(jsonPath("$.status").value("Partial: the rule engine was unavailable"))
                    .andExpect(jsonPath("$.skippedRules[0].ruleName").value("Grandparents"))
                    .andExpect(jsonPath("$.axioms[*].description", contains(ADULT_ANN)));
        } finally {
            // Restoring the engine URL in finally keeps later tests working even if the checks
            // fail.
            System.setProperty(RestRuleStage.URL_PROPERTY, url);
        }
    }

    @Test
    void harmlessMistakesAreRefused() throws Exception {
        projects.save(ProjectDocument.builder().id("rx-errors").ownerEmail("alice@example.com").build());
        // Runs are put straight into the store, one owned by another user and one by the caller.
        String mallorys = runs.put("rx-errors", "mallory", false, List.of(), List.of());
        String own = runs.put("rx-errors", "alice", false, List.of(), List.of());
        // Another user's run answers 410, the same as an unknown id.
        axioms("rx-errors", mallorys, "").andExpect(status().isGone());
        axioms("rx-errors", "no-such-run", "").andExpect(status().isGone());
        // An unknown kind is a bad request.
        axioms("rx-errors", own, "kind=foo").andExpect(status().isBadRequest());
        // No token gives 401; a token for a user outside the project gives 403.
        mvc.perform(post("/api/ontology/rx-errors/rules/execute")).andExpect(status().isUnauthorized());
        mvc.perform(post("/api/ontology/rx-errors/rules/execute")
                .header("Authorization", bearer(JWT_KEY, "eve@example.com", "eve"))).andExpect(status().isForbidden());
    }

    @Test
    void aDraftRunSeesTheDraft() throws Exception {
        projects.save(ProjectDocument.builder().id("rx-draft").ownerEmail("alice@example.com").build());
        seedProject("rx-draft", FAM);
        rule("rx-draft", "Adults", "Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThanOrEqual(?a, 18) -> Adult(?p)");
        // The session is marked READY so the draft run uses the draft graph.
        DraftSession session = new DraftSession("rx-draft", "alice", 0, 0);
        session.setCopyStatus(DraftCopyStatus.READY);
        sessions.save(session);
        // The draft graph is the main graph's export plus a new person dan aged 40.
        seedGraph(store.getDraftGraphUri("rx-draft", "alice"), store.exportNamedGraph("rx-draft",
                SparqlDatasetService.mainGraphUri("rx-draft"), RDFFormat.TURTLE)
                + "\n<http://example.org/fam#dan> a <http://example.org/fam#Person> ; <http://example.org/fam#hasAge> 40 .");
        // The draft run concludes Adult for dan, who exists only in the draft.
        execute("rx-draft", "true").andExpect(status().isOk()).andExpect(jsonPath("$.axioms[*].description",
                hasItem(ADULT_ANN.replace("ann", "dan"))));
    }

    /** Seeds the project with alice as its owner and both rules; answers the Grandparents rule's id. */
    private String seed(String projectId) throws Exception {
        // The owner email makes the token user the project owner, so the rule and execute routes
        // accept that token.
        projects.save(ProjectDocument.builder().id(projectId).ownerEmail("alice@example.com").build());
        seedProject(projectId, FAM);
        rule(projectId, "Adults", "Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThanOrEqual(?a, 18) -> Adult(?p)");
        return rule(projectId, "Grandparents", "hasParent(?x, ?y) ^ hasParent(?y, ?z) -> hasGrandparent(?x, ?z)");
    }

    private String rule(String projectId, String name, String text) throws Exception {
        // Name and text are pasted into the JSON unescaped; the id is read from the created rule.
        return JsonPath.read(mvc.perform(post("/api/ontology/" + projectId + "/rules").header("Authorization", ALICE)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ruleName\":\"" + name + "\",\"ruleText\":\"" + text + "\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.rule.id");
    }

    private ResultActions execute(String projectId, String draft) throws Exception {
        // The draft flag is sent as a request parameter string, "true" or "false".
        return mvc.perform(post("/api/ontology/" + projectId + "/rules/execute").param("draft", draft)
                .header("Authorization", ALICE));
    }

    private ResultActions axioms(String projectId, String runId, String query) throws Exception {
        // The query is appended after '?', so an empty query leaves a bare '?'.
        return mvc.perform(get("/api/ontology/" + projectId + "/rules/execute/" + runId + "/axioms?" + query)
                .header("Authorization", ALICE));
    }
}
