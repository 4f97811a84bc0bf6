/*
 * Serves SPARQL queries against materialized inferred snapshots and reports their status. query
 * validates the text, obtains a snapshot through prepare, runs the query on one repository
 * connection and then releases the snapshot. prepare returns a cached snapshot or, only when
 * refresh is set, computes one under a per-key monitor. compute takes an admission permit,
 * captures the scoped ontology, materializes it within the remaining budget, builds a store and
 * caches it, recording failures and inconsistent results as well. status reads the same cache
 * without computing, and lastSteps keeps the step timings of the latest computation.
 */
package self.research.ontology.owlEditor.service.infer;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import self.research.ontology.common.RestRuleStage;
import self.research.ontology.common.RuleStage;
import self.research.ontology.owlEditor.service.SparqlQueryGuard;
import self.research.ontology.owlEditor.service.SparqlQueryScope;
import self.research.ontology.owlEditor.service.SparqlUserQueryResult;
import self.research.ontology.owlEditor.service.SparqlUserQueryRunner;

/**
 * Entry point of the inference layer: owns the snapshot cache and turns a query plus scope into rows
 * plus inferred metadata.
 */
@Service
public class InferenceService {

    /** Query rows together with the metadata of the inferred snapshot they were read from. */
    public record Answer(SparqlUserQueryResult result, Map<String, Object> inferred) {
    }

    /**
     * Every key carries this fixed imports identity.
     */
    private static final String IMPORTS_IDENTITY = "project-graphs-only";

    private final InferenceSource source;
    private final InferenceCapture capture;
    private final RuleStage ruleStage;
    private final InferenceSnapshotCache cache;
    private final InferenceMaterializer materializer;
    /**
     * Kept to report the asserted limit in status and in the too-large message; capture receives
     * the same value.
     */
    private final int maxAssertedForStatus;
    private final InferenceAdmission admission;
    private final SnapshotStoreFactory stores;
    private final HeapBudget heap;
    private final int maxGroup;
    private final int maxEquality;

    /**
     * volatile, so status and diagnostics threads see the map published by the latest compute;
     * each compute replaces the whole map instead of mutating it.
     */
    private volatile Map<String, Long> lastSteps = Map.of();
    /**
     * Per-key monitors are created on demand for refreshes and removed when the refresh that used
     * them finishes.
     */
    private final ConcurrentHashMap<InferenceSnapshotKey, Object> locks = new ConcurrentHashMap<>();

    /**
     * The server path takes resource and cache limits from one capacity view, while tests can
     * instantiate the service with explicit limits.
     */
    @Autowired
    public InferenceService(final InferenceSource source, final InferenceCapacity capacity,
            final ObjectProvider<InferenceAdmission> admission,
            final ObjectProvider<InferenceCacheAccounting> accounting) {
        // Wires in the shared REST rule stage and a fresh TieredSnapshotStores, and builds the
        // cache from the capacity limits with the profile TTL and wall-clock time.
        this(source, RestRuleStage.shared(),
                new InferenceSnapshotCache(capacity.cacheSnapshots(), InferenceProfile.CACHE_TTL_MS,
                        capacity.cacheTriples(), System::currentTimeMillis),
                capacity.maxGroupSize(), capacity.maxEqualityTriples(), capacity.maxAssertedTriples(),
                new TieredSnapshotStores(), HeapBudget.runtime(),
                // Defaults when no admission or accounting bean is registered.
                admission.getIfAvailable(() -> new LocalInferenceAdmission(capacity.busyWaitMs(),
                        HeapBudget.runtime())),
                accounting.getIfAvailable(() -> InferenceCacheAccounting.NONE));
    }

    /**
     * Uses the profile's asserted-triple limit.
     */
    public InferenceService(final InferenceSource source, final RuleStage ruleStage,
            final InferenceSnapshotCache cache, final int maxGroup, final int maxEqualityTriples) {
        this(source, ruleStage, cache, maxGroup, maxEqualityTriples,
                InferenceProfile.MAX_ASSERTED_TRIPLES);
    }

