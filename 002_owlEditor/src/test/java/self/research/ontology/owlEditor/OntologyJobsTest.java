/*
 * Integration tests for the ontology write path: the metadata IRI route, batches of mutation ops
 * and history rows written by raw SPARQL updates. The IRI tests seed projects through the base
 * class, send a JSON body to the IRI route with setIri, then check the store with ASK queries or a
 * SELECT limited to one draft graph. The ops test compares what OntologyMutationService writes
 * with the N-Triples that ImportTriples derives from the same ops. Each test uses its own project
 * ids, so no store or history state carries from one test to another.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.service.ChangeOrigin;
import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.OntologyMutationService.MutationOp;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.spreadsheet.ImportTriples;

/** The write path: the ontology IRI job, mutation ops and history rows of raw updates. */
class OntologyJobsTest extends IntegrationTestBase {

    /**
     * Turtle prefix line put in front of each seed; its trailing newline keeps it a separate
     * statement from the triples that follow.
     */
    private static final String OWL = "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n";

    @Autowired SparqlDatasetService store;
    @Autowired OntologyMutationService mutations;
    @Autowired HistoryChangeRepository history;

    @Test
    void ontologyIriMovesAndOwnImportersFollow() throws Exception {
        seedProject("iri-zoo", OWL + "<http://example.org/zoo> a owl:Ontology . <http://example.org/zoo#Lion> a owl:Class .");
        seedProject("iri-park", OWL + "<http://example.org/park> a owl:Ontology ; owl:imports <http://example.org/zoo> .");
        seedProject("iri-farm", OWL + "<http://example.org/farm> a owl:Ontology ; owl:imports <http://example.org/zoo> .");
        // Owner emails decide which importers follow the move: park has the same owner as zoo,
        // farm has another owner, so park's import is rewritten and farm is listed as skipped with
        // a reason.
        projects.saveAll(List.of(project("iri-zoo", "alice@example.com"), project("iri-park", "alice@example.com"),
                project("iri-farm", "bob@example.com")));

        // No Authorization header is sent, so the route takes the actor from the body's userId;
        // the body sets both the ontology IRI and the version IRI.
        setIri("iri-zoo", "{\"ontologyIri\":\"http://example.org/zoo2\",\"versionIri\":\"http://example.org/zoo2/1.0\","
                + "\"userId\":\"alice@example.com\",\"username\":\"Alice\"}")
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.updatedImports[0].projectId").value("iri-park"))
                .andExpect(jsonPath("$.skippedImports[0].projectId").value("iri-farm"))
                .andExpect(jsonPath("$.skippedImports[0].reason").isNotEmpty());
        // The new ontology IRI must carry the new version IRI, not just replace the subject.
        assertThat(ask("iri-zoo", "<http://example.org/zoo2> a owl:Ontology ; owl:versionIRI <http://example.org/zoo2/1.0>")).isTrue();
        assertThat(ask("iri-park", "?o owl:imports <http://example.org/zoo2>")).isTrue();
        // The skipped importer still points at the old IRI, so skipping leaves its graph
        // untouched.
        assertThat(ask("iri-farm", "?o owl:imports <http://example.org/zoo>")).isTrue();
        assertThat(history.findByProjectId("iri-zoo", Pageable.unpaged())).isNotEmpty();
    }

    @Test
    void draftIriChangesOnlyTheUsersDraft() throws Exception {
        seedProject("iri-draft", OWL + "<http://example.org/d> a owl:Ontology .");
        // With draft set and no token, the change goes to the draft graph of the body's userId.
        setIri("iri-draft", "{\"ontologyIri\":\"http://example.org/d2\",\"userId\":\"alice\",\"draft\":true}")
                .andExpect(jsonPath("$.success").value(true));
        // The main graph still holds the old IRI after a draft edit.
        assertThat(ask("iri-draft", "<http://example.org/d> a owl:Ontology")).isTrue();
        // The SELECT is limited to the draft graph, so a match cannot come from the main graph.
        assertThat(store.select(List.of(store.getDraftGraphUri("iri-draft", "alice")),
                "SELECT * WHERE { <http://example.org/d2> a <http://www.w3.org/2002/07/owl#Ontology> }")
                .hasNext()).isTrue();
        // A signed-in caller's edit goes to their own draft, whatever id the body claims.
        mvc.perform(put("/api/ontology/metadata/iri-draft/iri").header("Authorization",
                        bearer(JWT_KEY, "bob@example.com", "bob")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"ontologyIri\":\"http://example.org/d3\",\"userId\":\"alice\",\"draft\":true}"));
        // The new IRI sits in the draft graph of the token's user, not the one named in the body.
        assertThat(store.select(List.of(store.getDraftGraphUri("iri-draft", "bob")),
                "SELECT * WHERE { <http://example.org/d3> a <http://www.w3.org/2002/07/owl#Ontology> }")
                .hasNext()).isTrue();
    }

