package self.research.ontology.owlEditor.service;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.ExportJob;

/**
 * The asynchronous ontology export jobs of this instance, held in memory by id.
 */
@Service
public class OntologyExportJobService {

    private final Map<String, ExportJob> jobs = new ConcurrentHashMap<>();

    /** The job, empty when it is unknown. */
    public Optional<ExportJob> getStatus(String jobId) {
        return Optional.ofNullable(jobId).map(jobs::get);
    }
}
