/*
 * Checks asynchronous explanation jobs end to end against a real reasoner worker process. The
 * static initializer launches the worker jar on a free port and gives it Fuseki's data endpoint,
 * and dynamic properties point the service at it. The ex-fam project is seeded once before all
 * tests. Jobs are submitted with POST, polled with GET and cancelled with DELETE on the project's
 * explain-inference path. Each request is signed for its own user id, so per-owner limits in one
 * test do not affect another.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.ResultActions;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.service.JobOwnerRegistry;

/** Explanations on the running service, computed by the reasoner worker stand-in's jar. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExplainJobsTest extends IntegrationTestBase {

    /**
     * Parent is defined as a Person with some child who is a Person. ann is a Person whose child
     * bob is a Person, so she is inferred a Parent without being asserted one.
     */
    private static final String FAM = """
            @prefix : <http://example.org/fam#> .
            @prefix owl: <http://www.w3.org/2002/07/owl#> .
            <http://example.org/fam> a owl:Ontology .
            :Person a owl:Class . :Parent a owl:Class . :hasChild a owl:ObjectProperty .
            :Parent owl:equivalentClass [ a owl:Class ; owl:intersectionOf ( :Person
                [ a owl:Restriction ; owl:onProperty :hasChild ; owl:someValuesFrom :Person ] ) ] .
            :ann a owl:NamedIndividual , :Person ; :hasChild :bob . :bob a owl:NamedIndividual , :Person .
            """;
    /**
     * The request body that asks why ann has type Parent.
     */
    private static final String PARENT_ANN = "{\"axiomType\":\"ClassAssertion\","
            + "\"subjectIri\":\"http://example.org/fam#ann\",\"objectIri\":\"http://example.org/fam#Parent\"}";
    /**
     * Declared above the static block, so the port is chosen before the worker is launched with
     * it.
     */
    private static final int WORKER_PORT = freePort();

    static {
        try {
            Path jar = Path.of("../stubs/reasoner-worker/target/reasoner-worker-stub-0.0.1-SNAPSHOT.jar");
            // Uses this JVM's own java executable when process info reports it, else java from the
            // path. The arguments are the port and the Fuseki data URL, and FUSEKI is already set
            // because the base class's static setup runs first.
            Process worker = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-jar",
                    jar.toString(), String.valueOf(WORKER_PORT), FUSEKI + "/data")
                    .redirectErrorStream(true).redirectOutput(new File("target/reasoner-worker.log")).start();
            // Ties the worker's lifetime to the test JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(worker::destroy));
            // Tries to connect every 100 ms. It gives up once more than 300 attempts have failed,
            // about 30 seconds, or as soon as the process has exited.
            for (int i = 0; ; i++) {
                try (Socket probe = new Socket("127.0.0.1", WORKER_PORT)) {
                    break;
                } catch (java.io.IOException notYet) {
                    if (i > 300 || !worker.isAlive()) {
                        throw new IllegalStateException("The reasoner worker stand-in did not start", notYet);
                    }
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void worker(DynamicPropertyRegistry registry) {
        // Turns the worker on and points the service at the launched process for this class's
        // context.
        registry.add("ontocode.reasoner-worker.enabled", () -> "true");
        registry.add("ontocode.reasoner-worker.url", () -> "http://127.0.0.1:" + WORKER_PORT);
    }

    @Autowired JobOwnerRegistry registry;

    @BeforeAll
    static void seed(@Autowired ProjectRepository projects) throws Exception {
        seedProject("ex-fam", FAM);
        projects.save(ProjectDocument.builder().id("ex-fam").name("Family").ownerEmail("ann@example.com").build());
    }

    /**
     * Order(1) runs this before the unordered tests, which get JUnit's default order. The DELETE
     * must reach the job before it finishes for the FAILED and cancelled status to be returned.
     */
    @Test
    @Order(1)
    void aRunningExplanationIsCancelled() throws Exception {
        String job = jobId(submit("cancel", PARENT_ANN).andExpect(status().isAccepted()));
        mvc.perform(delete(jobs() + "/" + job).header("Authorization", token("cancel")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.cancelled").value(true));
        mvc.perform(get(jobs() + "/" + job).header("Authorization", token("cancel"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("FAILED")).andExpect(jsonPath("$.cancelled").value(true));
    }

    @Test
    void theJustificationOfAnInferredTypeIsRendered() throws Exception {
        String job = jobId(submit("ann", PARENT_ANN).andExpect(status().isAccepted())
                .andExpect(jsonPath("$.status").value("QUEUED")));
        // The owner recorded is the token's userId claim, not its email subject.
        assertThat(registry.find(job).orElseThrow().owners()).containsExactly("ann");
        String status = "QUEUED";
        ResultActions poll = null;
        // Polls every 100 ms, at most 300 times, until the job completes or fails. poll is
        // assigned on the first pass because status starts as QUEUED.
        for (int i = 0; i < 300 && !status.equals("COMPLETED") && !status.equals("FAILED"); i++) {
            Thread.sleep(100);
            poll = mvc.perform(get(jobs() + "/" + job).header("Authorization", token("ann"))).andExpect(status().isOk());
            status = JsonPath.read(poll.andReturn().getResponse().getContentAsString(), "$.status");
        }
        poll.andExpect(jsonPath("$.status").value("COMPLETED"))
                .andExpect(jsonPath("$.jobType").value("EXPLAIN_INFERENCE"))
                .andExpect(jsonPath("$.projectId").value("ex-fam"))
                .andExpect(jsonPath("$.result.axiom").value("ann Type Parent"))
                .andExpect(jsonPath("$.result.justifications[0].axioms[*].axiom", hasItem("ann hasChild bob")))
                .andExpect(jsonPath("$.result.justifications[0].axioms[*].axiom", hasItem("bob Type Person")));
    }

    @Test
    void aThirdRunningExplanationOfOneUserIsRefused() throws Exception {
        // Its own user, busy, keeps other tests' jobs out of the count. Both earlier jobs must
        // still be running when the third arrives.
        submit("busy", PARENT_ANN).andExpect(status().isAccepted());
        submit("busy", PARENT_ANN).andExpect(status().isAccepted());
        submit("busy", PARENT_ANN).andExpect(status().isTooManyRequests())
                .andExpect(jsonPath("$.reason").value("OWNER_LIMIT"));
    }

    @Test
    void anUnsupportedAxiomTypeIsRefusedWithTheSupportedList() throws Exception {
        submit("ann", "{\"axiomType\":\"Foo\",\"subjectIri\":\"http://example.org/fam#ann\"}")
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.explainStatus").value("UNSUPPORTED"))
                .andExpect(jsonPath("$.supportedAxiomTypes", hasItem("ClassAssertion")));
    }

    private ResultActions submit(String user, String body) throws Exception {
        return mvc.perform(post(jobs()).header("Authorization", token(user))
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private static String jobId(ResultActions answer) throws Exception {
        return JsonPath.read(answer.andReturn().getResponse().getContentAsString(), "$.jobId");
    }

    private static String jobs() {
        return "/api/ontology/ex-fam/explain-inference";
    }

    private static String token(String user) {
        return bearer(JWT_KEY, "ann@example.com", user);
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port. The socket is closed at once and only the
        // number is kept, for the worker to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
