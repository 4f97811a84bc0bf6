/*
 * Serves an HTTP job API that explains why an inferred axiom holds: submit checks and forwards a
 * request to the reasoning-service client, poll relays the job's state, and cancel stops a job.
 * JobAccess gates every endpoint by caller and project, and submit registers each new job id
 * against its project so later checks can match it. ExplainInferenceLimiter tracks each user's
 * running jobs: requireRoom before submission, started once a job id exists, and finished when a
 * poll sees a terminal or lost job or a cancel goes through. With the worker disabled or its
 * client bean absent, submit answers 503, poll 404 and cancel a success that cancelled nothing.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.common.ReasoningFriendlyErrors;
import self.research.ontology.common.admission.RefusalReason;
import self.research.ontology.owlEditor.service.BusyException;
import self.research.ontology.owlEditor.service.ExplainInferenceLimiter;
import self.research.ontology.owlEditor.service.ExplainInferenceRequest;
import self.research.ontology.owlEditor.service.JobAccess;
import self.research.ontology.owlEditor.service.ReasonerWorkerClient;
import self.research.ontology.owlEditor.service.SparqlQueryContext;

/**
 * originPatterns "*" lets browsers call these endpoints from any origin; each endpoint still
 * identifies the caller through JobAccess.
 */
@Slf4j
@RestController
@RequestMapping("/api/ontology")
@CrossOrigin(originPatterns = "*")
public class ExplainInferenceController {

    /**
     * Axiom kinds that can be explained. Anything else is rejected with this list.
     */
    public static final List<String> SUPPORTED_AXIOM_TYPES = List.of(
            "ClassAssertion", "SubClassOf", "ObjectPropertyAssertion", "DataPropertyAssertion",
            "ObjectPropertyDomain", "ObjectPropertyRange", "SubObjectPropertyOf", "InverseObjectProperties",
            "EquivalentClasses", "SameIndividual");

    /**
     * Sent by poll, with status FAILED, when a job registered here comes back from the worker
     * without a jobId.
     */
    static final String WORKER_LOST_MESSAGE =
            "The reasoning service no longer has this explanation (it may have restarted). Please ask again.";

    /**
     * Goes with explainStatus UNAVAILABLE in submit's 503 and poll's 404 when the worker is
     * switched off or its client bean is missing.
     */
    static final String UNAVAILABLE_MESSAGE =
            "Explanations need the reasoning service, which is not running in this setup.";

    @Autowired private JobAccess jobAccess;
    @Autowired private ExplainInferenceLimiter limiter;
    /**
     * Not required, so it can be null; each endpoint checks it together with reasonerWorkerEnabled
     * before use.
     */
    @Autowired(required = false) private ReasonerWorkerClient reasonerWorkerClient;

    /**
     * Defaults to false, so explanations stay off unless the property turns them on.
     */
    @Value("${ontocode.reasoner-worker.enabled:false}")
    private boolean reasonerWorkerEnabled;

