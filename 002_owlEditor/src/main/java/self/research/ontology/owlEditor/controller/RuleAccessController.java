/*
 * Answers a GET with whether the caller may write rules in the named project. It passes the
 * Authorization header, the remote address and the project id to RuleWriteAccess, and turns the
 * decision into JSON. The status is always 200, so a refusal shows only in the body.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.service.RuleWriteAccess;

/**
 * Tells the caller whether it may write rules in a project, and, when the answer carries one, the
 * reason it may not.
 */
@RestController
@RequestMapping("/api/ontology")
public class RuleAccessController {

  private final RuleWriteAccess access;

  public RuleAccessController(RuleWriteAccess access) {
    this.access = access;
  }

  @GetMapping("/{projectId}/rules-access")
  public ResponseEntity<Map<String, Object>> rulesAccess(
      @PathVariable String projectId, HttpServletRequest request) {
    // The servlet API gives a null header when Authorization is absent, and that null is passed on
    // unchanged.
    RuleWriteAccess.Decision decision =
        access.decide(
            request.getHeader("Authorization"), request.getRemoteAddr(), projectId);
    // LinkedHashMap keeps canWriteRules first in the JSON. A decision with no reason yields a body
    // with that single key.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("canWriteRules", decision.allowed());
    if (decision.reason() != null) {
      body.put("reason", decision.reason());
    }
    return ResponseEntity.ok(body);
  }
}
