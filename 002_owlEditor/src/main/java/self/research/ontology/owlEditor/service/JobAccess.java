package self.research.ontology.owlEditor.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.util.JwtIdentityExtractor;

/**
 * The access rule for reasoning / export job progress and query streams. A job
 * read is allowed when the caller may access the project the job belongs to and,
 * when owners were recorded for the job, is one of those owners or an owner of
 * the project.
 *
 * In the desktop app the local caller is not restricted here.
 *
 * Denial is returned as 404 so a job id in a foreign project looks the same as
 * an unknown one, and is never revealed as a 403.
 */
@Component
public class JobAccess {

  /** An authenticated caller with the email needed for project lookups. */
  public record Caller(String userId, String email, boolean localDesktop) {
  }

  /** The result of a check, holding the status and the caller's id when known. */
  public record Verdict(int status, String callerId) {
    /**
     * Only 200 counts as allowed; 401 for an anonymous caller and 404 for a denied one are both
     * refusals.
     */
    public boolean allowed() {
      return status == 200;
    }
  }

  private final RuleRunAccess identities;
  private final JobOwnerRegistry registry;
  /**
   * When no ProjectAccessService bean exists, hasProject grants every project and isProjectOwner
   * is always false. Field injection fills this even when the two-argument constructor is used.
   */
  @Autowired(required = false)
  private ProjectAccessService projectAccess;

  @Autowired
  public JobAccess(RuleRunAccess identities, JobOwnerRegistry registry) {
    this.identities = identities;
    this.registry = registry;
  }

  /** Wires project access for the multi-user server. */
  public JobAccess(RuleRunAccess identities, JobOwnerRegistry registry,
      ProjectAccessService projectAccess) {
    this(identities, registry);
    this.projectAccess = projectAccess;
  }

  /** Resolves the authenticated caller, or empty when not authenticated. */
  public Optional<Caller> caller(HttpServletRequest request) {
    Optional<String> userId = identities.identity(request);
    if (userId.isEmpty()) {
      return Optional.empty();
    }
    boolean desktop = identities.localDesktop(request);
    // The email may be null; hasProject then denies unless the caller is the local desktop or no
    // project access service is wired.
    String email = JwtIdentityExtractor.extractEmail(request).orElse(null);
    return Optional.of(new Caller(userId.get(), email, desktop));
  }

  /** True when jobId is registered and not expired. */
  public boolean isRegistered(String jobId) {
    return registry.find(jobId).isPresent();
  }

  /** Resolves the authenticated caller's id, or empty when not authenticated. */
  public Optional<String> callerId(HttpServletRequest request) {
    return caller(request).map(Caller::userId);
  }

  /**
   * Records the caller as the owner of {@code jobId} within {@code projectId}.
   * Without an authenticated caller the entry is recorded with no owner.
   */
  public void register(HttpServletRequest request, String jobId, String projectId) {
    // An anonymous start still creates a registry entry, but with no owners, so the owner check in
    // check() is skipped for that job.
    registry.register(jobId, projectId, callerId(request).orElse(null));
  }

  /** Resolves the caller from the request and checks it against the job; 401 when not authenticated. */
  public Verdict check(HttpServletRequest request, String routeProjectId, String jobId,
      String recordProjectId) {
    Optional<Caller> caller = caller(request);
    if (caller.isEmpty()) {
      // An unauthenticated caller gets 401 before any job lookup, so the answer says nothing about
      // whether the job exists.
      return new Verdict(HttpServletResponse.SC_UNAUTHORIZED, null);
    }
    return check(caller.get(), routeProjectId, jobId, recordProjectId);
  }

  /**
   * Decides whether {@code caller} may read the job.
   *
   * routeProjectId is the project in the URL (may be null), jobId identifies the
   * job, and recordProjectId is the project the in-memory job record carries
   * (may be null when no record).
   *
   * The job's project is taken from the registry first, then the job record,
   * then the URL. When it cannot be established the job is denied. Otherwise the
   * URL project, when given, must match it, the caller must have access to the
   * project, and a job with recorded owners is readable only by the local
   * desktop, one of its owners or an owner of the project. Every denial is 404.
   */
  public Verdict check(Caller caller, String routeProjectId, String jobId,
      String recordProjectId) {
    Optional<JobOwnerRegistry.Entry> entry = registry.find(jobId);
    // The registry wins over the job record, and the record over the URL, so a URL can never move
    // a registered job into another project. A blank registry project counts as missing.
    String project = entry.map(JobOwnerRegistry.Entry::projectId)
        .filter(p -> !p.isBlank())
        .orElse(recordProjectId);
    if (project == null || project.isBlank()) {
      project = routeProjectId;
    }
    if (project == null || project.isBlank()) {
      return notFound(caller);
    }
    // For example, a job recorded under project A and requested under project B gets 404.
    if (routeProjectId != null && !routeProjectId.equals(project)) {
      return notFound(caller);
    }
    if (!hasProject(caller, project)) {
      return notFound(caller);
    }
    // A job with recorded owners is readable only by those owners or a project
    // owner; the desktop's local caller may read any job.
    if (entry.isPresent() && !entry.get().owners().isEmpty()
        && !caller.localDesktop()
        && !entry.get().owners().contains(caller.userId())
        && !isProjectOwner(caller, project)) {
      // Owners are consulted only when the registry has an entry; a job known only from its record
      // passes on project access alone.
      return notFound(caller);
    }
    return new Verdict(HttpServletResponse.SC_OK, caller.userId());
  }

  /** Project scope check for a caller and project, used where there is no job record. */
  public Verdict checkProject(HttpServletRequest request, String projectId) {
    Optional<Caller> caller = caller(request);
    if (caller.isEmpty()) {
      return new Verdict(HttpServletResponse.SC_UNAUTHORIZED, null);
    }
    return hasProject(caller.get(), projectId)
        ? new Verdict(HttpServletResponse.SC_OK, caller.get().userId())
        : notFound(caller.get());
  }

  /**
   * A blank email is denied the same as a null one.
   */
  public boolean hasProject(Caller caller, String projectId) {
    if (caller.localDesktop() || projectAccess == null) {
      return true; // local desktop, or no project access service wired
    }
    return caller.email() != null && !caller.email().isBlank()
        && projectAccess.hasProjectAccess(projectId, caller.email());
  }

  private boolean isProjectOwner(Caller caller, String projectId) {
    return projectAccess != null && caller.email() != null
        && projectAccess.isProjectOwner(projectId, caller.email());
  }

  /**
   * The caller's id is kept even on denial.
   */
  private static Verdict notFound(Caller caller) {
    return new Verdict(HttpServletResponse.SC_NOT_FOUND, caller.userId());
  }
}
