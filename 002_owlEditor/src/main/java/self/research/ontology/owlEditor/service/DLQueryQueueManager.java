package self.research.ontology.owlEditor.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DLQueryJob;

/**
 * The DL-query and reasoner jobs queued in this instance, held in memory by id.
 */
@Service
public class DLQueryQueueManager {

    private final Map<String, DLQueryJob> jobs = new ConcurrentHashMap<>();

    /** The job, or null when this instance does not hold it. */
    public DLQueryJob getJob(String jobId) {
        return jobId == null ? null : jobs.get(jobId);
    }
}
