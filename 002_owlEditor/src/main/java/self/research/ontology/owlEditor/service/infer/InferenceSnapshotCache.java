package self.research.ontology.owlEditor.service.infer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import self.research.ontology.owlEditor.service.RetainedMemory;

/**
 * Holds the computed snapshots by their {@linkplain InferenceSnapshotKey#lookupKey() lookup key}, least
 * recently used first. A snapshot leaves the cache when its time to live is over, when a newer snapshot of
 * the same project view (project, scope, owner) is put, or when the cache holds more snapshots or triples
 * than allowed; it is then retired and closes once its last borrower releases it.
 *
 * <p>The cache also remembers why the last computation of a lookup key failed (for the same time to live)
 * and when each project view was last computed, so a miss can say "stale" rather than "never computed".
 */
public final class InferenceSnapshotCache {

    private static final Logger log = LoggerFactory.getLogger(InferenceSnapshotCache.class);

    private record Entry(InferredSnapshot snapshot, long storedAt) {
    }

    private record Failure(String reason, long at) {
    }

    private final int maxSnapshots;
    private final long ttlMillis;
    private final long maxTriples;
    private final LongSupplier clock;
    private volatile InferenceCacheAccounting accounting = InferenceCacheAccounting.NONE;

    // Access-ordered, so the first entry is the least recently used; guarded by `this`.
    private final LinkedHashMap<InferenceSnapshotKey, Entry> entries = new LinkedHashMap<>(8, 0.75f, true);
    private final Map<InferenceSnapshotKey, Failure> failures = new HashMap<>();
    private final Map<List<String>, Instant> computed = new HashMap<>();

    public InferenceSnapshotCache(final int snapshots, final long ttlMillis, final long triples,
            final LongSupplier clock) {
        this.maxSnapshots = snapshots;
        this.ttlMillis = ttlMillis;
        this.maxTriples = triples;
        this.clock = clock;
    }

    /** Where the retained bytes of the cached snapshots are charged. */
    public void setAccounting(final InferenceCacheAccounting accounting) {
        this.accounting = accounting;
    }

    /** The live snapshot of a lookup key, borrowed: the caller must {@link InferredSnapshot#release()} it. */
    public synchronized Optional<InferredSnapshot> acquire(final InferenceSnapshotKey lookup) {
        expire();
        final Entry entry = entries.get(lookup.lookupKey());
        if (entry == null) {
            return Optional.empty();
        }
        entry.snapshot().acquire();
        return Optional.of(entry.snapshot());
    }

    /**
     * Caches a new snapshot in place of any older one of the same project view and returns it borrowed
     * for the caller. Least recently used snapshots are evicted beyond the limits; the new one stays.
     */
    public synchronized InferredSnapshot put(final InferredSnapshot snapshot) {
        final InferenceSnapshotKey key = snapshot.key().lookupKey();
        final List<String> view = viewOf(key);
        for (final Iterator<Map.Entry<InferenceSnapshotKey, Entry>> it = entries.entrySet().iterator();
                it.hasNext();) {
            final Map.Entry<InferenceSnapshotKey, Entry> e = it.next();
            if (viewOf(e.getKey()).equals(view)) {
                it.remove();
                retire(e.getValue().snapshot());
            }
        }
        snapshot.acquire();
        entries.put(key, new Entry(snapshot, clock.getAsLong()));
        accounting.add(snapshot.size() * bytesPerTriple(snapshot));
        failures.remove(key);
        computed.put(view, snapshot.computedAt());
        long triples = entries.values().stream().mapToLong(e -> e.snapshot().size()).sum();
        for (final Iterator<Entry> it = entries.values().iterator();
                it.hasNext() && (entries.size() > maxSnapshots || triples > maxTriples);) {
            final InferredSnapshot eldest = it.next().snapshot();
            if (eldest != snapshot) {
                it.remove();
                triples -= eldest.size();
                log.debug("Inference snapshot {} evicted by {}", eldest.key().snapshotId(), key.snapshotId());
                retire(eldest);
            }
        }
        return snapshot;
    }

    /** The reason the last computation of this lookup key failed, while it is remembered. */
    public synchronized Optional<String> failure(final InferenceSnapshotKey lookup) {
        expire();
        return Optional.ofNullable(failures.get(lookup.lookupKey())).map(Failure::reason);
    }

    /** Remembers a failed computation, so the next read without refresh reports it. */
    public synchronized void recordFailure(final InferenceSnapshotKey lookup, final String reason) {
        failures.put(lookup.lookupKey(), new Failure(reason, clock.getAsLong()));
    }

    /** When the project view of this key was last computed, at any revision. */
    public synchronized Optional<Instant> lastComputed(final InferenceSnapshotKey lookup) {
        return Optional.ofNullable(computed.get(viewOf(lookup)));
    }

    /** Retires every cached snapshot. What was computed when, and failures, are still remembered. */
    public synchronized void clear() {
        final List<Entry> all = new ArrayList<>(entries.values());
        entries.clear();
        all.forEach(e -> retire(e.snapshot()));
    }

    private void expire() {
        final long now = clock.getAsLong();
        for (final Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
            final Entry entry = it.next();
            if (now - entry.storedAt() >= ttlMillis) {
                it.remove();
                retire(entry.snapshot());
            }
        }
        failures.values().removeIf(f -> now - f.at() >= ttlMillis);
    }

    private void retire(final InferredSnapshot snapshot) {
        snapshot.retire(accounting, bytesPerTriple(snapshot));
    }

    /** Memory is charged for snapshots held in memory; an on-disk store costs none. */
    private static long bytesPerTriple(final InferredSnapshot snapshot) {
        return TieredSnapshotStores.isNative(snapshot.repository()) ? 0L : RetainedMemory.BYTES_PER_MIRRORED_TRIPLE;
    }

    private static List<String> viewOf(final InferenceSnapshotKey key) {
        return List.of(key.projectId(), key.scope(), key.ownerId());
    }
}
