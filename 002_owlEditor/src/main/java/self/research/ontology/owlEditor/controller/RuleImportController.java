/*
 * Moves a project's rules in and out as files, and serves a blank template. An import checks that
 * a file is present and not too large, parses it with RuleSpreadsheet, and hands the parsed rows
 * to RuleService.importRules. Along with them goes a callback that decides whether a write to the
 * saved ontology is allowed. An export asks the service for the rules and serialises them to xlsx
 * or JSON bytes. Each error status is built by message(), except a stale import, which returns its
 * report.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import self.research.ontology.owlEditor.service.ChangeOrigin;
import self.research.ontology.owlEditor.service.PublicEditGate;
import self.research.ontology.owlEditor.service.RequestActor;
import self.research.ontology.owlEditor.service.RuleImportReport;
import self.research.ontology.owlEditor.service.RuleImporter;
import self.research.ontology.owlEditor.service.RuleMigrationService;
import self.research.ontology.owlEditor.service.RuleService;
import self.research.ontology.owlEditor.service.RuleWriteAccess;
import self.research.ontology.owlEditor.service.SwrlRuleClient;
import self.research.ontology.owlEditor.service.spreadsheet.RuleImportFile;
import self.research.ontology.owlEditor.service.spreadsheet.RuleSpreadsheet;

/** Import, export and the downloadable template for a project's rules. */
@RestController
@RequestMapping("/api/ontology/{projectId}/rules")
@CrossOrigin
public class RuleImportController {
  /**
   * Optional. An import is checked against it with draft || dryRun, so the gate sees a dry run the
   * same as a draft edit.
   */
  @Autowired(required = false)
  private PublicEditGate publicEditGate;

  private static final Logger log = LoggerFactory.getLogger(RuleImportController.class);

