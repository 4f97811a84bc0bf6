/*
 * Integration tests drive the spreadsheet-import endpoints through MockMvc with multipart uploads
 * and JSON bodies, then check the JSON envelope ($.data, $.error, $.success). Commit tests also
 * look straight into the triple store, the import record repository and the history repository.
 * Most tests seed a project with the small PEOPLE ontology and go through the send helpers, which
 * upload CSV text as people.csv and attach one rule for sheet "people" starting at row 2. The
 * history service is a spy, so the real service runs unless a test stubs recordEdit to fail.
 * SparqlQueryContext is cleared after each test so that nothing one test sets in it reaches the
 * next.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.jayway.jsonpath.JsonPath;

import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.web.servlet.ResultActions;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.repository.SpreadsheetImportRecordRepository;
import self.research.ontology.owlEditor.service.OntologyHistoryService;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.SparqlQueryContext;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetImportService;

/** Spreadsheet import: parse, rule checks, preview, commit to main and draft, rule sets, and the rules under them. */
class SpreadsheetJobsTest extends IntegrationTestBase {

    /**
     * Every endpoint path is BASE, then the project id, then the action, as in
     * "sh-commit/preview".
     */
    private static final String BASE = "/api/ontology/spreadsheet-import/";
    private static final String PEOPLE = """
            @prefix owl: <http://www.w3.org/2002/07/owl#> .
            <http://example.org/people> a owl:Ontology .
            <http://example.org/people#Person> a owl:Class .
            """;
    /**
     * A header row and two data rows; bob's comment cell is empty. With rules starting at row 2,
     * only the alice smith and bob rows are mapped, and the tests expect 7 axioms and 7 triples
     * from them.
     */
    private static final String CSV = "id,name,comment\nalice smith,Alice,First person\nbob,Bob,\n";
    /**
     * Column A is camel-case encoded into the individual's name, so "alice smith" becomes
     * aliceSmith, as ALICE_LABEL expects. The [en] on column B gives the label the language tag
     * that ALICE_LABEL matches.
     */
    private static final String RULE = "Individual: @A*(mm:camelCaseEncode) Types: Person "
            + "Annotations: rdfs:label @B*([en]), rdfs:comment @C*";
    /**
     * Also reused as a SELECT by rewriting its opening "ASK {", because the draft check reads rows
     * rather than a boolean.
     */
    private static final String ALICE_LABEL =
            "ASK { <http://example.org/people#aliceSmith> <http://www.w3.org/2000/01/rdf-schema#label> \"Alice\"@en }";

    @Autowired SparqlDatasetService store;
    @Autowired SpreadsheetImportRecordRepository records;
    @Autowired HistoryChangeRepository history;
    /**
     * A spy rather than a mock keeps real history writes for every test except the one that stubs
     * recordEdit.
     */
    @MockitoSpyBean OntologyHistoryService historyService;

    @AfterEach
    void clear() {
        SparqlQueryContext.clear();
    }