    /** Submit an explanation job to the reasoning service. */
    @PostMapping("/{projectId}/explain-inference")
    public ResponseEntity<Map<String, Object>> submit(@PathVariable String projectId,
                                                      @RequestBody ExplainInferenceRequest body,
                                                      HttpServletRequest request) {
        // Checks run in a fixed order: authentication (401), project access (404), request
        // validation (400), worker availability (503), then the limiter. A malformed request
        // therefore gets 400 even when the worker is off.
        Optional<JobAccess.Caller> maybeCaller = jobAccess.caller(request);
        if (maybeCaller.isEmpty()) {
            return ResponseEntity.status(401).body(Map.of("success", false, "error", "Authentication required"));
        }
        if (!jobAccess.hasProject(maybeCaller.get(), projectId)) {
            return ResponseEntity.status(404).body(Map.of("success", false, "error", "Project not found"));
        }

        // validate returns null when the request is acceptable and a user-facing message
        // otherwise.
        String invalid = validate(body);
        if (invalid != null) {
            // LinkedHashMap keeps the JSON keys in insertion order.
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("success", false);
            // Only a missing or unknown axiom type adds UNSUPPORTED and the supported list:
            // axiomType "DisjointClasses" gets both, while a SubClassOf without objectIri gets
            // just the error text.
            if (!isSupported(body)) {
                resp.put("explainStatus", "UNSUPPORTED");
                resp.put("supportedAxiomTypes", SUPPORTED_AXIOM_TYPES);
            }
            resp.put("error", invalid);
            return ResponseEntity.badRequest().body(resp);
        }

        if (!reasonerWorkerEnabled || reasonerWorkerClient == null) {
            return ResponseEntity.status(503).body(Map.of("success", false,
                    "explainStatus", "UNAVAILABLE", "error", UNAVAILABLE_MESSAGE));
        }

        String userId = maybeCaller.get().userId();
        // Room is checked before the worker is contacted, and started is called only after a job
        // id comes back, so a refused or failed submission records no running job.
        limiter.requireRoom(userId);
        String wsUserId = SparqlQueryContext.getUserId();
        // The worker gets the context's user id only when the request wants the draft and that id
        // is non-blank; otherwise draftUserId is null.
        String draftUserId = SparqlQueryContext.wantsDraft() && wsUserId != null && !wsUserId.isBlank()
                ? wsUserId : null;

        Map<String, Object> data = reasonerWorkerClient.submitExplainInference(
                projectId, body, reasonerFor(body), draftUserId);
        // A rateLimited reply from the worker is raised as BusyException with QUEUE_FULL, the
        // worker's error text and the value 10_000L.
        if (Boolean.TRUE.equals(data.get("rateLimited"))) {
            throw new BusyException(RefusalReason.QUEUE_FULL, String.valueOf(data.get("error")), 10_000L);
        }
        // A reply with success false or no jobId becomes a 500, its error text passed through
        // ReasoningFriendlyErrors.forUser, or null when the worker gave none.
        if (Boolean.FALSE.equals(data.get("success")) || data.get("jobId") == null) {
            return ResponseEntity.status(500).body(Map.of("success", false, "error",
                    ReasoningFriendlyErrors.forUser(data.get("error") != null ? data.get("error").toString() : null)));
        }

        String jobId = data.get("jobId").toString();
        // Registering links the job to this project; poll and cancel rely on that link for their
        // access checks.
        jobAccess.register(request, jobId, projectId);
        limiter.started(userId, jobId);

        Map<String, Object> accepted = new LinkedHashMap<>();
        accepted.put("success", true);
        accepted.put("async", true);
        accepted.put("jobId", jobId);
        // Fields the worker leaves out default to QUEUED, queue position 1 and zero wait; the
        // reply is 202 Accepted.
        accepted.put("status", data.getOrDefault("status", "QUEUED"));
        accepted.put("queuePosition", data.getOrDefault("queuePosition", 1));
        accepted.put("estimatedWaitTimeMs", data.getOrDefault("estimatedWaitTimeMs", 0));
        return ResponseEntity.accepted().body(accepted);
    }

