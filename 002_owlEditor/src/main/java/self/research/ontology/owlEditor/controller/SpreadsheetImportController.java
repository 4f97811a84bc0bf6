package self.research.ontology.owlEditor.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import self.research.ontology.owlEditor.service.DraftNotReadyException;
import self.research.ontology.owlEditor.service.PublicEditGate;
import self.research.ontology.owlEditor.service.SparqlQueryContext;
import self.research.ontology.owlEditor.service.spreadsheet.GenerationResult;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetImportService;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParseException;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetWorkbook;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleParseException;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleParser;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/**
 * REST surface for the spreadsheet → OWL importer.
 *
 * <ol>
 *   <li><b>Parse</b> — {@code POST /{projectId}/parse} takes the multipart workbook and returns
 *       its sheets, columns and a capped preview of the row values.</li>
 *   <li><b>Preview / Commit</b> — re-upload the file with a rule set to generate the ops, either
 *       only reporting them or persisting them.</li>
 * </ol>
 *
 * <p>The parse endpoint is stateless — the workbook is read and discarded, never stored.
 */
@RestController
@RequestMapping("/api/ontology/spreadsheet-import")
@CrossOrigin
public class SpreadsheetImportController {

    /** Optional public-edit gate consulted before a commit; may be absent. */
    @Autowired(required = false)
    private PublicEditGate publicEditGate;

    private static final Logger log = LoggerFactory.getLogger(SpreadsheetImportController.class);

    /** Cap on rows returned per sheet to keep the JSON payload bounded — the dialog only previews. */
    private static final int MAX_PREVIEW_ROWS = 1000;

    /**
     * Caps on the generate endpoints' listed axioms/issues so the response stays bounded.
     * {@code axiomCount} stays exact; only the listed entries are truncated.
     */
    private static final int MAX_LISTED_AXIOMS = 50_000;
    private static final int MAX_LISTED_ISSUES = 5_000;

    private final SpreadsheetParserService parserService;
    private final SpreadsheetImportService importService;
    private final ObjectMapper objectMapper;

    public SpreadsheetImportController(SpreadsheetParserService parserService,
                                       SpreadsheetImportService importService,
                                       ObjectMapper objectMapper) {
        this.parserService = parserService;
        this.importService = importService;
        this.objectMapper = objectMapper;
    }

    /**
     * Lists the items an import added. With {@code group}, pages by group starting at
     * {@code offset}; without it, returns up to {@code limit} items. {@code limit} is clamped to
     * 1–200.
     */
    @GetMapping("/{projectId}/imports/{importId}/items")
    public ResponseEntity<?> importedItems(@PathVariable String projectId,
                                           @PathVariable String importId,
                                           @RequestParam(defaultValue = "20") int limit,
                                           @RequestParam(required = false) String group,
                                           @RequestParam(defaultValue = "0") int offset,
                                           HttpServletRequest request) {
        // The caller comes from the request alone, with no explicit user id or username, so a
        // client cannot list someone else's imports by naming them.
        String caller = SpreadsheetImportCaller.resolve(request, null, null).userId();
        // Clamps the page size to 1–200, so 0 or -5 becomes 1 and 500 becomes 200.
        int capped = Math.max(1, Math.min(limit, 200));
        // A blank group counts as no group. A negative offset is raised to 0 before paging.
        if (group != null && !group.isBlank()) {
            return importService
                    .importedItemsPage(projectId, importId, caller, group, Math.max(0, offset), capped)
                    .map(p -> ResponseEntity.ok(Map.<String, Object>of("success", true, "data", p)))
                    .orElseGet(() -> ResponseEntity.status(404).body(
                            Map.of("success", false, "error", "Import or group not found")));
        }
        return importService.importedItems(projectId, importId, caller, capped)
                .map(items -> ResponseEntity.ok(Map.<String, Object>of("success", true, "data", items)))
                .orElseGet(() -> ResponseEntity.status(404).body(
                        Map.of("success", false, "error", "Import not found")));
    }