  /**
   * The standard media type of an .xlsx workbook, parsed once and shared by export and template.
   */
  private static final MediaType XLSX =
      MediaType.parseMediaType(
          "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

  private final RuleService ruleService;

  /**
   * When absent, an import skips the migration step.
   */
  @Autowired(required = false)
  private RuleMigrationService migrationService;

  /**
   * When absent, refusal() allows every saved-ontology import.
   */
  @Autowired(required = false)
  private RuleWriteAccess writeAccess;

  public RuleImportController(RuleService ruleService) {
    this.ruleService = ruleService;
  }

  /** Bring a rules file in, or with {@code dryRun} only report what the import would do. */
  @PostMapping("/import")
  public ResponseEntity<?> importRules(
      @PathVariable String projectId,
      @RequestParam(defaultValue = "false") boolean draft,
      @RequestParam(defaultValue = "false") boolean dryRun,
      @RequestParam("file") MultipartFile file,
      @RequestParam(required = false) String importId,
      @RequestParam(required = false) String previewStamp,
      @RequestParam(required = false) String userId,
      @RequestParam(required = false) String username,
      HttpServletRequest http) {
    ResponseEntity<Map<String, Object>> publicEditOff =
        PublicEditGate.refuse(publicEditGate, projectId, draft || dryRun);
    if (publicEditOff != null) {
      return publicEditOff;
    }
    try {
      // Both a missing part and a zero-byte upload are a 400.
      if (file == null || file.isEmpty()) {
        return message(400, "Choose a file to import");
      }
      // The size cap is checked before the file's bytes are read.
      if (file.getSize() > RuleSpreadsheet.MAX_FILE_BYTES) {
        // The text states the limit itself, so it has to match RuleSpreadsheet.MAX_FILE_BYTES.
        return message(413, "The file is larger than 5 MB");
      }
      // Parsing comes before the actor or migration, so a bad file is turned away with the status
      // its RejectedException carries, before the project is touched.
      RuleImportFile parsed =
          RuleSpreadsheet.read(file.getBytes(), file.getOriginalFilename());
      String actor = RequestActor.forScope(http, userId, draft);
      // Older rules are migrated before the import, as for a single create.
      if (migrationService != null) {
        migrationService.ensureMigrated(projectId);
      }
      // importId and previewStamp are passed on as given, possibly null. The last argument is not
      // evaluated here; the permission check runs only if and when importRules calls it.
      RuleImportReport report =
          ruleService.importRules(
              projectId,
              draft,
              actor,
              RequestActor.displayName(http, username),
              parsed,
              importId,
              previewStamp,
              dryRun,
              ChangeOrigin.manual(),
              () -> refusal(projectId, draft, http));
      // The report itself is the 200 body, whether it is a dry run or a real import.
      return ResponseEntity.ok(report);
    } catch (RuleImportFile.RejectedException e) {
      return message(e.status(), e.getMessage());
    } catch (RuleService.ImportStaleException e) {
      // A stale import answers 409 with its report rather than the message shape, so the client
      // still receives the report.
      return ResponseEntity.status(409).body(e.report());
    } catch (RuleService.ImportConflictException e) {
      return message(409, e.getMessage());
    } catch (RuleService.ImportForbiddenException e) {
      return message(403, e.getMessage());
    } catch (RuleService.ImportFailedException e) {
      return message(500, e.getMessage());
    } catch (IllegalArgumentException e) {
      return message(400, e.getMessage());
    } catch (SwrlRuleClient.UnavailableException e) {
      return message(503, e.getMessage());
    } catch (IOException e) {
      // An IOException from reading the upload's bytes or parsing it is treated as an unreadable
      // file, a 400.
      return message(400, "The file could not be read");
    } catch (Exception e) {
      log.error("[RULES] Import failed for project {}: {}", projectId, e.getMessage(), e);
      return message(500, "The rules could not be imported");
    }
  }

  /**
   * The reason a write to the saved ontology is refused, or null when the import may go ahead.
   * Draft imports are never refused here.
   */
  private String refusal(String projectId, boolean draft, HttpServletRequest http) {
    // There is no refusal for a draft, without configured write access, or without a servlet
    // request.
    if (draft || writeAccess == null || http == null) {
      return null;
    }
    RuleWriteAccess.Decision decision =
        writeAccess.decide(http.getHeader("Authorization"), http.getRemoteAddr(), projectId);
    // Null means the import may go ahead, so a refusing decision needs a non-null reason to stop
    // it.
    return decision.allowed() ? null : decision.reason();
  }

  /**
   * Write the current rules to a spreadsheet or to JSON. The count of rules left out is carried in
   * a header.
   */
  @GetMapping("/export")
  public ResponseEntity<?> export(
      @PathVariable String projectId,
      @RequestParam(defaultValue = "xlsx") String format,
      @RequestParam(defaultValue = "false") boolean draft,
      @RequestParam(required = false) String userId,
      HttpServletRequest http) {
    try {
      // The format is matched case-insensitively, and anything but json or xlsx is a 400 before
      // any rules are read.
      boolean json = "json".equalsIgnoreCase(format);
      if (!json && !"xlsx".equalsIgnoreCase(format)) {
        return message(400, "The format must be xlsx or json");
      }
      RuleImporter.Export data =
          ruleService.exportRules(projectId, draft, RequestActor.forScope(http, userId, draft));
      byte[] bytes =
          json
              ? RuleSpreadsheet.writeJson(data.rules(), data.prefixes())
              : RuleSpreadsheet.writeXlsx(data.rules(), data.prefixes());
      // Each character outside letters, digits, dot, underscore and hyphen becomes an underscore,
      // so the id cannot break the quoted filename. Example: "my project/1" gives "my_project_1".
      String safe = projectId.replaceAll("[^A-Za-z0-9._-]", "_");
      // Access-Control-Expose-Headers lets browser scripts on other origins read X-Rules-Left-Out
      // and the filename, which CORS would otherwise hide.
      return ResponseEntity.ok()
          .contentType(json ? MediaType.APPLICATION_JSON : XLSX)
          .header(
              "Content-Disposition",
              "attachment; filename=\"swrl-rules-" + safe + (json ? ".json" : ".xlsx") + "\"")
          .header("X-Rules-Left-Out", String.valueOf(data.leftOut()))
          .header(
              "Access-Control-Expose-Headers", "X-Rules-Left-Out, Content-Disposition")
          .body(bytes);
    } catch (SwrlRuleClient.UnavailableException e) {
      return message(503, e.getMessage());
    } catch (IllegalArgumentException e) {
      return message(400, e.getMessage());
    } catch (Exception e) {
      log.error("[RULES] Export failed for project {}: {}", projectId, e.getMessage(), e);
      return message(500, "The rules could not be exported");
    }
  }

  /** The blank spreadsheet to fill in. */
  @GetMapping("/template.xlsx")
  public ResponseEntity<byte[]> template(@PathVariable String projectId) {
    // The blank workbook comes from RuleSpreadsheet.template() under a fixed download name.
    return ResponseEntity.ok()
        .contentType(XLSX)
        .header("Content-Disposition", "attachment; filename=\"swrl-rules-template.xlsx\"")
        .body(RuleSpreadsheet.template());
  }

  /**
   * Every error shares this shape: message and error hold the same text and success is false, so
   * clients reading either key get it.
   */
  private static ResponseEntity<?> message(int status, String text) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("message", text);
    body.put("success", false);
    body.put("error", text);
    return ResponseEntity.status(status).body(body);
  }
}
