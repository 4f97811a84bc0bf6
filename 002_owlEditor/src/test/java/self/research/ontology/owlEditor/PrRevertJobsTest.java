/*
 * Integration tests for reverting, reapplying and restoring a merged draft pull request through
 * the draft-prs routes. merged builds the merged state with the real spreadsheet import and rule
 * routes, gathers the distinct change set ids from history and saves an APPROVED pull request
 * naming them. Each test then posts actions through act and checks the outcome with ASK queries on
 * the main graph, a SELECT on the author's draft graph, or by reading the pull request back from
 * the repository. Every test uses its own project id.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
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
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.DraftPullRequestRepository;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.service.SparqlDatasetService;

/** A merged pull request reverted, applied again and restored into its author's draft. */
class PrRevertJobsTest extends IntegrationTestBase {

    /**
     * Person and Agent must exist, because the spreadsheet rule types individuals as Person and
     * the SWRL rule concludes Agent.
     */
    private static final String ONTO = """
            @prefix owl: <http://www.w3.org/2002/07/owl#> .
            <http://example.org/pr> a owl:Ontology .
            <http://example.org/pr#Person> a owl:Class . <http://example.org/pr#Agent> a owl:Class .
            """;
    /**
     * Both tokens are signed with the base class key; ALICE plays the reviewer and BOB the author,
     * whose draft is keyed "bob", matching authorId below.
     */
    private static final String ALICE = bearer(JWT_KEY, "alice@example.com", "alice");
    private static final String BOB = bearer(JWT_KEY, "bob@example.com", "bob");
    /**
     * PEOPLE matches any Person individual and RULE any SWRL implication, which together detect
     * what the pull request added.
     */
    private static final String PEOPLE = "?i a <http://example.org/pr#Person>";
    private static final String RULE = "?r a <http://www.w3.org/2003/11/swrl#Imp>";

    @Autowired DraftPullRequestRepository prs;
    @Autowired HistoryChangeRepository history;
    @Autowired SparqlDatasetService store;

    /**
     * Bob's merged pull request: a rule, and two individuals when {@code people}, each set published into
     * main; the rule is then renamed in a set of its own when {@code renamed}.
     */
    private String merged(String p, boolean people, boolean renamed) throws Exception {
        seedTeam(p, ONTO);
        // The CSV has a header and two data rows, so the rule from row 2 to the open end yields
        // two Person individuals in one published change set.
        if (people) mvc.perform(multipart("/api/ontology/spreadsheet-import/" + p + "/commit")
                .file(new MockMultipartFile("file", "people.csv", "text/csv", "id\nann\nben\n".getBytes()))
                .param("rules", "[{\"sheetName\":\"people\",\"startColumn\":\"A\",\"endColumn\":\"A\",\"startRow\":\"2\","
                        + "\"endRow\":\"+\",\"rule\":\"Individual: @A* Types: Person\"}]")
                .header("Authorization", BOB)).andExpect(status().isOk());
        // Creating the rule publishes a change set of its own.
        mvc.perform(post("/api/ontology/" + p + "/rules").header("Authorization", BOB).contentType(MediaType.APPLICATION_JSON)
                .content("{\"ruleName\":\"Agents\",\"ruleText\":\"Person(?p) -> Agent(?p)\"}")).andExpect(status().isOk());
        // The rename needs the id of the rule just created, read back through ruleId.
        if (renamed) mvc.perform(put("/api/ontology/" + p + "/rules/" + ruleId(p)).header("Authorization", BOB)
                .contentType(MediaType.APPLICATION_JSON).content("{\"ruleName\":\"Old agents\"}")).andExpect(status().isOk());
        // Distinct change set ids are taken from the project's history in the order the repository
        // returns them.
        List<String> sets = history.findByProjectId(p, Pageable.unpaged()).stream()
                .map(HistoryChange::getChangeSetId).distinct().toList();
        // Expected count: import plus rule gives 2, the rule alone gives 1, and a rename adds 1,
        // so merged(p, true, false) expects 2.
        assertThat(sets).hasSize((people ? 2 : 1) + (renamed ? 1 : 0));
        // The pull request is stored directly as APPROVED with the published set ids, so the
        // revert routes see it as already merged.
        DraftPullRequest pr = prs.save(DraftPullRequest.builder().projectId(p).authorId("bob").title("People")
                .status(DraftPullRequest.Status.APPROVED).publishedChangeSetIds(sets).build());
        return pr.getId();
    }

