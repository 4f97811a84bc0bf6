package self.research.ontology.owlEditor.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Remembers who started each long-running job and which project it belongs to,
 * so the access rule can deny a job to callers that did not start it.
 *
 * The registry is keyed by job id and kept in memory. Entries age out after
 * {@link #TTL} and the least recently used entries are evicted once the size
 * cap is reached, so the map stays bounded.
 */
@Component
public class JobOwnerRegistry {

  public static final int MAX_ENTRIES = 20_000;
  public static final Duration TTL = Duration.ofHours(12);

  /** The owners and project recorded for a job. */
  public record Entry(String projectId, Set<String> owners) {
  }

  private record Stored(String projectId, Set<String> owners, Instant touched) {
  }

  private final Clock clock;
  private final Duration ttl;
  private final Map<String, Stored> entries;

  public JobOwnerRegistry() {
    this(Clock.systemUTC(), TTL, MAX_ENTRIES);
  }

  /** Creates a registry with the given clock, time-to-live and size cap. */
  public JobOwnerRegistry(Clock clock, Duration ttl, int maxEntries) {
    this.clock = clock;
    this.ttl = ttl;
    // Access order means get() in find and register also moves an entry to most recent. Eviction
    // therefore drops the least recently read or written job, once the cap is exceeded, for
    // example on the 20,001st entry.
    this.entries = new LinkedHashMap<>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Stored> eldest) {
        return size() > maxEntries;
      }
    };
  }

  /**
   * Records the owner of jobId within projectId. A repeat call for the same
   * job adds another owner to the unexpired owners already recorded. The
   * project a job already entered the registry with is preserved. A null or
   * blank owner records the entry without adding an owner. Null and blank job
   * ids are ignored.
   */
  public synchronized void register(String jobId, String projectId, String ownerId) {
    if (jobId == null || jobId.isBlank()) {
      return;
    }
    Stored existing = entries.get(jobId);
    // An expired entry's owners and project are dropped, so registering again after the TTL starts
    // a fresh entry.
    Set<String> owners = existing != null && !isExpired(existing)
        ? new HashSet<>(existing.owners())
        : new HashSet<>();
    if (ownerId != null && !ownerId.isBlank()) {
      owners.add(ownerId);
    }
    // Keep the project a job was recorded with: a re-registration under a
    // different projectId must not relocate the job.
    String project = existing != null && !isExpired(existing) && existing.projectId() != null
        ? existing.projectId() : projectId;
    // Each register call resets touched, so the TTL counts from the last registration; find does
    // not refresh it.
    entries.put(jobId, new Stored(project, owners, clock.instant()));
  }

  /** The recorded owners and project for jobId, or empty when not recorded or expired. */
  public synchronized Optional<Entry> find(String jobId) {
    if (jobId == null) {
      return Optional.empty();
    }
    // LinkedHashMap.get reorders entries in access order, so reads need the same lock as writes.
    Stored stored = entries.get(jobId);
    if (stored == null) {
      return Optional.empty();
    }
    if (isExpired(stored)) {
      // Expired entries are removed only here or by size eviction.
      entries.remove(jobId);
      return Optional.empty();
    }
    // The copy keeps callers from changing the stored owner set.
    return Optional.of(new Entry(stored.projectId(),
        Collections.unmodifiableSet(new HashSet<>(stored.owners()))));
  }

  private boolean isExpired(Stored stored) {
    // isBefore is strict: with touched at 00:00 and a 12-hour TTL, the entry is still live at
    // exactly 12:00.
    return stored.touched().plus(ttl).isBefore(clock.instant());
  }
}