    /**
     * Defaults to tiered stores, the runtime heap budget and a local admission with the profile
     * busy wait.
     */
    public InferenceService(final InferenceSource source, final RuleStage ruleStage,
            final InferenceSnapshotCache cache, final int maxGroup, final int maxEqualityTriples,
            final int maxAsserted) {
        this(source, ruleStage, cache, maxGroup, maxEqualityTriples, maxAsserted,
                new TieredSnapshotStores(), HeapBudget.runtime(),
                new LocalInferenceAdmission(InferenceProfile.BUSY_WAIT_MS, HeapBudget.runtime()));
    }

    public InferenceService(final InferenceSource source, final RuleStage ruleStage,
            final InferenceSnapshotCache cache, final int maxGroup, final int maxEqualityTriples,
            final int maxAsserted, final SnapshotStoreFactory stores, final HeapBudget heap,
            final InferenceAdmission admission) {
        this(source, ruleStage, cache, maxGroup, maxEqualityTriples, maxAsserted, stores, heap,
                admission, InferenceCacheAccounting.NONE);
    }

    /**
     * Every constructor ends here. The cache receives the accounting hook, and capture and
     * materializer are built from the same limits that status later reports.
     */
    public InferenceService(final InferenceSource source, final RuleStage ruleStage,
            final InferenceSnapshotCache cache, final int maxGroup, final int maxEqualityTriples,
            final int maxAsserted, final SnapshotStoreFactory stores, final HeapBudget heap,
            final InferenceAdmission admission, final InferenceCacheAccounting accounting) {
        this.stores = stores;
        this.heap = heap;
        this.admission = admission;
        this.maxGroup = maxGroup;
        this.maxEquality = maxEqualityTriples;
        this.source = source;
        this.capture = new InferenceCapture(source, maxAsserted);
        this.ruleStage = ruleStage;
        this.cache = cache;
        this.cache.setAccounting(accounting);
        this.materializer = new InferenceMaterializer(ruleStage, maxGroup, maxEqualityTriples);
        this.maxAssertedForStatus = maxAsserted;
    }

    /** Per-step timing breakdown measured during the most recent materialization (empty until one ran). */
    public Map<String, Long> lastStepMillis() {
        return lastSteps;
    }

    /** Current cache, for server-level diagnostics. */
    public InferenceSnapshotCache cache() {
        return cache;
    }

    /** Validate, read from the scoped snapshot and attach metadata. The snapshot is held for the
     *  whole read and released afterwards. */
    public Answer query(final SparqlQueryScope scope, final String userId, final String queryText,
            final boolean refresh, final int graphCap) {
        // Validation happens before prepare, so a rejected query never triggers a computation or
        // holds a snapshot.
        final SparqlQueryGuard.Checked checked = SparqlQueryGuard.check(queryText,
                new LinkedHashSet<>(scope.graphs()));
        final InferredSnapshot snapshot = prepare(scope, userId, refresh);
        // The connection is closed before the finally block releases the snapshot, and the release
        // also runs when the runner throws.
        try (RepositoryConnection conn = snapshot.repository().getConnection()) {
            final SparqlUserQueryResult result = SparqlUserQueryRunner.run(conn, checked,
                    snapshot.graphs(), graphCap);
            return new Answer(result, InferredMetadata.of(snapshot));
        } finally {
            snapshot.release();
        }
    }