    /** Poll one job. */
    @GetMapping("/{projectId}/explain-inference/{jobId}")
    public ResponseEntity<Map<String, Object>> poll(@PathVariable String projectId,
                                                    @PathVariable String jobId,
                                                    HttpServletRequest request) {
        // Unlike submit and cancel, poll checks availability before authentication, so an
        // unavailable service answers 404 even to a caller who is not signed in.
        if (!reasonerWorkerEnabled || reasonerWorkerClient == null) {
            return ResponseEntity.status(404).body(Map.of("success", false,
                    "explainStatus", "UNAVAILABLE", "error", UNAVAILABLE_MESSAGE));
        }
        Optional<JobAccess.Caller> maybeCaller = jobAccess.caller(request);
        if (maybeCaller.isEmpty()) {
            return ResponseEntity.status(401).body(Map.of("success", false, "error", "Authentication required"));
        }
        // Jobs registered here are checked up front with no job project; unregistered ids go on to
        // the worker lookup and are checked below against the project the worker reports. Every
        // refusal reuses the same 404 body as a missing job.
        if (jobAccess.isRegistered(jobId)
                && !jobAccess.check(maybeCaller.get(), projectId, jobId, null).allowed()) {
            return notFound();
        }

        Map<String, Object> data = reasonerWorkerClient.getJob(jobId);
        if (data == null) {
            return notFound();
        }
        // A reply without jobId is a plain 404 for an unknown id but a FAILED answer for a job
        // this service registered.
        if (data.get("jobId") == null) {
            if (!jobAccess.isRegistered(jobId)) {
                return notFound();
            }
            // The reasoning service no longer knows a job registered here: answer with a real
            // failure instead of a 404, and free the caller's room.
            limiter.finished(maybeCaller.get().userId(), jobId);
            Map<String, Object> lostAnswer = new LinkedHashMap<>();
            lostAnswer.put("success", false);
            lostAnswer.put("jobId", jobId);
            lostAnswer.put("projectId", projectId);
            lostAnswer.put("status", "FAILED");
            lostAnswer.put("error", WORKER_LOST_MESSAGE);
            return ResponseEntity.ok(lostAnswer);
        }
        // Only EXPLAIN_INFERENCE jobs are returned; an id for any other job type answers 404.
        if (!"EXPLAIN_INFERENCE".equals(data.get("jobType"))) {
            return notFound();
        }
        Object jobProject = data.get("projectId");
        // This check passes the project the worker reports, which may be null.
        if (!jobAccess.check(maybeCaller.get(), projectId, jobId, jobProject != null ? jobProject.toString() : null).allowed()) {
            return notFound();
        }

        // String.valueOf turns a missing status into "null", which counts as non-terminal;
        // upper-casing with Locale.ROOT makes "failed" match FAILED.
        String status = String.valueOf(data.get("status")).toUpperCase(Locale.ROOT);
        if ("COMPLETED".equals(status) || "FAILED".equals(status)) {
            // finished runs on each poll that sees a terminal status, not only the first.
            limiter.finished(maybeCaller.get().userId(), jobId);
        }
        // The worker's map is copied, and its projectId is replaced with the one from the path.
        Map<String, Object> response = new HashMap<>(data);
        response.put("projectId", projectId);
        return ResponseEntity.ok(response);
    }

    /** Cancel a job and free the caller's room. */
    @DeleteMapping("/{projectId}/explain-inference/{jobId}")
    public ResponseEntity<Map<String, Object>> cancel(@PathVariable String projectId,
                                                      @PathVariable String jobId,
                                                      HttpServletRequest request) {
        // Authentication comes first; with the worker off, a signed-in caller gets success true
        // and cancelled false rather than an error.
        Optional<JobAccess.Caller> maybeCaller = jobAccess.caller(request);
        if (maybeCaller.isEmpty()) {
            return ResponseEntity.status(401).body(Map.of("success", false, "error", "Authentication required"));
        }
        if (!reasonerWorkerEnabled || reasonerWorkerClient == null) {
            return ResponseEntity.ok(Map.of("success", true, "cancelled", false));
        }
        // There is no isRegistered guard here, so allowed() alone decides for ids never registered
        // with JobAccess.
        if (!jobAccess.check(maybeCaller.get(), projectId, jobId, null).allowed()) {
            return notFound();
        }
        Map<String, Object> result = reasonerWorkerClient.cancelJob(jobId);
        // The room is freed whatever cancelJob reported, and the worker's result is returned
        // unchanged.
        limiter.finished(maybeCaller.get().userId(), jobId);
        return ResponseEntity.ok(result);
    }