    @Test
    void parseListsSheetsColumnsAndRowsOfCsvAndXlsx() throws Exception {
        // previewRows=1 caps the returned rows at one of the two data rows, so truncated is true.
        // Columns come back as letters, not header text, and the sheet takes its name from the
        // upload's file name people.csv.
        mvc.perform(multipart(BASE + "sh-parse/parse").file(csv(CSV)).param("previewRows", "1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.sheets[0].name").value("people"))
                .andExpect(jsonPath("$.data.sheets[0].columns").value(contains("A", "B", "C")))
                .andExpect(jsonPath("$.data.sheets[0].rows.length()").value(1))
                .andExpect(jsonPath("$.data.sheets[0].truncated").value(true));
        // Builds a two-sheet workbook in memory. Cell B1 is a formula with a cached divide-by-zero
        // error, so the parse has to report the error text "#DIV/0!" rather than a number.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Row header = book.createSheet("people").createRow(0);
            header.createCell(0).setCellValue("id");
            header.createCell(1).setCellFormula("1/0");
            header.getCell(1).setCellErrorValue(FormulaError.DIV0.getCode());
            book.createSheet("pets").createRow(0).createCell(0).setCellValue("name");
            book.write(xlsx);
        }
        // The part is sent as generic application/octet-stream, so the workbook must be recognised
        // without a spreadsheet content type.
        mvc.perform(multipart(BASE + "sh-parse/parse").file(new MockMultipartFile("file", "book.xlsx",
                        "application/octet-stream", xlsx.toByteArray())))
                .andExpect(jsonPath("$.data.sheets.length()").value(2))
                .andExpect(jsonPath("$.data.sheets[1].name").value("pets"))
                .andExpect(jsonPath("$.data.sheets[0].rows[0][1]").value("#DIV/0!"));
    }

    @Test
    void validateReportsEachRuleWithTheParseErrorsPosition() throws Exception {
        // The second rule is invalid. Its reported column 17 is the 1-based position of "bar" in
        // "Individual: foo bar": 11 characters for "Individual:", a space, "foo" at 13–15, and a
        // space at 16.
        mvc.perform(post(BASE + "sh-parse/rules/validate").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"rules\":[\"Class: @A* Annotations: rdfs:label @B*\",\"Individual: foo bar\"]}"))
                .andExpect(jsonPath("$.data[0].valid").value(true))
                .andExpect(jsonPath("$.data[1].valid").value(false))
                .andExpect(jsonPath("$.data[1].error").isNotEmpty())
                .andExpect(jsonPath("$.data[1].line").value(1))
                .andExpect(jsonPath("$.data[1].column").value(17));
    }

    @Test
    void commitWritesTheMainGraphRecordsItAndRefusesTheSameFileTwice() throws Exception {
        seedProject("sh-commit", PEOPLE);
        // The preview on a fresh project shows the same 7 axioms with none already present, which
        // the commit then writes.
        send("sh-commit", "preview", CSV, RULE).andExpect(jsonPath("$.data.canCommit").value(true))
                .andExpect(jsonPath("$.data.axiomCount").value(7)).andExpect(jsonPath("$.data.alreadyPresent").value(0));
        String body = send("sh-commit", "commit", CSV, RULE).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.triplesAdded").value(7)).andReturn().getResponse().getContentAsString();
        // The import id ties the commit to its saved record, its history entry and the items
        // endpoint below.
        String importId = JsonPath.read(body, "$.data.importId");

        assertThat(store.execAsk("sh-commit", ALICE_LABEL)).isTrue();
        assertThat(records.findById(importId)).hasValueSatisfying(r -> assertThat(r.getAddedTriples()).hasSize(7));
        // History is keyed by ENTITY_IRI_PREFIX plus the import id, and exactly one
        // SPREADSHEET_IMPORT entry is expected.
        assertThat(history.findByProjectIdAndEntityIRIOrderByTimestampDesc("sh-commit",
                SpreadsheetImportService.ENTITY_IRI_PREFIX + importId, Pageable.unpaged()))
                .singleElement().satisfies(h -> assertThat(h.getOperationType()).isEqualTo("SPREADSHEET_IMPORT"));
        // Two individuals: aliceSmith and bob.
        mvc.perform(get(BASE + "sh-commit/imports/" + importId + "/items"))
                .andExpect(jsonPath("$.data.groups.individuals.total").value(2));

        // Every triple is now already present, so repeating the identical commit is refused with
        // 422.
        send("sh-commit", "commit", CSV, RULE).andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.error").value(containsString("already in the ontology")));
        // With public editing off, a commit that names no draft is a public write.
        projects.save(ProjectDocument.builder().id("sh-commit").ownerEmail("alice@example.com")
                .requireDraftForMembers(true).build());
        // The expected status is 403 and not 422, even though the triples are already present, so
        // the permission check comes first.
        send("sh-commit", "commit", CSV, RULE).andExpect(status().isForbidden());
    }

    @Test
    void draftCommitLandsOnlyInTheCallersDraftGraph() throws Exception {
        seedProject("sh-draft", PEOPLE);
        mvc.perform(draftCommit()).andExpect(jsonPath("$.data.draft").value(true))
                .andExpect(jsonPath("$.data.triplesAdded").value(7));
        // The main graph must not hold the label after a draft commit.
        assertThat(store.execAsk("sh-draft", ALICE_LABEL)).isFalse();
        // store.select reads only the graphs it is given; here that is dora's draft graph.
        // try-with-resources closes the result.
        try (var rows = store.select(List.of(store.getDraftGraphUri("sh-draft", "dora")), ALICE_LABEL
                .replace("ASK {", "SELECT * WHERE {"))) {
            assertThat(rows.hasNext()).isTrue();
        }
        // A second identical draft commit finds everything already in dora's draft and is refused.
        mvc.perform(draftCommit()).andExpect(status().isUnprocessableEntity());
    }

    @Test
    void ruleSetsAreSavedListedNewestFirstUpdatedAndDeleted() throws Exception {
        String people = ruleSet("sh-sets", "People").andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        String id = JsonPath.read(people, "$.data.id");
        ruleSet("sh-sets", "People").andExpect(status().isConflict());
        // A name made only of whitespace counts as blank.
        ruleSet("sh-sets", "  ").andExpect(status().isBadRequest());
        // The short pause gives Pets a later timestamp than People, so the newest-first order
        // checked next is deterministic.
        Thread.sleep(5);
        ruleSet("sh-sets", "Pets").andExpect(status().isOk());
        mvc.perform(get(BASE + "sh-sets/rulesets")).andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].name").value("Pets"));
        mvc.perform(get(BASE + "sh-sets/rulesets/" + id)).andExpect(jsonPath("$.data.name").value("People"));
        mvc.perform(put(BASE + "sh-sets/rulesets/" + id).contentType(MediaType.APPLICATION_JSON)
                        .content(ruleSetJson("People v2")))
                .andExpect(jsonPath("$.data.name").value("People v2"));
        // After the rename, the updated set lists first, ahead of Pets.
        mvc.perform(get(BASE + "sh-sets/rulesets")).andExpect(jsonPath("$.data[0].name").value("People v2"));
        mvc.perform(delete(BASE + "sh-sets/rulesets/" + id)).andExpect(status().isOk());
        mvc.perform(get(BASE + "sh-sets/rulesets/" + id)).andExpect(status().isNotFound());
    }

    @Test
    void harmlessMistakesAreRefusedPolitely() throws Exception {
        seedProject("sh-bad", PEOPLE);
        // An empty upload is rejected with its own message.
        mvc.perform(multipart(BASE + "sh-bad/parse").file(new MockMultipartFile("file", "e.csv", "text/csv", new byte[0])))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("No file uploaded"));
        mvc.perform(multipart(BASE + "sh-bad/parse").file(new MockMultipartFile("file", "notes.txt", "text/plain",
                "hello".getBytes(StandardCharsets.UTF_8)))).andExpect(status().isBadRequest());
        // A rules parameter that is not the expected JSON array fails the request outright.
        mvc.perform(multipart(BASE + "sh-bad/preview").file(csv(CSV)).param("rules", "oops"))
                .andExpect(status().isBadRequest());
        // A rule naming a missing sheet still gets a 200 preview, with canCommit false; committing
        // it gives 422.
        send("sh-bad", "preview", "nope", CSV, RULE).andExpect(jsonPath("$.data.canCommit").value(false));
        send("sh-bad", "commit", "nope", CSV, RULE).andExpect(status().isUnprocessableEntity());
    }

    @Test
    void aMissingClassIsCreatedWithAWarningButAMissingPropertyIsAnError() throws Exception {
        seedProject("sh-missing", PEOPLE);
        // An unknown class is only a warning and the preview stays committable. The 3 declarations
        // match the two individuals and the class to be created.
        send("sh-missing", "preview", CSV, "Individual: @A* Types: Animal")
                .andExpect(jsonPath("$.data.canCommit").value(true))
                .andExpect(jsonPath("$.data.errorCount").value(0)).andExpect(jsonPath("$.data.warningCount").value(1))
                .andExpect(jsonPath("$.data.issues[0].message").value(containsString("will be created")))
                .andExpect(jsonPath("$.data.countsByType.Declaration").value(3));
        // An unknown property in Facts is an error and blocks the commit.
        send("sh-missing", "preview", CSV, "Individual: @A* Types: Person Facts: age @B*")
                .andExpect(jsonPath("$.data.canCommit").value(false))
                .andExpect(jsonPath("$.data.errorCount").value(1))
                .andExpect(jsonPath("$.data.issues[0].message").value(containsString("'age' is not in the ontology")));
    }

    @Test
    void duplicateRowsYieldEachAxiomOnce() throws Exception {
        seedProject("sh-dup", PEOPLE);
        // Both rows are processed, but the identical bob row produces its declaration, type and
        // label only once, giving 3 axioms.
        send("sh-dup", "preview", "id,name\nbob,Bob\nbob,Bob\n", "Individual: @A* Types: Person Annotations: rdfs:label @B*")
                .andExpect(jsonPath("$.data.rowsProcessed").value(2))
                .andExpect(jsonPath("$.data.axiomCount").value(3))
                .andExpect(jsonPath("$.data.triples").value(3));
    }

    @Test
    void noveltyCountsWhatTheStoreAlreadyHolds() throws Exception {
        // Bob, his Person type and his English label already exist, so part of the mapped output
        // is not new.
        seedProject("sh-novel", PEOPLE + """
                <http://example.org/people#bob> a owl:NamedIndividual , <http://example.org/people#Person> ;
                    <http://www.w3.org/2000/01/rdf-schema#label> "Bob"@en .
                """);
        // Of 6 triples, 2 are already held; the commit below adds the other 4 (6 − 2).
        send("sh-novel", "preview", CSV, RULE).andExpect(jsonPath("$.data.canCommit").value(true))
                .andExpect(jsonPath("$.data.triples").value(6)).andExpect(jsonPath("$.data.alreadyPresent").value(2))
                .andExpect(jsonPath("$.data.nothingNew").value(false));
        send("sh-novel", "commit", CSV, RULE).andExpect(jsonPath("$.data.triplesAdded").value(4))
                .andExpect(jsonPath("$.data.alreadyPresent").value(2));
    }

    @Test
    void aCommitWhoseHistoryWriteFailsIsTakenBack() throws Exception {
        seedProject("sh-rollback", PEOPLE);
        // The stub matches only this project's recordEdit call and all twelve of its arguments, so
        // the store write happens and the history write then fails.
        doThrow(new IllegalStateException("history is down")).when(historyService).recordEdit(eq("sh-rollback"),
                any(), any(), any(), any(), any(), any(), any(), any(), any(), any(), anyBoolean());
        send("sh-rollback", "commit", CSV, RULE).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.error").value(containsString("taken back")));
        // Neither row's triples remain in the store and no import record is saved, so the earlier
        // write was removed.
        assertThat(store.execAsk("sh-rollback", ALICE_LABEL)).isFalse();
        assertThat(store.execAsk("sh-rollback", "ASK { <http://example.org/people#bob> ?p ?o }")).isFalse();
        assertThat(records.findAll()).noneMatch(r -> "sh-rollback".equals(r.getProjectId()));
    }

    private ResultActions send(String project, String action, String csv, String rule) throws Exception {
        // Defaults to the "people" sheet, the name the csv helper's file gives.
        return send(project, action, "people", csv, rule);
    }

    private ResultActions send(String project, String action, String sheet, String csv, String rule) throws Exception {
        // Every call is made as user "alice" (display name "Alice").
        return mvc.perform(multipart(BASE + project + "/" + action).file(csv(csv)).param("rules", rules(sheet, rule))
                .param("userId", "alice").param("username", "Alice"));
    }

    private static org.springframework.test.web.servlet.RequestBuilder draftCommit() {
        // The same upload as send, but flagged as a draft and made as user "dora", whose draft
        // graph the draft test then reads.
        return multipart(BASE + "sh-draft/commit").file(csv(CSV)).param("rules", rules("people", RULE))
                .param("draft", "true").param("userId", "dora").param("username", "Dora");
    }

    private ResultActions ruleSet(String project, String name) throws Exception {
        return mvc.perform(post(BASE + project + "/rulesets").contentType(MediaType.APPLICATION_JSON)
                .content(ruleSetJson(name)));
    }

    private static String ruleSetJson(String name) {
        // The name is spliced into the JSON without escaping, so it must not contain quotes or
        // backslashes.
        return "{\"name\":\"" + name + "\",\"description\":\"d\",\"user\":\"alice\",\"rules\":" + rules("people", RULE) + "}";
    }

    private static String rules(String sheet, String rule) {
        // startRow 2 skips the header row. The rule text is inserted unescaped, so it must be free
        // of double quotes.
        return "[{\"sheetName\":\"" + sheet + "\",\"startColumn\":\"A\",\"endColumn\":\"A\",\"startRow\":\"2\","
                + "\"endRow\":\"+\",\"rule\":\"" + rule + "\"}]";
    }

    private static MockMultipartFile csv(String content) {
        // The part must be named "file". Its file name people.csv also fixes the sheet name the
        // rules refer to.
        return new MockMultipartFile("file", "people.csv", "text/csv", content.getBytes(StandardCharsets.UTF_8));
    }
}
