/*
 * Drives the undo and redo endpoints over MockMvc against seeded projects, then checks the graph
 * with ASK queries and reads the history and intent stores directly. Each test seeds its own
 * project id and makes real changes through the editing endpoints, so the undo queue is built from
 * recorded history rather than hand-made records. The tests cover newest-first order, the
 * stale-target and repeated-request guards, redo and what blocks it, confirmation before undoing
 * another user's change, role refusals, draft-only undo, refusal when the target has changed, and
 * the startup reconciler finishing an undo whose graph step already ran.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import self.research.ontology.owlEditor.document.UndoIntentDocument;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.repository.UndoIntentRepository;
import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.UndoReconciler;
import self.research.ontology.owlEditor.service.delta.DeltaSparql;
import self.research.ontology.owlEditor.service.delta.ExactReversal;

/** Undo, redo and the undo queue of real changes, by owner, editor, viewer and in a draft. */
class UndoJobsTest extends IntegrationTestBase {

    private static final String ONTO = """
            @prefix owl: <http://www.w3.org/2002/07/owl#> .
            <http://example.org/u> a owl:Ontology .
            <http://example.org/u#Person> a owl:Class . <http://example.org/u#Adult> a owl:Class .
            <http://example.org/u#hasAge> a owl:DatatypeProperty .
            """;
    /**
     * Tokens are signed with the base class key; alice makes most changes, and bob is the second
     * user whose undo must confirm before reaching her change.
     */
    private static final String ALICE = bearer(JWT_KEY, "alice@example.com", "alice");
    private static final String BOB = bearer(JWT_KEY, "bob@example.com", "bob");

    @Autowired HistoryChangeRepository history;
    @Autowired UndoIntentRepository intents;
    @Autowired SparqlDatasetService store;
    @Autowired OntologyMutationService mutations;
    @Autowired UndoReconciler reconciler;

    @Test
    void importRuleAndIriChangeAreUndoneNewestFirstAndRedone() throws Exception {
        String p = "un-main";
        seedTeam(p, ONTO);
        // This is the first of three recorded changes: two CSV rows under an id header, with a
        // rule that types each row as a Person individual.
        mvc.perform(multipart("/api/ontology/spreadsheet-import/" + p + "/commit")
                .file(new MockMultipartFile("file", "people.csv", "text/csv", "id\nann\nben\n".getBytes()))
                .param("rules", "[{\"sheetName\":\"people\",\"startColumn\":\"A\",\"endColumn\":\"A\",\"startRow\":\"2\","
                        + "\"endRow\":\"+\",\"rule\":\"Individual: @A* Types: Person\"}]")
                .header("Authorization", ALICE)).andExpect(status().isOk());
        // The second change is a SWRL rule, which later shows up as a swrl:Imp resource in the
        // graph.
        mvc.perform(post("/api/ontology/" + p + "/rules").header("Authorization", ALICE).contentType(MediaType.APPLICATION_JSON)
                .content("{\"ruleName\":\"Adults\",\"ruleText\":\"Person(?p) ^ hasAge(?p, ?a) ^ "
                        + "swrlb:greaterThanOrEqual(?a, 18) -> Adult(?p)\"}")).andExpect(status().isOk());
        // The third and newest change, so it heads the undo queue.
        setIri(p, ALICE, "{\"ontologyIri\":\"http://example.org/u2\"}").andExpect(status().isOk());

        // The change id the server will undo next is read once and reused, so the queue, the
        // stale-id guard and the repeat guard are all shown to refer to the same change.
        String next = JsonPath.read(call(get(u(p, "undo/next")), ALICE).andExpect(status().isOk())
                .andExpect(jsonPath("$.undo.label").isNotEmpty()).andReturn().getResponse().getContentAsString(), "$.undo.changeId");
        // Asking for five steps returns only the three that exist, newest first: the IRI change at
        // index 0 and the import, labelled by its file name, at index 2.
        call(get(u(p, "undo/queue")).param("count", "5"), ALICE)
                .andExpect(jsonPath("$.steps.length()").value(3)).andExpect(jsonPath("$.steps[0].changeId").value(next))
                .andExpect(jsonPath("$.steps[2].label").value("people.csv"));
        // A wrong expectedChangeId gets 409 and leaves history alone, which stops a client acting
        // on an out-of-date view of the queue.
        call(post(u(p, "undo")).param("expectedChangeId", "not-next"), ALICE).andExpect(status().isConflict())
                .andExpect(jsonPath("$.error").value(containsString("history changed")));
        // Undoes the IRI change, and the restored u header shows which change went.
        call(post(u(p, "undo")).param("expectedChangeId", next).param("opId", "op-1"), ALICE).andExpect(status().isOk());
        assertThat(ask(p, "<http://example.org/u> a owl:Ontology")).isTrue();
        // Sending the same opId again is answered as already completed rather than run as a second
        // undo, so the rule is still in place, as the next assertion shows.
        call(post(u(p, "undo")).param("expectedChangeId", next).param("opId", "op-1"), ALICE).andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value("This request was already completed"));
        assertThat(ask(p, "?r a <http://www.w3.org/2003/11/swrl#Imp>")).isTrue();
        // Without expected ids the endpoint takes the newest remaining change: first the rule,
        // then the import.
        call(post(u(p, "undo")), ALICE).andExpect(status().isOk());
        assertThat(ask(p, "?r a <http://www.w3.org/2003/11/swrl#Imp>")).isFalse();
        call(post(u(p, "undo")), ALICE).andExpect(status().isOk());
        assertThat(ask(p, "?i a <http://example.org/u#Person>")).isFalse();
        // With all three changes undone, a further undo is a conflict rather than an empty
        // success.
        call(post(u(p, "undo")), ALICE).andExpect(status().isConflict())
                .andExpect(jsonPath("$.error").value("There is nothing to undo"));

