/*
 * Serves a project's rule routes: listing, migrating older rules, checking what an export would
 * lose, and adding, changing or removing a rule. Create, update and delete all go through write().
 * It asks the optional public-edit gate first, then resolves the actor, display name and change
 * origin, and runs the preview check and the change inside lockRegistry.runExclusive for the
 * project. The gate, precondition guard, migration service and write access are field-injected
 * with required=false, so each path tests them for null and skips that step when absent. Runtime
 * failures caught in the try blocks are turned into a status and JSON body by failure().
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.common.preview.PreviewStamp;
import self.research.ontology.owlEditor.service.ChangeOrigin;
import self.research.ontology.owlEditor.service.DraftNotReadyException;
import self.research.ontology.owlEditor.service.MutationPreconditionGuard;
import self.research.ontology.owlEditor.service.ProjectWriteLockRegistry;
import self.research.ontology.owlEditor.service.PublicEditGate;
import self.research.ontology.owlEditor.service.RequestActor;
import self.research.ontology.owlEditor.service.RuleMigrationService;
import self.research.ontology.owlEditor.service.RuleService;
import self.research.ontology.owlEditor.service.RuleWriteAccess;
import self.research.ontology.owlEditor.service.StalePreviewException;
import self.research.ontology.owlEditor.service.SwrlRuleClient;

/**
 * The add, change, remove and list routes for a project's rules, in the saved ontology or in a
 * user's draft, plus the migration of older rules and the export check.
 */
@RestController
@RequestMapping("/api/ontology/{projectId}/rules")
@CrossOrigin
public class RuleController {
  /**
   * Passed to PublicEditGate.refuse even when null, so the refuse call decides what a missing gate
   * means.
   */
  @Autowired(required = false)
  private PublicEditGate publicEditGate;

  private static final Logger log = LoggerFactory.getLogger(RuleController.class);

  /**
   * Required and constructor-injected; every read and write goes to this service.
   */
  private final RuleService ruleService;
  /**
   * Supplies the per-project exclusive section that each write runs inside.
   */
  private final ProjectWriteLockRegistry lockRegistry;

  /**
   * When absent, writes go ahead without comparing the request's preview stamp.
   */
  @Autowired(required = false)
  private MutationPreconditionGuard preconditionGuard;

  /**
   * When absent, list reports an empty unmigrated list, migrate answers 503 and create skips its
   * migration step.
   */
  @Autowired(required = false)
  private RuleMigrationService migrationService;

  /**
   * When absent, migrate runs with no permission check.
   */
  @Autowired(required = false)
  private RuleWriteAccess writeAccess;

  /**
   * Returned by export-check when at least one rule is disabled and no format-specific warning
   * takes priority.
   */
  public static final String DISABLED_WARNING =
      "Other tools ignore the disabled flag and will run these rules.";

  /**
   * Chosen for format manchester or omn when the project has at least one rule.
   */
  public static final String MANCHESTER_WARNING =
      "The Manchester export does not include rule names or comments, and disabled rules would run as normal rules in other tools.";

  /** OBO has no rule section at all, so a rule is never carried into it. */
  public static final String OBO_WARNING =
      "The OBO format does not support rules, so the rules are not included.";

  public RuleController(RuleService ruleService, ProjectWriteLockRegistry lockRegistry) {
    this.ruleService = ruleService;
    this.lockRegistry = lockRegistry;
  }

  /** The body of an add or a change. */
  public record RuleRequest(
      String ruleName,
      String ruleText,
      String comment,
      String category,
      Boolean enabled,
      String userId,
      String username,
      PreviewStamp precondition,
      OntologyCrudController.MutationOrigin origin) {}

  /**
   * One write's work, given the resolved actor id, display name and origin. Its return value
   * becomes the rule field of the response, and a null result, as delete returns, leaves that
   * field out.
   */
  private interface Write {
    Object run(String actor, String username, ChangeOrigin origin) throws Exception;
  }

