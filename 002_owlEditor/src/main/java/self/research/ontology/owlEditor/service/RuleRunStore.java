package self.research.ontology.owlEditor.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import self.research.ontology.common.admission.CacheAccount;
import self.research.ontology.common.admission.ReservationLedger;

/**
 * Bounded, short-lived pool of completed rule-execution results.
 *
 * <p>Each result is held under an opaque {@code runId}, so a later request can
 * reference the run instead of re-shipping its axiom set.
 * {@link RuleRunPager} pages the stored axioms.
 *
 * <h3>What is retained, and how much</h3>
 * A run expires after a time-to-live and is capped on three axes at once —
 * entries per requesting user, entries overall, and the axioms held across the
 * pool. Each tier is also capped per run; a run trimmed by any cap is flagged
 * {@code capped}.
 *
 * <p>Retained runs are accounted to the {@code "ruleRuns"} cache account,
 * which stays detached unless a {@link ReservationLedger} is wired.
 */
@Service
public class RuleRunStore {

    /** How long a run stays resumable after it was created. */
    public static final Duration DEFAULT_TTL = Duration.ofMinutes(15);

    /** Most completed runs one user may hold at once. */
    public static final int MAX_RUNS_PER_USER = 5;

    /** Most completed runs the whole store holds. */
    public static final int MAX_RUNS_TOTAL = 50;

    /** Per-run, per-tier axiom ceilings. */
    public static final int MAX_CONCLUSIONS = 20_000;
    public static final int MAX_STRUCTURE = 50_000;

    /** The whole pool's default axiom budget. */
    public static final int MAX_STORED_AXIOMS = 150_000;

    /** One stored execution result. */
    public record Run(String id, String projectId, String ownerId, boolean draft,
                      Instant createdAt, List<OWLAxiom> conclusions,
                      List<OWLAxiom> structure, boolean capped) {}

    private final Clock clock;
    private final Duration ttl;
    private final int perUser;
    private final int total;
    private final int conclusionCap;
    private final int structureCap;
    private final int axiomBudget;

    /** The pool's account; detached until a ledger is wired. */
    private volatile CacheAccount account = RetainedMemory.detachedAccount("ruleRuns");

    @Autowired(required = false)
    void setCapacityLedger(ReservationLedger ledger) {
        // Only called when a `ReservationLedger` bean exists; it replaces the detached account.
        // Runs already stored stay accounted to the account they were put under.
        this.account = ledger.cacheAccount("ruleRuns");
    }

    /** Insertion-ordered so eviction discards the stalest run. */
    private final Map<String, Run> runs = new LinkedHashMap<>();

    /** Production constructor with the default limits. */
    @Autowired
    public RuleRunStore() {
        this(Clock.systemUTC(), DEFAULT_TTL, MAX_RUNS_PER_USER, MAX_RUNS_TOTAL,
            MAX_CONCLUSIONS, MAX_STRUCTURE);
    }

    /** Test constructor; the budget defaults to {@link #MAX_STORED_AXIOMS}. */
    public RuleRunStore(Clock clock, Duration ttl, int perUser, int total,
                        int conclusionCap, int structureCap) {
        this(clock, ttl, perUser, total, conclusionCap, structureCap, MAX_STORED_AXIOMS);
    }

    /** Test constructor with an explicit axiom budget. */
    public RuleRunStore(Clock clock, Duration ttl, int perUser, int total,
                        int conclusionCap, int structureCap, int axiomBudget) {
        this.clock = clock;
        this.ttl = ttl;
        this.perUser = perUser;
        this.total = total;
        this.conclusionCap = conclusionCap;
        this.structureCap = structureCap;
        // Floored at 1 so a zero or negative argument still yields a usable budget.
        this.axiomBudget = Math.max(axiomBudget, 1);
    }

