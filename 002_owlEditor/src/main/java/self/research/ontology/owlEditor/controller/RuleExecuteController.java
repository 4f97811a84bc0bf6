/*
 * Handles one POST that runs rules over a project's ontology. The request passes the access check,
 * then the saved ontology or the caller's draft is loaded and run through the shared rule stage
 * with HermiT, within set limits. The derived axioms are split into conclusions and structure
 * against the ontology's assertions, and the full split is stored. The reply carries the run id,
 * the run's status and counts, and the first page of axioms.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.HermiT.ReasonerFactory;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.common.RestRuleStage;
import self.research.ontology.common.rules.RuleExecution;
import self.research.ontology.common.rules.RuleExecutionLimits;
import self.research.ontology.common.rules.RuleExecutionResult;
import self.research.ontology.owlEditor.service.RuleExecutionPresenter;
import self.research.ontology.owlEditor.service.RuleRunAccess;
import self.research.ontology.owlEditor.service.RuleRunStore;
import self.research.ontology.owlEditor.service.RuleService;
import self.research.ontology.owlEditor.service.infer.InferenceProfile;

/**
 * Runs a project's enabled SWRL rules (the saved ontology, or the caller's draft) with the rule engine and
 * HermiT, keeps the run's axioms in {@link RuleRunStore} and answers the run's id with its first page.
 */
@RestController
@RequestMapping("/api/ontology")
public class RuleExecuteController {

  /** The most time one run may take. */
  static final long TIME_LIMIT_MS = 120_000L;

  private final RuleService ruleService;
  private final RuleRunStore store;
  private final RuleRunAccess access;

  public RuleExecuteController(RuleService ruleService, RuleRunStore store, RuleRunAccess access) {
    this.ruleService = ruleService;
    this.store = store;
    this.access = access;
  }

  @PostMapping("/{projectId}/rules/execute")
  public ResponseEntity<Map<String, Object>> execute(
      @PathVariable String projectId,
      @RequestParam(defaultValue = "false") boolean draft,
      HttpServletRequest request) throws Exception {
    // The decision's user id is used twice: to pick whose draft is loaded and to own the stored
    // run.
    RuleRunAccess.Decision decision = access.check(request, projectId);
    // A refused request returns here, before any ontology is loaded or any rule is run.
    if (!decision.allowed()) {
      return RuleRunAxiomsController.refused(decision);
    }
    // With draft false the saved ontology is loaded; with draft true it is the draft of
    // decision.userId().
    OWLOntology ontology = ruleService.load(projectId, draft, decision.userId());
    // A new HermiT reasoner is created for each input the engine passes to the factory. The run
    // stops at InferenceProfile.RULE_MAX_ROUNDS rounds, at TIME_LIMIT_MS (120 000 ms, so two
    // minutes), or at RULE_MAX_DERIVED derived facts. The fourth limit is passed as null.
    RuleExecutionResult result = new RuleExecution(RestRuleStage.shared(),
        input -> new ReasonerFactory().createReasoner(input), InferenceProfile.REASONER_VERSION)
        .run(ontology, "execute " + projectId, new RuleExecutionLimits(InferenceProfile.RULE_MAX_ROUNDS,
            TIME_LIMIT_MS, InferenceProfile.RULE_MAX_DERIVED, null));
    // Only each derived fact's axiom goes on from here; the rest of DerivedFact is not used in
    // this reply.
    List<OWLAxiom> derived = result.derived().stream().map(RuleExecutionResult.DerivedFact::axiom).toList();
    // Derived axioms are compared with the assertions already in the loaded ontology to split them
    // into conclusions and structure.
    RuleExecutionPresenter.Full full =
        RuleExecutionPresenter.partition(derived, RuleExecutionPresenter.assertionsOf(ontology));
    // All conclusions and structure axioms are stored under the new run id, keyed by project, user
    // and draft flag. The reply shows only the first FIRST_PAGE of them.
    String runId = store.put(projectId, decision.userId(), draft, full.conclusions(), full.structure());
    RuleExecutionPresenter.Presented first =
        RuleExecutionPresenter.firstPage(full, RuleExecutionPresenter.FIRST_PAGE);

    // A LinkedHashMap keeps the keys in this order in the JSON reply.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("runId", runId);
    body.put("status", result.status().label());
    body.put("complete", result.complete());
    body.put("message", result.message());
    body.put("consistency", result.consistencyStatement());
    body.put("executedRules", result.executedRules());
    body.put("skippedRules", result.skippedRules());
    body.put("limitations", result.limitations());
    body.put("engineVersions", result.engineVersions());
    body.put("rounds", result.stopping().rounds());
    body.put("conclusionCount", first.conclusionCount());
    body.put("structureCount", first.structureCount());
    body.put("omittedTrivial", first.omittedTrivial());
    body.put("truncated", first.truncated());
    // Axioms keep the order of first.ordered(). Each is tagged "conclusion" when it is among the
    // page's conclusions, and "structure" otherwise.
    body.put("axioms", first.ordered().stream().map(axiom -> RuleExecutionPresenter.toJson(axiom,
        first.conclusions().contains(axiom) ? "conclusion" : "structure")).toList());
    return ResponseEntity.ok(body);
  }
}