  /** The project's rules, with any that could not be migrated. A draft read needs its user. */
  @GetMapping
  public ResponseEntity<?> list(
      @PathVariable String projectId,
      @RequestParam(defaultValue = "false") boolean draft,
      @RequestParam(required = false) String userId,
      HttpServletRequest http) {
    try {
      // RequestActor.forScope is consulted only for a draft read; a saved-ontology read hands the
      // service a null actor. The call sits inside the try, so its runtime exceptions are mapped
      // by failure().
      String actor = draft ? RequestActor.forScope(http, userId, true) : null;
      // ensureMigrated runs before the rules are read. The rules it reports as not migrated are
      // returned under unmigrated instead of failing the read.
      List<RuleMigrationService.Unmigrated> unmigrated =
          migrationService == null ? List.of() : migrationService.ensureMigrated(projectId);
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("success", true);
      body.put("rules", ruleService.list(projectId, draft, actor));
      body.put("unmigrated", unmigrated);
      return ResponseEntity.ok(body);
    } catch (RuntimeException e) {
      return failure(e);
    }
  }

  /**
   * Move the project's older rules across. When write access is configured, the caller must be
   * allowed to write rules in the project.
   */
  @PostMapping("/migrate")
  public ResponseEntity<?> migrate(@PathVariable String projectId, HttpServletRequest http) {
    // Tested before the permission check, so without the service every caller gets 503, even one
    // write access would refuse.
    if (migrationService == null) {
      return ResponseEntity.status(503)
          .body(Map.of("success", false, "error", "Rule migration is not available"));
    }
    // The check is skipped when write access is not configured or there is no servlet request.
    if (writeAccess != null && http != null) {
      RuleWriteAccess.Decision decision =
          writeAccess.decide(http.getHeader("Authorization"), http.getRemoteAddr(), projectId);
      if (!decision.allowed()) {
        // Map.of throws on a null value, so a refusing decision must carry a non-null reason for
        // this 403 to be built.
        return ResponseEntity.status(403).body(Map.of("success", false, "error", decision.reason()));
      }
    }
    try {
      // The report's migrated, duplicates and unmigrated parts are copied into the body in that
      // order.
      RuleMigrationService.Report report = migrationService.migrate(projectId);
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("success", true);
      body.put("migrated", report.migrated());
      body.put("duplicates", report.duplicates());
      body.put("unmigrated", report.unmigrated());
      return ResponseEntity.ok(body);
    } catch (RuntimeException e) {
      return failure(e);
    } catch (Exception e) {
      // Checked exceptions from migrate are logged with their stack trace. The client gets only a
      // fixed message.
      log.error("[RULES] Migration failed for project {}: {}", projectId, e.getMessage(), e);
      return ResponseEntity.status(500).body(Map.of("success", false, "error", "The saved rules could not be moved"));
    }
  }

  /**
   * Lists the project's disabled rules and the warning, if any, that an export in the given format
   * carries.
   */
  @GetMapping("/export-check")
  public ResponseEntity<?> exportCheck(
      @PathVariable String projectId,
      @RequestParam(defaultValue = "false") boolean draft,
      @RequestParam(required = false) String userId,
      @RequestParam(required = false) String format,
      HttpServletRequest http) {
    try {
      // As in list, the actor is resolved only for a draft.
      String actor = draft ? RequestActor.forScope(http, userId, true) : null;
      List<Map<String, String>> disabled = ruleService.disabledRules(projectId, draft, actor);
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("disabledRules", disabled);
      // The rule count is passed as a supplier, so the service is asked for it only when the
      // format is one that loses rules.
      body.put(
          "warning",
          exportWarning(
              format, disabled, () -> ruleService.ruleCount(projectId, draft, actor)));
      return ResponseEntity.ok(body);
    } catch (RuntimeException e) {
      return failure(e);
    }
  }

