package self.research.ontology.owlEditor.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.common.admission.RefusalReason;

/**
 * Caps how many explain-inference jobs a single user may have running at once
 * on this instance.
 *
 * <p>A hold is tracked per job ({@link #started} / {@link #finished}) and
 * expires after {@link #HOLD_LIMIT}, so a lost release cannot bar a user
 * permanently.
 */
@Component
public class ExplainInferenceLimiter {

    /** The longest a hold is kept before it is pruned. */
    static final Duration HOLD_LIMIT = Duration.ofMinutes(15);

    /** Backoff hint for a capped user. */
    static final long RETRY_AFTER_MILLIS = 5_000L;

    private final Clock clock;
    private final int maxActivePerUser;

    /** Running jobs, keyed by user and then by job id, with their start time. */
    private final Map<String, Map<String, Instant>> activeByUser = new HashMap<>();

    @Autowired
    public ExplainInferenceLimiter(
        @Value("${ontocode.explain.max-active-per-user:2}") int maxActivePerUser
    ) {
        // Production uses the UTC system clock; the package-private constructor below lets a fixed
        // clock be injected.
        this(Clock.systemUTC(), maxActivePerUser);
    }

    ExplainInferenceLimiter(Clock clock, int maxActivePerUser) {
        this.clock = clock;
        this.maxActivePerUser = maxActivePerUser;
    }

    /**
     * Throws {@link BusyException} when {@code owner} already has the maximum
     * number of explanations running.
     */
    public synchronized void requireRoom(String owner) {
        if (maxActivePerUser <= 0) return; // a non-positive cap disables the limit.
        Map<String, Instant> mine = activeByUser.get(owner);
        // A user with no tracked holds always has room.
        if (mine == null) return;
        // Pruning first means expired holds never count toward the cap.
        prune(mine);
        // With the default cap of 2, a request is refused while two live holds exist. requireRoom
        // reserves nothing; the slot is only taken by started.
        if (mine.size() >= maxActivePerUser) {
            throw new BusyException(RefusalReason.OWNER_LIMIT,
                "You already have " + maxActivePerUser + " explanations running. Wait for one "
                    + "to finish or cancel it, then try again.", RETRY_AFTER_MILLIS);
        }
    }

    /**
     * Records a running job for {@code owner}; ignored without a job id.
     */
    public synchronized void started(String owner, String jobId) {
        if (jobId == null) return;
        // Once the registry grows large, drop expired holds and users left with none.
        if (activeByUser.size() > 500) {
            // Below 500 tracked users, expired holds of users who are never checked again stay in
            // memory.
            activeByUser.values().forEach(this::prune);
            activeByUser.values().removeIf(Map::isEmpty);
        }
        // Starting a job id that is already held only refreshes its start time, so it still counts
        // once.
        activeByUser.computeIfAbsent(owner, key -> new HashMap<>()).put(jobId, clock.instant());
    }

    /**
     * Releases the hold of {@code jobId}. A no-op for a job that holds none.
     */
    public synchronized void finished(String owner, String jobId) {
        Map<String, Instant> mine = activeByUser.get(owner);
        if (mine == null) return;
        // Dropping the user's empty map keeps the registry from holding users with no jobs.
        mine.remove(jobId);
        if (mine.isEmpty()) activeByUser.remove(owner);
    }

    /** The user's current running jobs, pruned of expired holds. */
    public synchronized int active(String owner) {
        Map<String, Instant> mine = activeByUser.get(owner);
        if (mine == null) return 0;
        prune(mine);
        return mine.size();
    }

    /** Drops holds older than {@link #HOLD_LIMIT}. */
    private void prune(Map<String, Instant> mine) {
        // isBefore is strict. A hold exactly 15 minutes old is kept, while one 15 minutes and 1
        // second old is dropped.
        Instant cutoff = clock.instant().minus(HOLD_LIMIT);
        Iterator<Map.Entry<String, Instant>> it = mine.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().isBefore(cutoff)) it.remove();
        }
    }
}
