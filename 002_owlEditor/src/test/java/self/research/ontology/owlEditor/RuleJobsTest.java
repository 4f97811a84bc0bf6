/*
 * Integration tests for the SWRL rule routes: migration of legacy repository rows into the
 * ontology, create, update, disable and delete, refused input, draft writes, file import with
 * preview stamp and importId replay, the xlsx template and export. A rule counts as present in
 * main when hasRule finds a swrl:Imp with that rdfs:label in the main graph. Most requests carry
 * no Authorization header. The helpers create and upload build requests and add extra parameters
 * given as name and value pairs.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.jayway.jsonpath.JsonPath;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

import self.research.ontology.owlEditor.model.SwrlRuleEntity;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.repository.SwrlRuleRepository;
import self.research.ontology.owlEditor.service.SparqlDatasetService;

/** SWRL rules on the running service: migration, the write routes, import and export. */
class RuleJobsTest extends IntegrationTestBase {

    /**
     * Declares the classes and properties the rule texts use, but no individuals; hasAge has an
     * integer range.
     */
    private static final String FAM = """
            @prefix : <http://example.org/fam#> .
            @prefix owl: <http://www.w3.org/2002/07/owl#> .
            @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
            @prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
            <http://example.org/fam> a owl:Ontology .
            :Person a owl:Class . :Adult a owl:Class . :Agent a owl:Class .
            :hasAge a owl:DatatypeProperty ; rdfs:range xsd:integer . :hasChild a owl:ObjectProperty .
            """;
    /**
     * Shared rule text, also compared exactly after an export and import round trip.
     */
    private static final String ADULTS = "Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThanOrEqual(?a, 18) -> Adult(?p)";
    /**
     * Prefix header for SPARQL queries; its trailing spaces separate it from the query that
     * follows.
     */
    private static final String IMP = "PREFIX swrl: <http://www.w3.org/2003/11/swrl#> "
            + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ";

    @Autowired SwrlRuleRepository legacy;
    @Autowired HistoryChangeRepository history;
    @Autowired SparqlDatasetService store;

