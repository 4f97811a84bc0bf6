package self.research.ontology.owlEditor.service;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * HTTP client of the reasoner worker, the separate program that runs explanation jobs. A bean
 * only when {@code ontocode.reasoner-worker.enabled=true}; the worker's address is
 * {@code ontocode.reasoner-worker.url}.
 *
 * <p>Every call answers the worker's JSON as a map. A job the worker does not know answers a map
 * without {@code jobId}; a worker that cannot be reached answers {@code success=false} with the
 * error (or {@code null} for a job read).
 */
@Service
@Slf4j
@ConditionalOnProperty(name = "ontocode.reasoner-worker.enabled", havingValue = "true")
public class ReasonerWorkerClient {

    /**
     * A type token, so RestClient reads the worker's JSON body as a map of string to object.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {
    };

    private final RestClient http;

    public ReasonerWorkerClient(
            @Value("${ontocode.reasoner-worker.url:http://127.0.0.1:8088}") String workerUrl) {
        // One client serves every call. The base URL comes from configuration, with a local
        // default.
        this.http = RestClient.builder().baseUrl(workerUrl).build();
    }

    /**
     * Queues an explanation of {@code request} in the project's graph, or in the draft of
     * {@code draftUserId} when given, with {@code reasoner} (HERMIT or ELK).
     */
    public Map<String, Object> submitExplainInference(String projectId, ExplainInferenceRequest request,
                                                      String reasoner, String draftUserId) {
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("projectId", projectId);
        // A null draftUserId means the project's own graph, not a draft.
        job.put("draftUserId", draftUserId);
        job.put("reasoner", reasoner);
        job.put("request", request);
        try {
            return http.post().uri("/jobs/explain-inference").contentType(MediaType.APPLICATION_JSON).body(job)
                    .exchange((req, res) -> {
                        Map<String, Object> body = res.bodyTo(MAP);
                        if (res.getStatusCode().value() == HttpStatus.TOO_MANY_REQUESTS.value()) {
                            // A 429 may come without a body, so a fresh map still carries
                            // rateLimited=true to the caller.
                            body = body == null ? new LinkedHashMap<>() : body;
                            body.put("rateLimited", true);
                        }
                        return body;
                    });
        } catch (RestClientException e) {
            log.warn("Reasoner worker did not take the explanation of project {}: {}", projectId, e.getMessage());
            // An unreachable worker gives callers success=false and the message, not an exception.
            return failure(e);
        }
    }

    /** The job's state; without {@code jobId} when the worker does not know it, null when unreachable. */
    public Map<String, Object> getJob(String jobId) {
        try {
            return http.get().uri("/jobs/{jobId}", jobId).exchange((req, res) -> res.bodyTo(MAP));
        } catch (RestClientException e) {
            log.warn("Reasoner worker did not answer for job {}: {}", jobId, e.getMessage());
            // Null here, unlike the other calls, separates "worker unreachable" from "job unknown"
            // (a map without jobId).
            return null;
        }
    }

    /** Cancels the job; {@code cancelled} says whether it was still to be stopped. */
    public Map<String, Object> cancelJob(String jobId) {
        try {
            return http.delete().uri("/jobs/{jobId}", jobId).exchange((req, res) -> res.bodyTo(MAP));
        } catch (RestClientException e) {
            log.warn("Reasoner worker did not cancel job {}: {}", jobId, e.getMessage());
            Map<String, Object> failed = failure(e);
            // cancelled=false tells callers reading that key that the job was not stopped.
            failed.put("cancelled", false);
            return failed;
        }
    }

    private static Map<String, Object> failure(RestClientException e) {
        // The map is mutable so callers such as cancelJob can add keys.
        Map<String, Object> failed = new LinkedHashMap<>();
        failed.put("success", false);
        failed.put("error", e.getMessage());
        return failed;
    }
}