  /**
   * The warning one export format carries, if any. Manchester and OBO lose rule details or rules
   * when the project has rules; otherwise only disabled rules earn a warning. The rules are counted
   * only for those two formats.
   */
  static String exportWarning(
      String format, List<Map<String, String>> disabled, java.util.function.IntSupplier ruleCount) {
    // A null format becomes the empty string, which matches no format. Locale.ROOT keeps the
    // lowercasing independent of the server's locale. Example: " OMN " trims and lowercases to
    // "omn" and counts as Manchester.
    String normalized = format == null ? "" : format.trim().toLowerCase(java.util.Locale.ROOT);
    boolean manchester = normalized.equals("manchester") || normalized.equals("omn");
    boolean obo = normalized.equals("obo");
    // The && short-circuits, so ruleCount is evaluated only for Manchester or OBO. Example: obo
    // with 3 rules and 1 disabled returns OBO_WARNING, not DISABLED_WARNING. Obo with 0 rules and
    // 1 disabled falls through to DISABLED_WARNING.
    if ((manchester || obo) && ruleCount.getAsInt() > 0) {
      return manchester ? MANCHESTER_WARNING : OBO_WARNING;
    }
    // Any other format, xlsx or none included, warns only when a disabled rule exists. A null
    // result is written as a null warning field.
    return disabled.isEmpty() ? null : DISABLED_WARNING;
  }

  @PostMapping
  public ResponseEntity<?> create(
      @PathVariable String projectId,
      @RequestParam(defaultValue = "false") boolean draft,
      @RequestBody RuleRequest request,
      HttpServletRequest http) {
    // Older rules are moved across before a new one is added.
    if (migrationService != null) {
      // This call runs before write(), outside its try and lock, so an exception here is not
      // mapped by failure() and leaves the method unhandled.
      migrationService.ensureMigrated(projectId);
    }
    // The lambda receives the actor and name resolved in write(). input(request) is built inside
    // it, so the rule fields are read while the lock is held.
    return write(
        projectId,
        draft,
        request,
        http,
        (actor, name, origin) ->
            ruleService.create(projectId, draft, actor, name, input(request), origin));
  }

  @PutMapping("/{ruleId}")
  public ResponseEntity<?> update(
      @PathVariable String projectId,
      @PathVariable String ruleId,
      @RequestParam(defaultValue = "false") boolean draft,
      @RequestBody RuleRequest request,
      HttpServletRequest http) {
    // ruleId comes from the path, and the rest of the change from the body.
    return write(
        projectId,
        draft,
        request,
        http,
        (actor, name, origin) ->
            ruleService.update(projectId, ruleId, draft, actor, name, input(request), origin));
  }

  @DeleteMapping("/{ruleId}")
  public ResponseEntity<?> delete(
      @PathVariable String projectId,
      @PathVariable String ruleId,
      @RequestParam(defaultValue = "false") boolean draft,
      @RequestParam(required = false) String userId,
      @RequestParam(required = false) String username,
      HttpServletRequest http) {
    // Delete has no body, so a request record is built from the query parameters with only the
    // user fields set. Its precondition is null, so the guard gets a null stamp, and its null
    // origin makes the change manual.
    RuleRequest request = new RuleRequest(null, null, null, null, null, userId, username, null, null);
    return write(
        projectId,
        draft,
        request,
        http,
        (actor, name, origin) -> {
          // Returning null keeps the rule field out of the response.
          ruleService.delete(projectId, ruleId, draft, actor, name, origin);
          return null;
        });
  }