    @Test
    void aPullRequestIsRevertedAndAppliedAgain() throws Exception {
        String p = "pr-jobs";
        String pr = merged(p, true, false);
        // The dry run lists both change sets, including the import labelled by file name, and
        // writes nothing, as the next check shows.
        act(p, pr, "revert?dryRun=true", ALICE, "").andExpect(status().isOk())
                .andExpect(jsonPath("$.changeSets.length()").value(2))
                .andExpect(jsonPath("$.changeSets[*].items[*].label", hasItem("Spreadsheet import people.csv")));
        assertThat(ask(p, PEOPLE) && ask(p, RULE)).isTrue();
        act(p, pr, "revert", ALICE, "wrong people").andExpect(status().isOk());
        // After the revert, neither the individuals nor the rule remain in the main graph.
        assertThat(ask(p, PEOPLE) || ask(p, RULE)).isFalse();
        assertThat(prs.findById(pr).orElseThrow().getRevertReason()).isEqualTo("wrong people");
        // A second revert reports alreadyDone instead of undoing anything twice.
        act(p, pr, "revert", ALICE, "again").andExpect(jsonPath("$.alreadyDone").value(true));

        act(p, pr, "reapply?dryRun=true", ALICE, "").andExpect(status().isOk());
        // The reapply dry run leaves the reverted state as it is.
        assertThat(ask(p, PEOPLE)).isFalse();
        act(p, pr, "reapply", ALICE, "").andExpect(status().isOk());
        assertThat(ask(p, PEOPLE) && ask(p, RULE)).isTrue();
        // Reapplying returns the pull request to APPROVED.
        assertThat(prs.findById(pr).orElseThrow().getStatus()).isEqualTo(DraftPullRequest.Status.APPROVED);
    }

    @Test
    void aPullRequestThatAddsARuleAndThenRenamesItIsRevertedWhole() throws Exception {
        String p = "pr-renamed";
        seedProject(p, ONTO);
        // Baseline triple count taken before the pull request's changes.
        long before = triples(store, p);
        String pr = merged(p, false, true);
        act(p, pr, "revert?dryRun=true", ALICE, "").andExpect(status().isOk());
        act(p, pr, "revert", ALICE, "no agents").andExpect(status().isOk());
        // Reverting both the add and the rename brings the triple count back to the baseline.
        assertThat(triples(store, p)).isEqualTo(before);
        act(p, pr, "reapply", ALICE, "").andExpect(status().isOk());
        // After reapply the rule carries the renamed name, so the sets are replayed in their
        // publish order.
        mvc.perform(get("/api/ontology/" + p + "/rules").header("Authorization", ALICE))
                .andExpect(jsonPath("$.rules[0].ruleName").value("Old agents"));
    }

    @Test
    void aRevertedPullRequestIsRestoredIntoItsAuthorsDraftOnce() throws Exception {
        String p = "pr-restore";
        String pr = merged(p, false, false);
        // Restore before any revert is a conflict.
        act(p, pr, "restore", BOB, "").andExpect(status().isConflict());
        act(p, pr, "revert", ALICE, "not yet").andExpect(status().isOk());
        // Only the author may restore, so the reviewer's token is refused.
        act(p, pr, "restore", ALICE, "").andExpect(status().isForbidden());
        act(p, pr, "restore", BOB, "").andExpect(status().isOk());
        // The restored rule appears in the author's draft graph but not in main.
        assertThat(store.select(List.of(store.getDraftGraphUri(p, "bob")), "SELECT * { " + RULE + " }").hasNext()).isTrue();
        assertThat(ask(p, RULE)).isFalse();
        // A second restore is answered with a message rather than a second copy.
        act(p, pr, "restore", BOB, "").andExpect(jsonPath("$.message").value(containsString("Already restored")));
    }

    @Test
    void unknownForeignBlockedAndViewerRevertsAreRefused() throws Exception {
        String p = "pr-refused";
        String pr = merged(p, true, false);
        // An unknown pull request id and a known one under another project id both give 404.
        act(p, "nope", "revert", ALICE, "x").andExpect(status().isNotFound());
        act("other", pr, "revert", ALICE, "x").andExpect(status().isNotFound());
        // A user with no role in the project cannot revert.
        act(p, pr, "revert", bearer(JWT_KEY, "vic@example.com", "vic"), "x").andExpect(status().isForbidden());
        // A later edit to the same rule, outside the pull request, makes the revert conflict;
        // nothing is undone and the status stays APPROVED.
        mvc.perform(put("/api/ontology/" + p + "/rules/" + ruleId(p)).header("Authorization", ALICE)
                .contentType(MediaType.APPLICATION_JSON).content("{\"ruleText\":\"Agent(?p) -> Person(?p)\"}"))
                .andExpect(status().isOk());
        act(p, pr, "revert", ALICE, "x").andExpect(status().isConflict());
        assertThat(ask(p, PEOPLE)).isTrue();
        assertThat(prs.findById(pr).orElseThrow().getStatus()).isEqualTo(DraftPullRequest.Status.APPROVED);
    }

    private ResultActions act(String p, String pr, String what, String token, String reason) throws Exception {
        // The reason is pasted into the JSON unescaped, so reasons used here contain no quotes.
        return mvc.perform(post("/api/ontology/" + p + "/draft-prs/" + pr + "/" + what).header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content("{\"reason\":\"" + reason + "\"}"));
    }

    private String ruleId(String p) throws Exception {
        // Reads the first listed rule's id; these projects hold only the one rule.
        return JsonPath.read(mvc.perform(get("/api/ontology/" + p + "/rules").header("Authorization", ALICE))
                .andReturn().getResponse().getContentAsString(), "$.rules[0].id");
    }

    private boolean ask(String p, String pattern) {
        return store.execAsk(p, "ASK { " + pattern + " }");
    }
}