    @Test
    void aProjectWithoutOntologyIsRefusedAndNothingIsWritten() throws Exception {
        // This project id is never seeded, so the route answers success false with an error
        // instead of writing.
        setIri("iri-none", "{\"ontologyIri\":\"http://example.org/x\",\"userId\":\"alice\"}")
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.containsString("has no ontology")));
        // The refused job leaves no triples and no history rows behind.
        assertThat(ask("iri-none", "?s ?p ?o")).isFalse();
        assertThat(history.findByProjectId("iri-none", Pageable.unpaged())).isEmpty();
    }

    @Test
    void opsWriteExactlyWhatImportTriplesPredicts() throws Exception {
        String ex = "http://example.org/ops#";
        // Dog names Animal as parent before Animal is created, and the comment value holds a
        // newline and quotes, so the literal must be escaped when ImportTriples renders it as
        // N-Triples.
        List<MutationOp> ops = List.of(
                op("createClass", ex + "Dog", "Dog", ex + "Animal", null, null, null, null, null),
                op("createClass", ex + "Animal", null, "http://www.w3.org/2002/07/owl#Thing", null, null, null, null, null),
                op("createIndividual", ex + "rex", "Rex", null, null, null, null, ex + "Dog", null),
                op("addAnnotation", ex + "rex", null, null, "http://www.w3.org/2000/01/rdf-schema#comment", "good\n\"boy\"", null, null, "en"),
                op("addSameIndividual", ex + "rex", null, null, null, null, ex + "rexy", null, null));
        mutations.apply("ops", ops);

        StringBuilder predicted = new StringBuilder();
        // Each ImportTriples line has no terminator; adding " .\n" turns it into a full N-Triples
        // statement for Rio to parse.
        ops.forEach(op -> ImportTriples.of(op).forEach(line -> predicted.append(line).append(" .\n")));
        Model expected = Rio.parse(new StringReader(predicted.toString()), RDFFormat.NTRIPLES);
        Model written = QueryResults.asModel(store.execConstructAll("ops"));
        // Isomorphism compares the two graphs while ignoring blank node labels.
        assertThat(Models.isomorphic(written, expected)).isTrue();
        // A fixed size of 10 keeps the test from passing when the prediction and the write are
        // both empty or both short.
        assertThat(written).hasSize(10);
    }

    @Test
    void historyRowsOfARawUpdateCarryTheBatch() {
        seedProjectQuietly("batch");
        // The batch map tags the history rows with importId imp-7, which the repository lookup
        // below filters on.
        mutations.applyRawUpdateWithHistory("batch", "INSERT DATA { <http://example.org/b#X> a <http://www.w3.org/2002/07/owl#Class> }",
                false, "alice", "Alice", ChangeOrigin.manual().withBatch(Map.of("importId", "imp-7")));
        // One INSERT DATA of one triple must give exactly one history row for the batch, and that
        // row must carry its exact delta.
        assertThat(history.findByProjectIdAndImportId("batch", "imp-7"))
                .singleElement().satisfies(row -> assertThat(row.carriesExactDelta()).isTrue());
    }

    /**
     * Wraps the checked exception from seedProject so callers need no throws clause.
     */
    private void seedProjectQuietly(String projectId) {
        try {
            seedProject(projectId, OWL + "<http://example.org/b> a owl:Ontology .");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No Authorization header is added, so the caller identity comes only from the JSON body.
     */
    private org.springframework.test.web.servlet.ResultActions setIri(String projectId, String body) throws Exception {
        return mvc.perform(put("/api/ontology/metadata/" + projectId + "/iri")
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private boolean ask(String projectId, String pattern) {
        // The pattern goes inside ASK braces with owl: declared, so callers can write owl:Ontology
        // or owl:imports directly.
        return store.execAsk(projectId, "PREFIX owl: <http://www.w3.org/2002/07/owl#> ASK { " + pattern + " }");
    }

    /**
     * Minimal project record: the name repeats the id, and the owner email drives the owner-based
     * importer rule.
     */
    private static ProjectDocument project(String id, String owner) {
        return ProjectDocument.builder().id(id).name(id).ownerEmail(owner).build();
    }

    /**
     * Fills the 9 MutationOp components these tests need, in record order; the four components
     * after classIri and the last two are always null here.
     */
    private static MutationOp op(String type, String iri, String label, String parent, String property, String value,
                                 String target, String classIri, String language) {
        return new MutationOp(type, iri, label, parent, property, value, target, classIri,
                null, null, null, null, language, null, null);
    }
}