    /**
     * Generates the O-Mega ops for a workbook under a rule set, without persisting them. The
     * response carries the generated axioms (capped), per-type counts and any per-cell issues so
     * the dialog can render a preview and the user can fix the rules before committing.
     *
     * @param file      the multipart spreadsheet
     * @param rulesJson the JSON-encoded {@link RuleSpec} array sent as the {@code rules} form field
     * @param limit     maximum generated axioms to include in the response (default 5000)
     */
    @PostMapping("/{projectId}/preview")
    public ResponseEntity<?> preview(@PathVariable String projectId,
                                     @RequestParam("file") MultipartFile file,
                                     @RequestParam("rules") String rulesJson,
                                     @RequestParam(defaultValue = "5000") int limit,
                                     @RequestParam(required = false) String userId,
                                     HttpServletRequest request) {
        // Use the caller's draft for the whole call.
        useCallersDraft(SpreadsheetImportCaller.resolve(request, userId, null));
        // The upload is checked before the rules. A request with no file and bad rules reports "No
        // file uploaded".
        if (file == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", "No file uploaded"));
        }

        List<RuleSpec> rules;
        try {
            // Jackson's parse errors extend IOException, so malformed rules land in the catch
            // below. A literal JSON null yields a null list, which is passed on as an empty list.
            rules = objectMapper.readValue(rulesJson, new TypeReference<List<RuleSpec>>() {});
        } catch (IOException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "error", "Invalid rules: " + e.getMessage()));
        }

        // When the client sends no original filename, "upload" is used for both parsing and
        // logging.
        String fileName = file.getOriginalFilename() != null ? file.getOriginalFilename() : "upload";
        try (InputStream in = file.getInputStream()) {
            GenerationResult result = importService.generate(projectId, in, fileName, rules == null ? List.of() : rules);
            // Compare against the existing data only when the result could be committed.
            SpreadsheetImportService.Novelty novelty = (result.hasErrors() || result.ops().isEmpty())
                    ? null : importService.novelty(projectId, result);
            // The listed axioms are clamped to 0–MAX_LISTED_AXIOMS. For example, limit=100000
            // lists 50000 and limit=-1 lists none, while axiomCount stays exact.
            return ResponseEntity.ok(Map.of("success", true, "data", toPreviewResponse(result, Math.max(0, Math.min(limit, MAX_LISTED_AXIOMS)), novelty)));
        } catch (SpreadsheetParseException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", e.getMessage()));
        } catch (IOException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", "Could not read upload: " + e.getMessage()));
        }
    }

    /**
     * Generates the O-Mega ops for a workbook under a rule set and <b>persists</b> them, on the
     * caller's draft when {@code draft=true}.
     */
    @PostMapping("/{projectId}/commit")
    public ResponseEntity<?> commit(@PathVariable String projectId,
                                    @RequestParam("file") MultipartFile file,
                                    @RequestParam("rules") String rulesJson,
                                    @RequestParam(name = "draft", required = false) Boolean draftParam,
                                    @RequestParam(required = false) String userId,
                                    @RequestParam(required = false) String username,
                                    HttpServletRequest request) {
        // A missing draft parameter means a non-draft commit.
        boolean draft = Boolean.TRUE.equals(draftParam);
        // The public-edit gate runs before the caller, file or rules are looked at. Any response
        // it returns ends the request as is.
        ResponseEntity<Map<String, Object>> publicEditOff =
                PublicEditGate.refuse(publicEditGate, projectId, draft);
        if (publicEditOff != null) {
            return publicEditOff;
        }
        // Resolve the caller the import is attributed to; the username may come from an explicit param.
        SpreadsheetImportCaller.Caller caller = SpreadsheetImportCaller.resolve(request, userId, username);
        // The draft context is set before anything is generated, so the commit reads and writes
        // the caller's draft.
        useCallersDraft(caller);
        if (file == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", "No file uploaded"));
        }

        List<RuleSpec> rules;
        try {
            rules = objectMapper.readValue(rulesJson, new TypeReference<List<RuleSpec>>() {});
        } catch (IOException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "error", "Invalid rules: " + e.getMessage()));
        }

        String fileName = file.getOriginalFilename() != null ? file.getOriginalFilename() : "upload";
        try (InputStream in = file.getInputStream()) {
            // Generation and persistence happen in one service call. Failures come back as the
            // exceptions handled below, not as a flag on the result.
            SpreadsheetImportService.CommitResult r = importService.commit(
                    projectId, in, fileName, rules == null ? List.of() : rules, draft,
                    caller.userId(), caller.username());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("importId", r.importId());
            data.put("axiomCount", r.axiomCount());
            data.put("triplesAdded", r.triplesAdded());
            data.put("alreadyPresent", r.alreadyPresent());
            data.put("draft", r.draft());
            return ResponseEntity.ok(Map.of("success", true, "data", data));
        } catch (SpreadsheetImportService.ImportRejectedException e) {
            // Report the rejected result in the same shape as a preview.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", false);
            body.put("error", e.getMessage());
            // A limit of 0 lists no axioms, only counts and issues. Because novelty is null,
            // triples and alreadyPresent are null and nothingNew is false.
            body.put("preview", toPreviewResponse(e.result(), 0, null));
            return ResponseEntity.unprocessableEntity().body(body);
        } catch (SpreadsheetParseException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", e.getMessage()));
        } catch (IllegalArgumentException e) {
            // This branch must stay above the RuntimeException catch. Otherwise an
            // IllegalArgumentException would be reported as a 500.
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "error", "The import failed: " + e.getMessage()));
        } catch (IOException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", "Could not read upload: " + e.getMessage()));
        } catch (RuntimeException e) {
            // The cause chain is walked because the draft exception may arrive wrapped in another
            // runtime exception.
            if (isDraftNotReady(e)) {
                // The caller's draft doesn't exist yet; report it as retryable rather than a failed import.
                return ResponseEntity.status(409).body(Map.of(
                        "success", false,
                        "draftCopyNotReady", true,
                        "error", "Your draft is still being created. Try again in a moment."));
            }
            // Only unexpected failures are logged with a stack trace. Client-side errors above
            // return 400/409/422 silently.
            log.error("[SpreadsheetImport] Commit failed for project {}", projectId, e);
            return ResponseEntity.status(500).body(Map.of("success", false,
                    "error", "The import failed: " + e.getMessage()));
        }
    }

    /** Records the caller's user id in {@link SparqlQueryContext} when one is known. */
    private static void useCallersDraft(SpreadsheetImportCaller.Caller caller) {
        if (caller.userId() != null && !caller.userId().isBlank()) {
            SparqlQueryContext.setUserId(caller.userId());
        }
    }

    /** {@code true} when a {@link DraftNotReadyException} is anywhere in the cause chain. */
    private static boolean isDraftNotReady(Throwable e) {
        // The loop ends when getCause() returns null, which Throwable also returns when the cause
        // is the exception itself.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof DraftNotReadyException) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> toPreviewResponse(GenerationResult result, int limit,
                                                         SpreadsheetImportService.Novelty novelty) {
        // A TreeMap keeps countsByType sorted by type name, so the JSON order is stable between
        // previews.
        Map<String, Long> byType = new TreeMap<>();
        result.axioms().forEach(a -> byType.merge(a.type(), 1L, Long::sum));
        long errors = result.issues().stream()
                .filter(i -> i.severity() == GenerationResult.Severity.ERROR).count();

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("axiomCount", result.axioms().size());
        data.put("countsByType", byType);
        data.put("rowsProcessed", result.rowsProcessed());
        data.put("errorCount", errors);
        // Every non-error issue counts as a warning. For example, 7 issues with 2 errors gives
        // warningCount 5.
        data.put("warningCount", result.issues().size() - errors);
        // triples/alreadyPresent are null when novelty wasn't measured.
        boolean nothingNew = novelty != null && novelty.nothingNew();
        // Committable means no errors, at least one op, and not already fully present. When
        // novelty wasn't measured, nothingNew is false and does not block.
        data.put("canCommit", !result.hasErrors() && !result.ops().isEmpty() && !nothingNew);
        data.put("triples", novelty == null ? null : novelty.triples());
        data.put("alreadyPresent", novelty == null ? null : novelty.alreadyPresent());
        // True when every generated triple is already present.
        data.put("nothingNew", nothingNew);
        // Expects limit ≥ 0, because subList throws on a negative end. Both callers pass a clamped
        // value or 0.
        data.put("axioms", result.axioms().subList(0, Math.min(limit, result.axioms().size())));
        data.put("axiomsTruncated", result.axioms().size() > limit);
        // Cap the issues list too: a mis-typed rule can yield the same issue on every row.
        data.put("issues", result.issues().subList(0, Math.min(MAX_LISTED_ISSUES, result.issues().size())));
        data.put("issuesTruncated", result.issues().size() > MAX_LISTED_ISSUES);
        return data;
    }

    /**
     * Validates a list of grammar strings so the dialog can flag syntax errors before the user
     * clicks Generate/Commit. The body carries raw rule strings (one per entry); the response is a
     * per-rule validity report with either the parsed rule's entity kind or the parse error with
     * its line and column.
     */
    @PostMapping("/{projectId}/rules/validate")
    public ResponseEntity<?> validateRules(@PathVariable String projectId,
                                           @RequestBody ValidateRulesRequest request) {
        // A missing body or a missing rules list yields an empty report instead of an error.
        List<String> rules = request == null || request.rules() == null ? List.of() : request.rules();
        List<Map<String, Object>> results = new ArrayList<>(rules.size());
        for (int i = 0; i < rules.size(); i++) {
            Map<String, Object> r = new LinkedHashMap<>();
            // The index lets the client match each report to the rule at the same position, since
            // invalid entries are reported, not dropped.
            r.put("index", i);
            try {
                // Each rule is parsed independently, so one syntax error does not hide the results
                // for the others.
                var parsed = RuleParser.parse(rules.get(i));
                r.put("valid", true);
                r.put("entityKind", parsed.kind().keyword());
            } catch (RuleParseException e) {
                r.put("valid", false);
                r.put("error", e.getMessage());
                r.put("line", e.line());
                r.put("column", e.column());
            }
            results.add(r);
        }
        return ResponseEntity.ok(Map.of("success", true, "data", results));
    }

    /** Request body for {@link #validateRules}. */
    public record ValidateRulesRequest(List<String> rules) {}

    /**
     * Parses the multipart workbook and returns its sheets and (capped) row preview.
     *
     * @param file        the multipart spreadsheet
     * @param previewRows maximum rows returned per sheet (default 200, max {@value #MAX_PREVIEW_ROWS})
     */
    @PostMapping("/{projectId}/parse")
    public ResponseEntity<?> parse(@PathVariable String projectId,
                                   @RequestParam("file") MultipartFile file,
                                   @RequestParam(defaultValue = "200") int previewRows) {
        if (file == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "error", "No file uploaded"));
        }
        // Clamps the preview size to 1–1000, so 0 becomes 1 and 5000 becomes 1000.
        int limit = Math.max(1, Math.min(previewRows, MAX_PREVIEW_ROWS));
        String fileName = file.getOriginalFilename() != null ? file.getOriginalFilename() : "upload";

        try (InputStream in = file.getInputStream()) {
            // The workbook is held only for this request and is not handed to the import service.
            SpreadsheetWorkbook workbook = parserService.parse(in, fileName);
            log.info("[SpreadsheetImport] Parsed '{}' for project {}: {} sheet(s)",
                    fileName, projectId, workbook.sheets().size());
            return ResponseEntity.ok(Map.of("success", true, "data", toResponse(workbook, limit)));
        } catch (SpreadsheetParseException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", e.getMessage()));
        } catch (IOException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "error", "Could not read upload: " + e.getMessage()));
        }
    }

    /** Folds the parsed workbook into a JSON-friendly map, capping rows per sheet at {@code previewRows}. */
    private static Map<String, Object> toResponse(SpreadsheetWorkbook workbook, int previewRows) {
        List<Map<String, Object>> sheets = new ArrayList<>(workbook.sheets().size());
        for (SpreadsheetWorkbook.Sheet sheet : workbook.sheets()) {
            // Spreadsheet-style column letters (A, B, ...) for each column.
            List<String> columns = new ArrayList<>(sheet.columnCount());
            // Columns are numbered from 1, so columnCount 3 yields three letters starting at
            // column 1.
            for (int c = 1; c <= sheet.columnCount(); c++) {
                columns.add(SpreadsheetParserService.columnLetter(c));
            }
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("name", sheet.name());
            s.put("rowCount", sheet.rowCount());
            s.put("columnCount", sheet.columnCount());
            s.put("columns", columns);
            // For example, rowCount 1500 with previewRows 200 returns 200 rows and truncated=true.
            // rowCount 50 returns all 50 and false.
            s.put("rows", sheet.rows().subList(0, Math.min(previewRows, sheet.rowCount())));
            s.put("truncated", sheet.rowCount() > previewRows);
            sheets.add(s);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("fileName", workbook.fileName());
        data.put("format", workbook.format());
        data.put("sheets", sheets);
        return data;
    }
}