    /** Stores a run and returns its opaque id, evicting stale entries first. */
    public synchronized String put(String projectId, String ownerId, boolean draft,
                                   List<OWLAxiom> conclusions, List<OWLAxiom> structure) {
        // Every public method is synchronized because `runs` is a plain `LinkedHashMap`, and each
        // method purges before it reads.
        purgeExpired();
        // This flags only the per-tier caps; budget trimming is added to the flag below.
        boolean capped = conclusions.size() > conclusionCap || structure.size() > structureCap;

        // A single run is trimmed to fit the pool's axiom budget, conclusions
        // first, and flagged capped when anything was dropped.
        int conclusionCount = Math.min(conclusions.size(), Math.min(conclusionCap, axiomBudget));
        // Structure gets only what the budget leaves after conclusions. Example: budget 30,000
        // with 25,000 conclusions and 60,000 structure keeps 20,000 and 10,000.
        int structureCount = Math.min(structure.size(),
            Math.min(structureCap, axiomBudget - conclusionCount));
        capped = capped || conclusionCount < conclusions.size()
            || structureCount < structure.size();
        List<OWLAxiom> keptConclusions = List.copyOf(conclusions.subList(0, conclusionCount));
        List<OWLAxiom> keptStructure = List.copyOf(structure.subList(0, structureCount));

        // Eviction keeps one slot short of each limit so the new run fits under both. Per-owner
        // eviction runs first, so an owner at the limit loses their own oldest run rather than
        // another user's.
        evictOldest(r -> ownerId.equals(r.ownerId()), perUser - 1);
        evictOldest(r -> true, total - 1);
        // A kept run never exceeds the budget, so this always makes room, at worst by emptying the
        // pool.
        evictUntilFits(keptConclusions.size() + keptStructure.size());

        String id = UUID.randomUUID().toString();
        Run run = new Run(id, projectId, ownerId, draft, clock.instant(),
            keptConclusions, keptStructure, capped);
        runs.put(id, run);
        // Accounted at an estimated 1000 bytes per axiom until the run is collected.
        RetainedMemory.retainUntilCollected(account, run,
            RetainedMemory.saturatingMultiply(keptConclusions.size() + keptStructure.size(),
                RetainedMemory.BYTES_PER_RULE_RUN_AXIOM));
        return id;
    }

    /** A non-expired run, or empty. Expiry is enforced on read as well as on write. */
    public synchronized Optional<Run> find(String id) {
        purgeExpired();
        // A null id returns empty without consulting the map.
        return id == null ? Optional.empty() : Optional.ofNullable(runs.get(id));
    }

    public synchronized int size() {
        purgeExpired();
        return runs.size();
    }

    /** Axioms currently retained across every run held. */
    public synchronized int storedAxioms() {
        purgeExpired();
        return storedAxiomCount();
    }

    private int storedAxiomCount() {
        return runs.values().stream()
            .mapToInt(r -> r.conclusions().size() + r.structure().size()).sum();
    }

    /** Discards oldest runs until {@code incoming} more axioms fit the budget. */
    private void evictUntilFits(int incoming) {
        // Runs are evicted by creation time, oldest first, across all owners.
        List<Run> oldestFirst = runs.values().stream()
            .sorted(Comparator.comparing(Run::createdAt)).toList();
        int stored = storedAxiomCount();
        for (Run run : oldestFirst) {
            if (stored + incoming <= axiomBudget) {
                return;
            }
            runs.remove(run.id());
            stored -= run.conclusions().size() + run.structure().size();
        }
    }

    private void purgeExpired() {
        Instant cutoff = clock.instant().minus(ttl);
        // A run exactly one TTL old is already expired. Example: with a 15-minute TTL, a run
        // created at 10:00 is gone from 10:15.
        runs.values().removeIf(r -> !r.createdAt().isAfter(cutoff));
    }

    /** Drops the oldest matching runs until at most {@code keep} remain. */
    private void evictOldest(Predicate<Run> scope, int keep) {
        List<Run> matching = runs.values().stream()
            .filter(scope)
            .sorted(Comparator.comparing(Run::createdAt))
            .toList();
        // A negative `keep` is treated as 0, so a per-user limit of 0 evicts all of that owner's
        // runs.
        int excess = matching.size() - Math.max(keep, 0);
        for (int i = 0; i < excess; i++) {
            runs.remove(matching.get(i).id());
        }
    }
}
