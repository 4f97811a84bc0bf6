/*
 * Serves project-scoped create, read, update and delete endpoints for saved spreadsheet rule sets,
 * handing storage to the rule-set service and wrapping results in success/data or success/error
 * maps. Create and update attribute the save to a username resolved from the request together with
 * the body's user field. Update and delete first run an ownership check, but only when a
 * workspace-ownership service is wired in and the caller is a draft editor in the project. Such a
 * caller gets 403 on a rule set recorded as created by someone else. Duplicate names map to 409,
 * rejected arguments to 400, and unknown ids to 404.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.model.SpreadsheetRuleSetEntity;
import self.research.ontology.owlEditor.service.WorkspaceOwnershipService;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetRuleSetService;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/**
 * Saving and reusing transformation-rule sets for the spreadsheet importer — see
 * {@link SpreadsheetRuleSetService}. Scoped under the project.
 */
@RestController
@RequestMapping("/api/ontology/spreadsheet-import/{projectId}/rulesets")
@CrossOrigin
public class SpreadsheetRuleSetController {

    /**
     * Owns lookup, persistence and creator matching of rule sets within each project.
     */
    private final SpreadsheetRuleSetService ruleSets;

    /** Optional; when absent, rule-set ownership isn't enforced. */
    private WorkspaceOwnershipService workspaceOwnership;

    public SpreadsheetRuleSetController(SpreadsheetRuleSetService ruleSets) {
        this.ruleSets = ruleSets;
    }

    /**
     * Setter injection with required=false leaves the field null when no such bean exists, and the
     * ownership check treats that null as no restriction.
     */
    @Autowired(required = false)
    void setWorkspaceOwnership(WorkspaceOwnershipService workspaceOwnership) {
        this.workspaceOwnership = workspaceOwnership;
    }

    /** Create/update payload. {@code user} is the saving user as the client shows it. */
    public record RuleSetRequest(String name, String description, List<RuleSpec> rules, String user) {}

    /**
     * Lists every rule set of the project, with no filtering by caller.
     */
    @GetMapping
    public ResponseEntity<?> list(@PathVariable String projectId) {
        return ResponseEntity.ok(Map.of("success", true, "data", ruleSets.list(projectId)));
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable String projectId, @PathVariable String id) {
        // The explicit ResponseEntity<?> witness makes the mapped type match what notFound
        // returns, so orElseGet compiles.
        return ruleSets.get(projectId, id)
                .<ResponseEntity<?>>map(r -> ResponseEntity.ok(Map.of("success", true, "data", r)))
                .orElseGet(SpreadsheetRuleSetController::notFound);
    }

    @PostMapping
    public ResponseEntity<?> create(@PathVariable String projectId,
                                    @RequestBody RuleSetRequest request,
                                    HttpServletRequest http) {
        try {
            // Record both the creator's username and user id.
            SpreadsheetImportCaller.Caller caller =
                    SpreadsheetImportCaller.resolve(http, request.user(), request.user());
            // The body's user value is passed to resolve as both the user-id and the username
            // hint, and the resolved pair is stored as the creator.
            SpreadsheetRuleSetEntity saved = ruleSets.create(projectId, request.name(), request.description(),
                    request.rules(), caller.username(), caller.userId());
            return ResponseEntity.ok(Map.of("success", true, "data", saved));
        } catch (SpreadsheetRuleSetService.DuplicateNameException e) {
            // A clashing name is reported as a conflict, distinct from the 400 given to other
            // rejected input.
            return ResponseEntity.status(409).body(Map.of("success", false, "error", e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", e.getMessage()));
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable String projectId, @PathVariable String id,
                                    @RequestBody RuleSetRequest request, HttpServletRequest http) {
        // A draft editor may only change rule sets they saved themselves.
        if (draftEditorChangingAnotherUsersRuleSet(projectId, id, http)) {
            return notOwner();
        }
        try {
            // An empty result means the id isn't in this project and becomes 404; the ownership
            // check above also lets unknown ids through to reach this.
            return ruleSets.update(projectId, id, request.name(), request.description(), request.rules(),
                    savedBy(http, request))
                    .<ResponseEntity<?>>map(r -> ResponseEntity.ok(Map.of("success", true, "data", r)))
                    .orElseGet(SpreadsheetRuleSetController::notFound);
        } catch (SpreadsheetRuleSetService.DuplicateNameException e) {
            return ResponseEntity.status(409).body(Map.of("success", false, "error", e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", e.getMessage()));
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable String projectId, @PathVariable String id,
                                    HttpServletRequest http) {
        // Same guard as update; an unknown id passes it and then yields 404 from the delete below.
        if (draftEditorChangingAnotherUsersRuleSet(projectId, id, http)) {
            return notOwner();
        }
        return ruleSets.delete(projectId, id)
                ? ResponseEntity.ok(Map.of("success", true))
                : notFound();
    }

    /** {@code true} when the caller is a draft editor in the project trying to modify an existing
     *  rule set somebody else saved. */
    private boolean draftEditorChangingAnotherUsersRuleSet(String projectId, String id,
                                                           HttpServletRequest http) {
        // Without the ownership service any caller may change or delete any rule set.
        if (workspaceOwnership == null) {
            return false;
        }
        // No hints are passed, so only identity carried by the request itself counts here.
        SpreadsheetImportCaller.Caller caller = SpreadsheetImportCaller.resolve(http, null, null);
        // Callers without a user id, or who aren't draft editors in this project, are never
        // restricted by this check.
        if (caller.userId() == null || !workspaceOwnership.isDraftEditorInProject(caller.userId(), projectId)) {
            return false;
        }
        // A missing rule set yields false so the caller gets 404 from the service rather than 403.
        return ruleSets.get(projectId, id)
                .map(r -> !ruleSets.isCreatedBy(r, caller.userId(), caller.username()))
                .orElse(false);
    }

    private static ResponseEntity<?> notOwner() {
        return ResponseEntity.status(403).body(Map.of("success", false,
                "error", "You can only change or delete rule sets you saved. Use Save as to keep your own copy."));
    }

    /** The username a save is attributed to, resolved from the request and the body's user field. */
    private static String savedBy(HttpServletRequest http, RuleSetRequest request) {
        // Resolved like create, so an update records the latest saver's username.
        return SpreadsheetImportCaller.resolve(http, request.user(), request.user()).username();
    }

    private static ResponseEntity<?> notFound() {
        return ResponseEntity.status(404).body(Map.of("success", false, "error", "Rule set not found"));
    }
}
