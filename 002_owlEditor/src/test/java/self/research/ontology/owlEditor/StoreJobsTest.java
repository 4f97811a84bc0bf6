/*
 * Integration tests cover the triple-store service and the draft machinery around it: pull status
 * against main-graph revisions, per-project read scoping, draft graph copy and clear, and
 * asynchronous import. Two projects, zoo and farm, are seeded once for the whole class. The tests
 * only read them, or add a draft copy that they clear again, so they can share that data. After
 * each test, draft sessions are deleted and SparqlQueryContext is cleared, since pull status and
 * scope resolution both depend on them.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLOntology;
import org.springframework.beans.factory.annotation.Autowired;

import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.service.MainGraphRevisionService;
import self.research.ontology.owlEditor.service.ProjectImportService;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.SparqlQueryContext;

/** The triple store: draft pull status, and how SparqlDatasetService scopes a project's reads. */
class StoreJobsTest extends IntegrationTestBase {

    /**
     * Three classes and two Lion individuals; the scoping test expects exactly these three
     * classes.
     */
    private static final String ZOO = """
            @prefix : <http://example.org/zoo#> .
            @prefix owl: <http://www.w3.org/2002/07/owl#> .
            @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
            <http://example.org/zoo> a owl:Ontology .
            :Animal a owl:Class . :Mammal a owl:Class ; rdfs:subClassOf :Animal .
            :Lion a owl:Class ; rdfs:subClassOf :Mammal .
            :leo a owl:NamedIndividual , :Lion . :elsa a owl:NamedIndividual , :Lion .
            """;

    @Autowired SparqlDatasetService store;
    @Autowired DraftSessionRepository sessions;
    @Autowired MainGraphRevisionService revisions;
    @Autowired ProjectImportService imports;

    @BeforeAll
    static void seed() throws Exception {
        seedProject("zoo", ZOO);
        seedProject("farm", "<http://example.org/farm#Cow> a <http://www.w3.org/2002/07/owl#Class> .");
    }

    @AfterEach
    void clear() {
        // Removes sessions saved by a test so they cannot change another test's pull status or
        // draft scope.
        sessions.deleteAll();
        SparqlQueryContext.clear();
    }

    @Test
    void pullStatusIsPendingOnlyWhenTheMainGraphMovedPastTheDraftsBaseline() throws Exception {
        // With no session for alice, there is neither a draft nor a pending pull.
        mvc.perform(get("/api/ontology/zoo/draft/pull-status").param("userId", "alice"))
                .andExpect(jsonPath("$.hasDraft").value(false)).andExpect(jsonPath("$.pending").value(false));
        // The draft's baseline is set to the current revision and the main graph is then bumped
        // once. Public revision becomes before + 1, past the baseline, so the pull is pending.
        long before = revisions.getRevision("zoo");
        sessions.save(session("alice", DraftCopyStatus.READY, before));
        revisions.bump("zoo");
        mvc.perform(get("/api/ontology/zoo/draft/pull-status").param("userId", "alice"))
                .andExpect(jsonPath("$.hasDraft").value(true)).andExpect(jsonPath("$.pending").value(true))
                .andExpect(jsonPath("$.publicRevision").value(before + 1))
                .andExpect(jsonPath("$.baselineRevision").value(before));
    }