    /**
     * A single body is used for every not-found and refused case.
     */
    private static ResponseEntity<Map<String, Object>> notFound() {
        return ResponseEntity.status(404).body(Map.of("success", false, "error", "Explanation not found"));
    }

    private static String reasonerFor(ExplainInferenceRequest body) {
        // Trimmed and case-insensitive: " elk " selects ELK, while null, blank or any other name
        // selects HERMIT.
        return "ELK".equalsIgnoreCase(body.reasoner() != null ? body.reasoner().trim() : "") ? "ELK" : "HERMIT";
    }

    /**
     * Trims like validate does; a null body or type counts as unsupported.
     */
    private static boolean isSupported(ExplainInferenceRequest body) {
        return body != null && body.axiomType() != null
                && SUPPORTED_AXIOM_TYPES.contains(body.axiomType().trim());
    }

    // ── Validation ────────────────────────────────────────────────────────────────────────────────

    /** Returns a message when the request is not explainable, null when it is. */
    static String validate(ExplainInferenceRequest b) {
        // A null body, or a missing or blank axiomType, is rejected with the full list of
        // supported kinds.
        if (b == null || b.axiomType() == null || b.axiomType().isBlank()) {
            return "Say which kind of fact to explain (axiomType). Supported kinds: "
                    + String.join(", ", SUPPORTED_AXIOM_TYPES) + ".";
        }
        // The trimmed name is matched case-sensitively, so "subclassof" is rejected.
        String type = b.axiomType().trim();
        if (!SUPPORTED_AXIOM_TYPES.contains(type)) {
            return "Explaining a \"" + type + "\" fact is not supported yet. Supported kinds: "
                    + String.join(", ", SUPPORTED_AXIOM_TYPES) + ".";
        }

        // A union/intersection operand needs an operator from the closed vocabulary.
        boolean hasOperand = b.objectIris() != null && !b.objectIris().isEmpty();
        // A non-empty objectIris list marks the object as a class union or intersection instead of
        // a single objectIri.
        if (hasOperand) {
            if (!"ClassAssertion".equals(type) && !"SubClassOf".equals(type)) {
                return "A union or intersection of classes can only be used with ClassAssertion or SubClassOf.";
            }
            // A list of one IRI, or any null or blank entry, is rejected: ["A"] fails while
            // ["A","B"] passes.
            if (b.objectIris().size() < 2 || b.objectIris().stream().anyMatch(i -> i == null || i.isBlank())) {
                return "A union or intersection needs at least two class IRIs in objectIris.";
            }
            // The operator is trimmed and upper-cased, so " union " is accepted; a null operator
            // becomes "" and fails.
            String operator = b.objectOperator() == null ? "" : b.objectOperator().trim().toUpperCase(Locale.ROOT);
            if (!"UNION".equals(operator) && !"INTERSECTION".equals(operator)) {
                return "objectOperator must be UNION or INTERSECTION.";
            }
        }

        // Every supported type needs a subjectIri.
        if (blank(b.subjectIri())) {
            return "subjectIri is required for " + type + ".";
        }
        switch (type) {
            case "ObjectPropertyAssertion":
                if (blank(b.predicateIri()) || blank(b.objectIri())) {
                    return "predicateIri and objectIri are required for ObjectPropertyAssertion.";
                }
                break;
            case "DataPropertyAssertion":
                // objectLiteral is only null-checked, so an empty string literal passes.
                if (blank(b.predicateIri()) || b.objectLiteral() == null) {
                    return "predicateIri and objectLiteral are required for DataPropertyAssertion.";
                }
                break;
            default:
                // Every other type needs objectIri unless an operand list was given: a
                // ClassAssertion with objectIris ["A","B"] and UNION passes without objectIri.
                if (!hasOperand && blank(b.objectIri())) {
                    return "objectIri is required for " + type + ".";
                }
        }
        return null;
    }

    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