    @Test
    void legacyRulesMoveIntoTheOntologyOnListingOrOnDemand() throws Exception {
        seedProject("rj-legacy", FAM);
        SwrlRuleEntity listed = legacy.save(legacyRule("rj-legacy"));
        // Listing the rules migrates the legacy row as a side effect: the rule is listed and
        // nothing stays unmigrated.
        mvc.perform(get(rules("rj-legacy"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.rules[*].ruleName", hasItem("Parents are agents")))
                .andExpect(jsonPath("$.unmigrated").isEmpty());
        assertThat(legacy.findById(listed.getId()).orElseThrow().isMigrated()).isTrue();
        assertThat(hasRule("rj-legacy", "Parents are agents")).isTrue();

        seedProject("rj-migrate", FAM);
        SwrlRuleEntity forced = legacy.save(legacyRule("rj-migrate"));
        // The explicit migrate route reports how many rows it moved, here the one saved just
        // before.
        mvc.perform(post(rules("rj-migrate") + "/migrate")).andExpect(status().isOk())
                .andExpect(jsonPath("$.migrated").value(1));
        assertThat(legacy.findById(forced.getId()).orElseThrow().isMigrated()).isTrue();
        assertThat(hasRule("rj-migrate", "Parents are agents")).isTrue();
    }

    @Test
    void aRuleIsAddedChangedTurnedOffAndRemovedInTheMainGraph() throws Exception {
        seedProject("rj-crud", FAM);
        String id = JsonPath.read(create("rj-crud", "Adults", ADULTS, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.rule.ruleName").value("Adults"))
                .andReturn().getResponse().getContentAsString(), "$.rule.id");
        assertThat(hasRule("rj-crud", "Adults")).isTrue();
        // Creating a rule writes history for the project.
        assertThat(history.findByProjectId("rj-crud", PageRequest.of(0, 10))).isNotEmpty();

        // Renaming replaces the label: the old name is gone and only the new one remains.
        mvc.perform(put(rules("rj-crud") + "/" + id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ruleName\":\"Grown ups\",\"ruleText\":\"Person(?p) ^ hasAge(?p, ?a) ^ "
                                + "swrlb:greaterThan(?a, 20) -> Adult(?p)\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.rule.ruleName").value("Grown ups"));
        assertThat(hasRule("rj-crud", "Adults")).isFalse();
        assertThat(hasRule("rj-crud", "Grown ups")).isTrue();
        // A body with only enabled changes that field and keeps the text, as the listing shows.
        mvc.perform(put(rules("rj-crud") + "/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"enabled\":false}")).andExpect(status().isOk());
        mvc.perform(get(rules("rj-crud"))).andExpect(jsonPath("$.rules[0].id").value(id))
                .andExpect(jsonPath("$.rules[0].ruleText").value(startsWith("Person(?p)")))
                .andExpect(jsonPath("$.rules[0].enabled").value(false));
        // The obo export check names disabled rules and adds a warning.
        mvc.perform(get(rules("rj-crud") + "/export-check").param("format", "obo"))
                .andExpect(jsonPath("$.disabledRules[0].ruleName").value("Grown ups"))
                .andExpect(jsonPath("$.warning").isNotEmpty());

        mvc.perform(delete(rules("rj-crud") + "/" + id)).andExpect(status().isOk());
        // After delete the listing is empty.
        mvc.perform(get(rules("rj-crud"))).andExpect(jsonPath("$.rules").isEmpty());
    }

    @Test
    void harmlessMistakesAreRefusedWithAReason() throws Exception {
        seedProject("rj-errors", FAM);
        // Text of only a space counts as missing.
        create("rj-errors", "Adults", " ", null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("A rule needs rule text"));
        create("rj-errors", "Adults", ADULTS, null).andExpect(status().isOk());
        // Names clash regardless of case: adults collides with Adults.
        create("rj-errors", "adults", ADULTS, null).andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("RULE_NAME_TAKEN"));
        // A misspelled class name gets a suggestion of the known one.
        create("rj-errors", "Typo", "Persn(?p) -> Agent(?p)", null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.suggestions", hasItem("Did you mean 'Person'?")));
        mvc.perform(put(rules("rj-errors") + "/nope").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ruleName\":\"X\"}")).andExpect(status().isNotFound());
        // A real import, not a dry run, needs an importId.
        upload("rj-errors", json("{\"ruleName\":\"Kids\",\"ruleText\":\"Person(?p) -> Agent(?p)\"}"), null, false)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value(startsWith("The import needs an importId")));
        // A CSV import is refused even as a dry run; CSV is also refused for export below.
        mvc.perform(multipart(rules("rj-errors") + "/import").file(new MockMultipartFile("file", "rules.csv",
                        "text/csv", "name,rule\nA,Person(?p) -> Agent(?p)\n".getBytes())).param("dryRun", "true"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void draftRulesGoToTheUsersDraftGraphOnly() throws Exception {
        seedProject("rj-draft", FAM);
        // The draft parameter with userId routes the rule into that user's draft graph, and the
        // response flags it as a draft.
        create("rj-draft", "Adults", ADULTS, "carol", "draft", "true", "userId", "carol").andExpect(status().isOk())
                .andExpect(jsonPath("$.draft").value(true));
        String draftGraph = store.getDraftGraphUri("rj-draft", "carol");
        assertThat(store.select(List.of(draftGraph), IMP
                + "SELECT ?r WHERE { ?r a swrl:Imp ; rdfs:label \"Adults\" }").hasNext()).isTrue();
        // The main graph gets no copy.
        assertThat(hasRule("rj-draft", "Adults")).isFalse();
    }

    @Test
    void importSkipsBadRowsAndAnImportIdCommitsOnce() throws Exception {
        seedProject("rj-import", FAM);
        create("rj-import", "Adults", ADULTS, null).andExpect(status().isOk());
        // Of the four rows only Parents is valid: Empty has no text, Unsure has an enabled value
        // that is not a boolean, and ADULTS clashes with Adults, giving three skip kinds.
        MockMultipartFile file = json("{\"ruleName\":\"Parents\",\"ruleText\":\"Person(?p) ^ hasChild(?p, ?c) -> Agent(?p)\"}",
                "{\"ruleName\":\"Empty\",\"ruleText\":\"\"}",
                "{\"ruleName\":\"Unsure\",\"ruleText\":\"Person(?p) -> Agent(?p)\",\"enabled\":\"maybe\"}",
                "{\"ruleName\":\"ADULTS\",\"ruleText\":\"Person(?p) -> Adult(?p)\"}");
        String importId = UUID.randomUUID().toString();
        // The dry run returns a previewStamp for the later commit and writes nothing.
        String stamp = JsonPath.read(upload("rj-import", file, importId, true).andExpect(status().isOk())
                .andExpect(jsonPath("$.imported.length()").value(1))
                .andExpect(jsonPath("$.skipped[*].kind", containsInAnyOrder("invalid", "bad_enabled", "duplicate")))
                .andReturn().getResponse().getContentAsString(), "$.previewStamp");
        assertThat(hasRule("rj-import", "Parents")).isFalse();

        // Committing with the stamp writes Parents; replayed is false on first use of the
        // importId.
        upload("rj-import", file, importId, false, "previewStamp", stamp).andExpect(status().isOk())
                .andExpect(jsonPath("$.imported[0].ruleName").value("Parents"))
                .andExpect(jsonPath("$.replayed").value(false));
        assertThat(hasRule("rj-import", "Parents")).isTrue();
        // Reusing the importId replays the earlier result without writing again.
        upload("rj-import", file, importId, false).andExpect(status().isOk())
                .andExpect(jsonPath("$.replayed").value(true));
        // The same importId with a different file is a conflict.
        upload("rj-import", json("{\"ruleName\":\"Other\",\"ruleText\":\"Person(?p) -> Agent(?p)\"}"), importId, false)
                .andExpect(status().isConflict());
        // Only Adults and Parents exist, so neither the replay nor the conflict wrote a rule.
        mvc.perform(get(rules("rj-import"))).andExpect(jsonPath("$.rules.length()").value(2));
    }

    @Test
    void aCommitWhoseOutcomeMovedSinceThePreviewIsStale() throws Exception {
        seedProject("rj-stale", FAM);
        MockMultipartFile file = json("{\"ruleName\":\"Parents\",\"ruleText\":\"Person(?p) ^ hasChild(?p, ?c) -> Agent(?p)\"}");
        String importId = UUID.randomUUID().toString();
        String stamp = JsonPath.read(upload("rj-stale", file, importId, true)
                .andExpect(jsonPath("$.imported.length()").value(1))
                .andReturn().getResponse().getContentAsString(), "$.previewStamp");
        // A rule named Parents created between preview and commit turns the import row into a
        // duplicate.
        create("rj-stale", "Parents", ADULTS, null).andExpect(status().isOk());

        // The commit is refused as stale with the new skip reason, and no history rows are written
        // for the importId.
        upload("rj-stale", file, importId, false, "previewStamp", stamp).andExpect(status().isConflict())
                .andExpect(jsonPath("$.stale").value(true))
                .andExpect(jsonPath("$.message").value(startsWith("The result changed since the preview")))
                .andExpect(jsonPath("$.skipped[0].kind").value("duplicate"));
        assertThat(history.findByProjectIdAndImportId("rj-stale", importId)).isEmpty();
    }

    @Test
    void theTemplateImportsAndExportsCountTheRulesLeftOut() throws Exception {
        seedProject("rj-sheet", FAM);
        byte[] template = mvc.perform(get(rules("rj-sheet") + "/template.xlsx")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        byte[] filled;
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(template));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Row index 1 is the first row under the template header; cells 0, 1 and 4 get name,
            // text and "no".
            XSSFSheet sheet = workbook.getSheet("Rules");
            var row = sheet.createRow(1);
            row.createCell(0).setCellValue("Parents");
            row.createCell(1).setCellValue("Person(?p) ^ hasChild(?p, ?c) -> Agent(?p)");
            row.createCell(4).setCellValue("no");
            workbook.write(out);
            filled = out.toByteArray();
        }
        // The filled workbook passes the dry run with no skipped rows, though sent with a generic
        // content type.
        mvc.perform(multipart(rules("rj-sheet") + "/import").file(new MockMultipartFile("file", "rules.xlsx",
                        "application/octet-stream", filled)).param("dryRun", "true"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.imported[0].ruleName").value("Parents"))
                .andExpect(jsonPath("$.skipped").isEmpty());

        create("rj-sheet", "Adults", ADULTS, null).andExpect(status().isOk());
        // X-Rules-Left-Out counts rules not exported; with the one rule here it is 0 for JSON and
        // xlsx.
        mvc.perform(get(rules("rj-sheet") + "/export").param("format", "json")).andExpect(status().isOk())
                .andExpect(header().string("X-Rules-Left-Out", "0"))
                .andExpect(jsonPath("$.rules[0].ruleName").value("Adults"));
        mvc.perform(get(rules("rj-sheet") + "/export").param("format", "xlsx")).andExpect(status().isOk())
                .andExpect(header().string("X-Rules-Left-Out", "0"));
        // CSV is not an export format.
        mvc.perform(get(rules("rj-sheet") + "/export").param("format", "csv")).andExpect(status().isBadRequest());
    }

    @Test
    void anExportImportsIntoAnotherProjectWithTheSameOntology() throws Exception {
        seedProject("rj-from", FAM);
        seedProject("rj-to", FAM);
        create("rj-from", "Adults", ADULTS, null).andExpect(status().isOk());
        byte[] file = mvc.perform(get(rules("rj-from") + "/export").param("format", "json"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // An export from one project imports into another with the same ontology with nothing
        // skipped, and the text comes back unchanged.
        upload("rj-to", new MockMultipartFile("file", "rules.json", "application/json", file), UUID.randomUUID().toString(), false)
                .andExpect(status().isOk()).andExpect(jsonPath("$.skipped").isEmpty());
        mvc.perform(get(rules("rj-to"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.rules[0].ruleText").value(ADULTS));
        // Importing the export back into its source marks the rule as a duplicate.
        upload("rj-from", new MockMultipartFile("file", "rules.json", "application/json", file), null, true)
                .andExpect(jsonPath("$.skipped[0].kind").value("duplicate"));
    }

    private static String rules(String projectId) {
        return "/api/ontology/" + projectId + "/rules";
    }

    private ResultActions create(String projectId, String name, String text, String userId, String... params)
            throws Exception {
        // The JSON is built by concatenation, so names and texts must not contain quotes.
        var request = post(rules(projectId)).contentType(MediaType.APPLICATION_JSON).content(
                "{\"ruleName\":\"" + name + "\",\"ruleText\":\"" + text + "\",\"comment\":\"age\","
                        + "\"category\":\"demo\",\"enabled\":true"
                        + (userId == null ? "" : ",\"userId\":\"" + userId + "\"") + "}");
        // Extra parameters come as name and value pairs; an odd count would throw on the missing
        // value.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    private ResultActions upload(String projectId, MockMultipartFile file, String importId, boolean dryRun,
                                 String... params) throws Exception {
        // dryRun is always sent; importId is added only when given.
        var request = multipart(rules(projectId) + "/import").file(file).param("dryRun", String.valueOf(dryRun));
        if (importId != null) {
            request.param("importId", importId);
        }
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    private static MockMultipartFile json(String... rules) {
        // Wraps the given JSON objects in an array; with none the file is "[]".
        return new MockMultipartFile("file", "rules.json", "application/json",
                ("[" + String.join(",", rules) + "]").getBytes());
    }

    private boolean hasRule(String projectId, String label) {
        // The label is pasted into the ASK query unescaped.
        return store.execAsk(projectId, IMP + "ASK { ?r a swrl:Imp ; rdfs:label \"" + label + "\" }");
    }

    private static SwrlRuleEntity legacyRule(String projectId) {
        // migrated is false, so listing or the migrate route picks this row up.
        return SwrlRuleEntity.builder().projectId(projectId).ruleName("Parents are agents")
                .ruleText("Person(?p) ^ hasChild(?p, ?c) -> Agent(?p)").enabled(true).migrated(false)
                .createdAt(new Date()).build();
    }
}