    @Test
    void selectAndAskReadOnlyTheProjectsOwnGraph() throws Exception {
        Set<String> classes = new HashSet<>();
        // Only zoo's main graph is read: farm's Cow is absent from the classes and from the ASK.
        store.execSelect("zoo", "SELECT ?c WHERE { ?c a <http://www.w3.org/2002/07/owl#Class> }")
                .forEach(row -> classes.add(row.getValue("c").stringValue()));
        assertThat(classes).containsExactlyInAnyOrder("http://example.org/zoo#Animal",
                "http://example.org/zoo#Mammal", "http://example.org/zoo#Lion");
        assertThat(store.execAsk("zoo", "ASK { <http://example.org/zoo#leo> a <http://example.org/zoo#Lion> }")).isTrue();
        assertThat(store.execAsk("zoo", "ASK { <http://example.org/farm#Cow> ?p ?o }")).isFalse();

        // Exports zoo's main graph as RDF/XML and reloads it with the OWL API; all three classes
        // must survive the round trip.
        OWLOntology loaded = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(
                new ByteArrayInputStream(store.exportNamedGraph("zoo", SparqlDatasetService.mainGraphUri("zoo"),
                        RDFFormat.RDFXML).getBytes(StandardCharsets.UTF_8)));
        assertThat(loaded.getClassesInSignature()).hasSize(3);
        // A graph URI with ">" appended is refused with IllegalArgumentException.
        assertThatThrownBy(() -> store.exportNamedGraph("zoo", store.getDraftGraphUri("zoo", "x") + ">y",
                RDFFormat.TURTLE)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void draftScopeNeedsTheWishAndAReadyCopy() {
        // Draft scope needs all of these: the user id, the wish for a draft, and a session whose
        // copy is READY. PENDING is not enough.
        SparqlQueryContext.setUserId("bob");
        SparqlQueryContext.setWantsDraft(true);
        assertThat(store.resolveUserQueryScope("zoo").draft()).isFalse();
        DraftSession session = sessions.save(session("bob", DraftCopyStatus.PENDING, 0));
        assertThat(store.resolveUserQueryScope("zoo").draft()).isFalse();
        session.setCopyStatus(DraftCopyStatus.READY);
        sessions.save(session);
        // The main graph comes first, then bob's draft graph.
        assertThat(store.resolveUserQueryScope("zoo").graphs())
                .containsExactly(SparqlDatasetService.mainGraphUri("zoo"), store.getDraftGraphUri("zoo", "bob"));
        SparqlQueryContext.setWantsDraft(false);
        assertThat(store.resolveUserQueryScope("zoo").draft()).isFalse();
    }

    @Test
    void draftCopyKeepsItsGraphInQuadModeUntilCleared() {
        // The write stamp read before the copy must be exceeded afterwards.
        long stamp = store.getDraftWriteStamp("zoo", "carol");
        store.copyDraftGraph("zoo", null, "carol");
        assertThat(store.getDraftWriteStamp("zoo", "carol")).isGreaterThan(stamp);
        // After copying, leo's statements exist in both the main graph and carol's draft graph.
        assertThat(contextsOf("http://example.org/zoo#leo")).contains(
                SparqlDatasetService.mainGraphUri("zoo"), store.getDraftGraphUri("zoo", "carol"));
        store.clearDraftGraph("zoo", "carol");
        assertThat(contextsOf("http://example.org/zoo#leo")).containsExactly(SparqlDatasetService.mainGraphUri("zoo"));
    }

    @Test
    void importReplacesTheMainGraphAndMovesItsRevisionOn() throws Exception {
        // Renames every zoo IRI and prefix to barn in a file under DATA_DIR.
        Path file = Files.writeString(DATA_DIR.resolve("barn.ttl"), ZOO.replace("zoo", "barn"));
        long before = revisions.getRevision("barn");
        // submitImport returns a future; the test waits up to 30 seconds for it, so the checks run
        // after the import ends.
        imports.submitImport("barn", file).get(30, TimeUnit.SECONDS);
        // One completed import moves the revision on by exactly one.
        assertThat(revisions.getRevision("barn")).isEqualTo(before + 1);
        assertThat(store.execAsk("barn", "ASK { <http://example.org/barn#leo> a <http://example.org/barn#Lion> }")).isTrue();
    }

    private Set<String> contextsOf(String subject) {
        // Reads the subject's statements from two contexts only, zoo's main graph and carol's
        // draft graph, and collects each statement's graph IRI. The connection closes when the
        // block ends.
        try (RepositoryConnection connection = store.getRepository().getConnection()) {
            Set<String> graphs = new HashSet<>();
            var vf = connection.getValueFactory();
            QueryResults.asList(connection.getStatements(vf.createIRI(subject), null, null,
                            vf.createIRI(SparqlDatasetService.mainGraphUri("zoo")),
                            vf.createIRI(store.getDraftGraphUri("zoo", "carol"))))
                    .forEach(st -> graphs.add(((Resource) st.getContext()).stringValue()));
            return graphs;
        }
    }

    private static DraftSession session(String userId, DraftCopyStatus status, long baseline) {
        // Every session built here belongs to project zoo; the baseline is the main-graph revision
        // that pull status compares against.
        DraftSession session = new DraftSession();
        session.setProjectId("zoo");
        session.setUserId(userId);
        session.setCopyStatus(status);
        session.setBaselineMainRevision(baseline);
        return session;
    }
}