        // Once changes are undone, undo/next also reports the redo target by its audit id.
        String audit = JsonPath.read(call(get(u(p, "undo/next")), ALICE).andReturn().getResponse().getContentAsString(),
                "$.redo.auditId");
        // Redo brings back the most recently undone change, the import, so the Person individuals
        // reappear.
        call(post(u(p, "redo")).param("expectedAuditId", audit), ALICE).andExpect(status().isOk());
        assertThat(ask(p, "?i a <http://example.org/u#Person>")).isTrue();
        // A fresh change made after undoing cuts off the remaining redo targets, so the next redo
        // is refused.
        setIri(p, ALICE, "{\"ontologyIri\":\"http://example.org/u3\"}").andExpect(status().isOk());
        call(post(u(p, "redo")), ALICE).andExpect(status().isConflict())
                .andExpect(jsonPath("$.error").value(containsString("new change after undoing")));
    }

    @Test
    void aOneAtomRuleAddedThenUndoneLeavesTheGraphAsItWas() throws Exception {
        // Counting every triple before and after shows the undo removes all that the one-atom rule
        // added, not only the rule resource.
        String p = "un-one-atom";
        seedTeam(p, ONTO);
        long before = triples(store, p);
        call(post(u(p, "rules")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"ruleName\":\"Adults are persons\",\"ruleText\":\"Adult(?x) -> Person(?x)\"}"), ALICE)
                .andExpect(status().isOk());
        call(post(u(p, "undo")), ALICE).andExpect(status().isOk());
        assertThat(triples(store, p)).isEqualTo(before);
    }

    @Test
    void othersConfirmViewersAreRefusedAndTheDocumentEndpointIsGone() throws Exception {
        String p = "un-roles";
        seedTeam(p, ONTO);
        setIri(p, ALICE, "{\"ontologyIri\":\"http://example.org/r2\"}").andExpect(status().isOk());
        // Alice made the newest change, so bob's plain undo is refused, and the response gives a
        // number of the other user's changes it would reach.
        call(post(u(p, "undo")), BOB).andExpect(status().isConflict())
                .andExpect(jsonPath("$.foreignTarget.changes").isNumber());
        // A third user's token gets 403 for undo.
        call(post(u(p, "undo")), bearer(JWT_KEY, "vic@example.com", "vic")).andExpect(status().isForbidden());
        // With confirmOther, bob may undo alice's change, which restores the u header.
        call(post(u(p, "undo")).param("confirmOther", "true"), BOB).andExpect(status().isOk());
        assertThat(ask(p, "<http://example.org/u> a owl:Ontology")).isTrue();
        // The old document endpoint answers 410 to a signed-in user and 401 without a token, so
        // authentication is checked before the gone response.
        call(post(u(p, "changes/document")).contentType(MediaType.APPLICATION_JSON).content("{}"), BOB)
                .andExpect(status().isGone());
        mvc.perform(post(u(p, "changes/document")).contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void aDraftChangeIsUndoneInTheDraftOnly() throws Exception {
        String p = "un-draft";
        seedTeam(p, ONTO);
        // The draft and userId fields in the body send the IRI change to bob's draft graph instead
        // of the main graph.
        setIri(p, BOB, "{\"ontologyIri\":\"http://example.org/d2\",\"draft\":\"true\",\"userId\":\"bob\"}")
                .andExpect(status().isOk());
        String draft = store.getDraftGraphUri(p, "bob");
        assertThat(store.select(List.of(draft), "SELECT * { <http://example.org/d2> ?p ?o }").hasNext()).isTrue();
        // With draft=true the undo runs in the draft: d2 vanishes there and u returns there, while
        // the main graph keeps u throughout.
        call(post(u(p, "undo")).param("draft", "true"), BOB).andExpect(status().isOk());
        assertThat(store.select(List.of(draft), "SELECT * { <http://example.org/d2> ?p ?o }").hasNext()).isFalse();
        assertThat(store.select(List.of(draft), "SELECT * { <http://example.org/u> ?p ?o }").hasNext()).isTrue();
        assertThat(ask(p, "<http://example.org/u> a owl:Ontology")).isTrue();
    }

    @Test
    void anUndoWhoseTargetChangedAgainIsRefused() throws Exception {
        String p = "un-changed";
        seedTeam(p, ONTO);
        setIri(p, ALICE, "{\"ontologyIri\":\"http://example.org/c2\"}").andExpect(status().isOk());
        // Removes the c2 typing triple directly, outside the history, so the recorded change no
        // longer matches the graph.
        mutations.applyRawUpdate(p, "DELETE DATA { <http://example.org/c2> a <http://www.w3.org/2002/07/owl#Ontology> }", false, null);
        // The undo is refused as a whole; u is not restored, so no part of it was applied.
        call(post(u(p, "undo")), ALICE).andExpect(status().isConflict())
                .andExpect(jsonPath("$.error").value(containsString("was changed since this edit")));
        assertThat(ask(p, "<http://example.org/u> a owl:Ontology")).isFalse();
    }

    @Test
    void anUndoLeftHalfDoneIsFinishedOnStart() throws Exception {
        String p = "un-restart";
        seedTeam(p, ONTO);
        setIri(p, ALICE, "{\"ontologyIri\":\"http://example.org/s2\"}").andExpect(status().isOk());
        // Takes the first history entry that carries an exact delta and applies its reverse
        // straight to the graph, leaving the history entry itself unmarked.
        HistoryChange carrier = history.findByProjectId(p, org.springframework.data.domain.Pageable.unpaged()).stream()
                .filter(HistoryChange::carriesExactDelta).findFirst().orElseThrow();
        mutations.applyRawUpdate(p, DeltaSparql.reverse(ExactReversal.deltaOf(carrier).orElseThrow()), false, null);
        // The intent is saved as GRAPH_APPLIED and PENDING, the state that exists when the graph
        // has changed but the history has not yet been updated.
        UndoIntentDocument intent = intents.save(UndoIntentDocument.builder().projectId(p).direction("UNDO")
                .actor("alice@example.com").changeIds(List.of(carrier.getId())).auditId("audit-x")
                .stage(UndoIntentDocument.Stage.GRAPH_APPLIED).status(UndoIntentDocument.Status.PENDING).build());
        // The reconciler must finish that intent by marking it COMMITTED and stamping the change's
        // revertedAuditId with the intent's audit id.
        reconciler.reconcileOnStartup();
        assertThat(intents.findById(intent.getId()).orElseThrow().getStatus()).isEqualTo(UndoIntentDocument.Status.COMMITTED);
        assertThat(history.findById(carrier.getId()).orElseThrow().getRevertedAuditId()).isEqualTo("audit-x");
    }

    /**
     * Every authenticated request goes through here, so the token is always sent as the
     * Authorization header.
     */
    private ResultActions call(MockHttpServletRequestBuilder request, String token) throws Exception {
        return mvc.perform(request.header("Authorization", token));
    }

    /**
     * PUTs a new ontology IRI, and the body may also ask for the change to go to a draft.
     */
    private ResultActions setIri(String p, String token, String body) throws Exception {
        return call(put("/api/ontology/metadata/" + p + "/iri").contentType(MediaType.APPLICATION_JSON).content(body), token);
    }

    /**
     * Builds the project-scoped API path, so the undo routes read as short suffixes.
     */
    private static String u(String p, String path) {
        return "/api/ontology/" + p + "/" + path;
    }

    /**
     * Runs an ASK against the project with owl: predeclared, so patterns can use that prefix.
     */
    private boolean ask(String p, String pattern) {
        return store.execAsk(p, "PREFIX owl: <http://www.w3.org/2002/07/owl#> ASK { " + pattern + " }");
    }
}
