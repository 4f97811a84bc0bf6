package self.research.ontology.owlEditor.service;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DLQueryJob;

/**
 * Reasoning jobs that run on the reasoner worker rather than in this instance: a bean only when
 * the worker is enabled.
 */
@Service
@ConditionalOnProperty(name = "ontocode.reasoner-worker.enabled", havingValue = "true")
public class ReasoningJobRelayService {

    private final ReasonerWorkerClient worker;

    public ReasoningJobRelayService(ReasonerWorkerClient worker) {
        this.worker = worker;
    }

    /** The worker's job with its project, or null when the worker does not know it. */
    public DLQueryJob getJob(String jobId) {
        Map<String, Object> data = worker.getJob(jobId);
        if (data == null || data.get("jobId") == null) {
            return null;
        }
        Object projectId = data.get("projectId");
        return new DLQueryJob(jobId, projectId == null ? null : projectId.toString());
    }
}