    /** Cheap status of the inferred view; never triggers computation. */
    public Map<String, Object> status(final SparqlQueryScope scope, final String userId) {
        // The lookup key uses the current source revision, so after an edit no cached snapshot
        // matches, and the view reads as stale if an earlier computation was recorded.
        final InferenceSnapshotKey lookup = lookupKey(scope, userId);
        final Map<String, Object> out = new LinkedHashMap<>();
        // acquire hands out a snapshot that must be released; the hit branch releases it once its
        // fields are read.
        final Optional<InferredSnapshot> hit = cache.acquire(lookup);
        boolean available = false;
        // Only a recorded failure reason of "too_large" marks the view as too large; other
        // recorded failures leave tooLarge false.
        boolean tooLarge = cache.failure(lookup).filter("too_large"::equals).isPresent();
        Instant computedAt = cache.lastComputed(lookup).orElse(null);
        String message = null;
        if (hit.isPresent()) {
            final InferredSnapshot snapshot = hit.get();
            // An inconsistent snapshot counts as unavailable but supplies its message and
            // computation time.
            available = !snapshot.isInconsistent();
            computedAt = snapshot.computedAt();
            message = snapshot.isInconsistent() ? snapshot.inconsistentMessage() : null;
            snapshot.release();
        } else if (tooLarge) {
            message = "The ontology has more than " + maxAssertedForStatus
                    + " triples, which is above the limit for inferred queries.";
        } else if (computedAt != null) {
            message = "The ontology changed since inferred data was computed. Refresh to recompute.";
        }
        out.put("available", available);
        // Stale means nothing usable now, an earlier computation for this lookup, and not too
        // large. Example: a hit on an inconsistent snapshot gives available false, computedAt from
        // the snapshot and tooLarge false, so stale is true.
        out.put("stale", !available && computedAt != null && !tooLarge);
        if (computedAt != null) {
            out.put("computedAt", computedAt.toString());
        }
        out.put("reasoner", InferenceProfile.REASONER);
        out.put("profile", InferenceProfile.VERSION);
        out.put("layers", InferenceProfile.LAYERS);
        out.put("reasonerUsed", available);
        out.put("tooLarge", tooLarge);
        // Reports busy when admission is saturated or the heap is low, without taking a permit.
        out.put("busy", admission.isBusy() || heap.isLow());
        final Map<String, Object> limits = new LinkedHashMap<>();
        limits.put("maxAssertedTriples", maxAssertedForStatus);
        limits.put("maxEqualityTriples", maxEquality);
        limits.put("maxGroupSize", maxGroup);
        out.put("limits", limits);
        if (message != null) {
            out.put("message", message);
        }
        return out;
    }

    /**
     * Returns an acquired snapshot that the caller must release. A cache hit is returned directly.
     * Without a hit and with refresh false, it throws the reason built by missing. Otherwise it
     * computes under the per-key monitor. An inconsistent snapshot is released and rethrown as
     * InconsistentOntologyException.
     */
    InferredSnapshot prepare(final SparqlQueryScope scope, final String userId, final boolean refresh) {
        final InferenceSnapshotKey lookup = lookupKey(scope, userId);
        final Optional<InferredSnapshot> hit = cache.acquire(lookup);
        if (hit.isPresent()) {
            return usable(hit.get());
        }
        if (!refresh) {
            throw missing(lookup);
        }
        // Same-key refresh requests wait for the running computation instead of overlapping it.
        final Object lock = locks.computeIfAbsent(lookup, k -> new Object());
        final InferredSnapshot snapshot;
        try {
            synchronized (lock) {
                // Checks again inside the monitor, because the thread that held it before may just
                // have cached the snapshot, which a waiting request then reuses.
                final Optional<InferredSnapshot> again = cache.acquire(lookup);
                if (again.isPresent()) {
                    return usable(again.get());
                }
                snapshot = usable(compute(scope, userId, lookup));
            }
        } finally {
            // remove(key, value) deletes the entry only while it still maps to this monitor, so a
            // newer monitor put there by a later request stays.
            locks.remove(lookup, lock);
        }
        return snapshot;
    }

    /**
     * Releases before throwing, because the caller never receives the snapshot and so cannot
     * release it.
     */
    private static InferredSnapshot usable(final InferredSnapshot snapshot) {
        if (snapshot.isInconsistent()) {
            snapshot.release();
            throw new InconsistentOntologyException(snapshot.inconsistentMessage(),
                    snapshot.inconsistentExplanation());
        }
        return snapshot;
    }