  private ResponseEntity<?> write(
      String projectId, boolean draft, RuleRequest request, HttpServletRequest http, Write work) {
    // Checked before the actor is resolved or the lock taken. A non-null response from the gate is
    // returned as it stands.
    ResponseEntity<Map<String, Object>> publicEditOff =
        PublicEditGate.refuse(publicEditGate, projectId, draft);
    if (publicEditOff != null) {
      return publicEditOff;
    }
    // Resolved before the try, so an exception from either call bypasses the 409 and failure()
    // mapping below.
    String actor = RequestActor.forScope(http, request.userId(), draft);
    String username = RequestActor.displayName(http, request.username());

    // A client-supplied origin becomes a tool origin carrying its source and label; without one
    // the change is recorded as manual.
    ChangeOrigin origin =
        request.origin() == null
            ? ChangeOrigin.manual()
            : ChangeOrigin.fromTool(request.origin().source(), request.origin().label());

    try {
      java.util.concurrent.Callable<Object> locked =
          () -> {
            // The change must be based on the preview the user was shown.
            if (preconditionGuard != null) {
              preconditionGuard.check(projectId, draft, actor, request.precondition());
            }
            return work.run(actor, username, origin);
          };
      // The precondition check and the write run together under the project's lock.
      Object result = lockRegistry.runExclusive(projectId, locked);
      // The result is whatever the Write returned after runExclusive released the project.
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("success", true);
      body.put("draft", draft);
      if (result != null) {
        body.put("rule", result);
      }
      return ResponseEntity.ok(body);
    } catch (StalePreviewException e) {
      // A stale preview is a 409 flagged stale with the reasons list, which lets the client tell
      // it from the draft case below.
      return ResponseEntity.status(409)
          .body(Map.of("success", false, "draft", draft, "stale", true, "error", e.getMessage(), "reasons", e.reasons()));
    } catch (DraftNotReadyException e) {
      // Same 409 status as a stale preview, told apart by draftCopyNotReady instead of stale.
      return ResponseEntity.status(409)
          .body(Map.of("success", false, "draft", draft, "error", e.getMessage(), "draftCopyNotReady", true));
    } catch (RuntimeException e) {
      return failure(e);
    } catch (Exception e) {
      // Reached by checked exceptions, which Write.run and runExclusive may throw. Only a fixed
      // message goes back.
      log.error("[RULES] Rule change failed for project {}: {}", projectId, e.getMessage(), e);
      return ResponseEntity.status(500).body(Map.of("success", false, "error", "The rule could not be saved"));
    }
  }

  /**
   * Copies only the five rule fields; the user, precondition and origin are used by write()
   * instead. enabled stays a Boolean, so an omitted value reaches the service as null.
   */
  private static RuleService.RuleInput input(RuleRequest request) {
    return new RuleService.RuleInput(
        request.ruleName(),
        request.ruleText(),
        request.comment(),
        request.category(),
        request.enabled());
  }

  /**
   * Maps a failed rule request to its response: an invalid rule is a 400 with its errors and
   * suggestions, a taken or ambiguous name a 409 with its own code, a missing rule a 404, and an
   * unavailable rule client a 503.
   */
  private static ResponseEntity<?> failure(RuntimeException e) {
    // A LinkedHashMap is used here because Map.of would throw if errors() or suggestions()
    // returned null.
    if (e instanceof RuleService.InvalidRuleException invalid) {
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("success", false);
      body.put("error", invalid.getMessage());
      body.put("errors", invalid.errors());
      body.put("suggestions", invalid.suggestions());
      return ResponseEntity.badRequest().body(body);
    }
    // Both name cases are 409, told apart by their code field.
    if (e instanceof RuleService.RuleNameTakenException) {
      return ResponseEntity.status(409)
          .body(Map.of("success", false, "error", e.getMessage(), "code", "RULE_NAME_TAKEN"));
    }
    if (e instanceof RuleService.RuleAmbiguousException) {
      return ResponseEntity.status(409).body(Map.of("success", false, "error", e.getMessage(), "code", "RULE_AMBIGUOUS"));
    }
    if (e instanceof RuleService.RuleNotFoundException) {
      return ResponseEntity.status(404).body(Map.of("success", false, "error", e.getMessage()));
    }
    if (e instanceof IllegalArgumentException) {
      // The message is repeated as a one-item errors list, so clients read errors the same way as
      // for an invalid rule.
      return ResponseEntity.badRequest()
          .body(Map.of("success", false, "error", e.getMessage(), "errors", java.util.List.of(e.getMessage())));
    }
    if (e instanceof SwrlRuleClient.UnavailableException) {
      return ResponseEntity.status(503).body(Map.of("success", false, "error", e.getMessage()));
    }
    // Anything unmatched is logged with its stack trace and answered with a fixed text.
    log.error("[RULES] Rule request failed: {}", e.getMessage(), e);
    return ResponseEntity.status(500).body(Map.of("success", false, "error", "The rule request failed"));
  }
}
