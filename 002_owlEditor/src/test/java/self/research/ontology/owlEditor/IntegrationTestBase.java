/*
 * Starts an in-memory MongoDB and an embedded Fuseki on free ports, plus a temporary data
 * directory, once per JVM, and wires them into every test context through dynamic properties.
 * Because they are static, all test classes share the same stores and files, so data one class
 * leaves behind is visible to the next. Helpers mint signed bearer tokens, write Turtle into
 * graphs over the Graph Store Protocol, count triples, and seed a team project with its workspace.
 */
package self.research.ontology.owlEditor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.sparql.core.DatasetGraphFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.document.WorkspaceDocument;
import self.research.ontology.owlEditor.document.WorkspaceDocument.Member;
import self.research.ontology.owlEditor.document.WorkspaceDocument.Role;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.repository.WorkspaceRepository;
import self.research.ontology.owlEditor.service.SparqlDatasetService;

/**
 * Runs the whole service on a free port against its hosts, started once per test run on free
 * ports: mongo-java-server for MongoDB and an embedded Fuseki with the {@code /ontocode} dataset.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class IntegrationTestBase {

    /** The key sign-in would sign tokens with; tests mint their own. */
    protected static final SecretKey JWT_KEY = Jwts.SIG.HS256.key().build();
    /**
     * Passed to the service as ontocode.data.dir; tests plant upload, chunk and merge files in it.
     */
    protected static final Path DATA_DIR;
    protected static final String FUSEKI;
    private static final InetSocketAddress MONGO;

    static {
        try {
            // A static initializer cannot throw a checked exception, hence the wrap in
            // UncheckedIOException.
            DATA_DIR = Files.createTempDirectory("owleditor-data");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // bind() with no arguments listens on a free local port and returns the address used in
        // the Mongo URI.
        MONGO = new MongoServer(new MemoryBackend()).bind();
        // Port 0 lets Fuseki pick a free port, read back with getHttpPort, and loopback restricts
        // it to local connections. The transactional in-memory dataset is served at /ontocode.
        FusekiServer fuseki = FusekiServer.create().port(0).loopback(true)
                .add("/ontocode", DatasetGraphFactory.createTxnMem()).build().start();
        FUSEKI = "http://127.0.0.1:" + fuseki.getHttpPort() + "/ontocode";
    }

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri",
                () -> "mongodb://127.0.0.1:" + MONGO.getPort() + "/ontocode-test");
        registry.add("ontocode.fuseki.query-url", () -> FUSEKI + "/query");
        registry.add("ontocode.fuseki.update-url", () -> FUSEKI + "/update");
        registry.add("ontocode.fuseki.data-url", () -> FUSEKI + "/data");
        registry.add("ontocode.data.dir", DATA_DIR::toString);
        // The service's secret is the Base64 form of JWT_KEY's raw bytes, so it and bearer() use
        // the same key.
        registry.add("jwt.secret", () -> Base64.getEncoder().encodeToString(JWT_KEY.getEncoded()));
    }

    /** An Authorization header value for a user, signed with {@code key}. */
    protected static String bearer(SecretKey key, String email, String userId) {
        // The subject is the email; userId, username and plan PRO go in as claims. signWith takes
        // the algorithm from the key, HS256 here.
        return "Bearer " + Jwts.builder().subject(email)
                .claims(Map.of("userId", userId, "plan", "PRO", "username", userId))
                .signWith(key).compact();
    }

    /** Puts {@code turtle} into the project's main graph on Fuseki, as a try seeds a project. */
    protected static void seedProject(String projectId, String turtle) throws Exception {
        seedGraph(SparqlDatasetService.mainGraphUri(projectId), turtle);
    }

    protected static void seedGraph(String graphUri, String turtle) throws Exception {
        // A PUT on the Graph Store endpoint replaces the whole named graph, so seeding one graph
        // twice keeps only the second content. The graph URI is URL-encoded into the query
        // parameter.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(FUSEKI + "/data?graph=" + URLEncoder.encode(graphUri, StandardCharsets.UTF_8)))
                .header("Content-Type", "text/turtle")
                .PUT(HttpRequest.BodyPublishers.ofString(turtle)).build(), HttpResponse.BodyHandlers.ofString());
        // Any 3xx, 4xx or 5xx answer fails the seed, with Fuseki's body in the message.
        if (answer.statusCode() >= 300) {
            throw new IllegalStateException("Fuseki refused the seed: " + answer.body());
        }
    }

    /** How many triples the project's main graph holds. */
    protected static long triples(SparqlDatasetService store, String projectId) {
        // Each triple is one solution of SELECT * over the main graph, so the solution count is
        // the triple count.
        return store.select(List.of(SparqlDatasetService.mainGraphUri(projectId)), "SELECT * { ?s ?p ?o }").stream().count();
    }

    /** Seeds the project as alice's, in her workspace where bob is an editor and vic a viewer. */
    protected void seedTeam(String projectId, String turtle) throws Exception {
        seedProject(projectId, turtle);
        // The project and its workspace share the id ws- plus the project id, set as both the
        // workspace's document id and its workspaceId.
        projects.save(ProjectDocument.builder().id(projectId).name(projectId).ownerEmail("alice@example.com")
                .workspaceId("ws-" + projectId).build());
        workspaces.save(WorkspaceDocument.builder().id("ws-" + projectId).workspaceId("ws-" + projectId)
                .ownerUserId("alice").members(List.of(Member.builder().userId("bob").role(Role.EDITOR).build(),
                        Member.builder().userId("vic").role(Role.VIEWER).build())).build());
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ProjectRepository projects;

    @Autowired
    protected WorkspaceRepository workspaces;

    @LocalServerPort
    protected int port;
}