    /**
     * Picks the most specific explanation: a recorded failure reason first, then an earlier
     * computation time with reason "stale", and otherwise "none".
     */
    private InferenceException missing(final InferenceSnapshotKey lookup) {
        final Optional<String> failure = cache.failure(lookup);
        if (failure.isPresent()) {
            return new InferenceException(failure.get(), "The last attempt to compute the inferred view "
                    + "failed (" + failure.get() + "). Refresh to try again.");
        }
        final Optional<Instant> previous = cache.lastComputed(lookup);
        if (previous.isPresent()) {
            return new InferenceException("stale", "The ontology changed since the inferred view was "
                    + "computed at " + previous.get() + ". Choose Refresh to compute them again.",
                    previous.get());
        }
        return new InferenceException("none",
                "The inferred facts have not been computed yet. Choose Refresh to compute them.");
    }

    private InferredSnapshot compute(final SparqlQueryScope scope, final String userId,
            final InferenceSnapshotKey lookup) {
        // Under heap pressure drop cached stores before building a new one.
        if (heap.isLow()) {
            cache.clear();
        }
        // Admission first: a busy service does not read and parse the ontology at all.
        final InferenceAdmission.Permit permit = admission.admit(userId, 0L);
        // started is taken after admission, so time spent waiting for a permit does not count
        // against the time limit.
        final long started = System.currentTimeMillis();
        InferenceCapture.Captured captured = null;
        try {
            captured = capture.capture(scope, userId);
            final long captureMs = System.currentTimeMillis() - started;
            // Key with the revision and rules actually captured; the time budget is what remains
            // of the overall limit.
            final InferenceSnapshotKey key = keyFor(scope, userId, captured.revision(),
                    captured.rulesFingerprint());
            // The budget is the time limit minus the time already spent, floored at 1000 ms.
            // Example: a 60000 ms limit after 4500 ms of capture gives 55500; after 59800 ms it
            // still gives 1000.
            final long budget = Math.max(1_000L,
                    InferenceProfile.TIME_LIMIT_MS - (System.currentTimeMillis() - started));
            final Materialization materialization = materializer.materialize(captured.ontology(), budget);
            // Release the parsed ontologies before the store is built.
            captured.ontology().getOWLOntologyManager().clearOntologies();
            final long storeStart = System.currentTimeMillis();
            final InferredSnapshot built =
                    InferenceStoreBuilder.build(key, scope, captured, materialization, stores);
            // captureAndParse comes first, then the materializer's steps in their own order, then
            // buildStore.
            final Map<String, Long> steps = new LinkedHashMap<>();
            steps.put("captureAndParse", captureMs);
            steps.putAll(materialization.stepMillis());
            steps.put("buildStore", System.currentTimeMillis() - storeStart);
            lastSteps = steps;
            // The value returned by cache.put is what prepare hands on and the caller later
            // releases.
            return cache.put(built);
        } catch (final InconsistentOntologyException e) {
            // Inconsistency is stored in the cache as a snapshot under the captured key rather
            // than recorded as a failure; usable in prepare then turns it into the exception.
            final InferenceSnapshotKey key = keyFor(scope, userId, captured.revision(),
                    captured.rulesFingerprint());
            return cache.put(InferredSnapshot.inconsistent(key, scope.graphs(), Instant.now(), e.getMessage(),
                    e.explanation()));
        } catch (final InferenceException e) {
            // Admission saturation says nothing about the ontology, so it is not recorded as a failure.
            if (!"busy".equals(e.reason())) {
                cache.recordFailure(lookup, e.reason());
            }
            throw e;
        } finally {
            // The permit is returned on every path, including failures and the inconsistent case.
            permit.close();
        }
    }

    private InferenceSnapshotKey lookupKey(final SparqlQueryScope scope, final String userId) {
        // Lookup keys leave the rules fingerprint empty; it is only known after capture.
        return keyFor(scope, userId, source.revision(scope, userId), "");
    }

    private InferenceSnapshotKey keyFor(final SparqlQueryScope scope, final String userId,
            final String revision, final String rulesFingerprint) {
        // The rule engine description is part of the key, so switching or dropping the rule stage
        // changes snapshot identities.
        final String engine = ruleStage == null ? "none" : ruleStage.describe();
        return InferenceSnapshotKey.of(scope.projectId(), scope.draft(), userId, revision,
                IMPORTS_IDENTITY, rulesFingerprint, engine);
    }
}
