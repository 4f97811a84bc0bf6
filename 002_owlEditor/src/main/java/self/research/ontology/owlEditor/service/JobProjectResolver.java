package self.research.ontology.owlEditor.service;

import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

import self.research.ontology.owlEditor.model.DLQueryJob;
import self.research.ontology.owlEditor.model.ExportJob;

/**
 * Resolves the project a job belongs to from a job path. It recognises the
 * DL-query, reasoner and async export job routes. An empty result means the
 * project could not be resolved.
 */
@Component
public class JobProjectResolver {

  private static final AntPathMatcher PATH = new AntPathMatcher();
  private static final String DL_QUERY_JOB = "/api/dl-query/jobs/{jobId}";
  private static final String REASONER_JOB =
      "/api/ontology/{projectId}/reasoner/jobs/{jobId}";
  private static final String EXPORT_JOB =
      "/api/ontology/export-async/{action}/{jobId}";

  private final DLQueryQueueManager queueManager;
  private final ObjectProvider<ReasoningJobRelayService> relayService;
  private final OntologyExportJobService exportJobService;

  public JobProjectResolver(DLQueryQueueManager queueManager,
      ObjectProvider<ReasoningJobRelayService> relayService,
      OntologyExportJobService exportJobService) {
    this.queueManager = queueManager;
    this.relayService = relayService;
    this.exportJobService = exportJobService;
  }

  /** The project owning the job addressed by {@code path}, when resolvable. */
  public Optional<String> projectIdOf(String path) {
    // Each pattern must match the whole path, so "/api/dl-query/jobs/42/stream" matches none and
    // resolves empty. The three routes cannot overlap: the reasoner route has six segments and the
    // export route has five.
    if (PATH.match(DL_QUERY_JOB, path)) {
      return dlQueryProject(PATH.extractUriTemplateVariables(DL_QUERY_JOB, path).get("jobId"));
    }
    // The project comes from the job itself; the {projectId} segment in the path is not used.
    if (PATH.match(REASONER_JOB, path)) {
      return dlQueryProject(
          PATH.extractUriTemplateVariables(REASONER_JOB, path).get("jobId"));
    }
    if (PATH.match(EXPORT_JOB, path)) {
      // An unknown export job resolves to empty.
      return exportJobService.getStatus(
              PATH.extractUriTemplateVariables(EXPORT_JOB, path).get("jobId"))
          .map(ExportJob::getProjectId);
    }
    return Optional.empty();
  }

  /** In-memory project of a DL-query job, falling back to the relay service when available. */
  private Optional<String> dlQueryProject(String jobId) {
    DLQueryJob job = queueManager.getJob(jobId);
    if (job == null) {
      // The relay is consulted only when the queue manager has no such job, and getIfAvailable
      // yields null when no relay bean exists.
      ReasoningJobRelayService relay = relayService.getIfAvailable();
      job = relay == null ? null : relay.getJob(jobId);
    }
    // A job whose project is null also resolves empty.
    return Optional.ofNullable(job).map(DLQueryJob::getProjectId);
  }
}
