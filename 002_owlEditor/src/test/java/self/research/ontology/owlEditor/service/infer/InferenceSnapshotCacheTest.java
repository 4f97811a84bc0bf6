/*
 * Checks InferenceSnapshotCache with a fake clock, now, and an accounting hook whose running total
 * is charged. Each snapshot wraps its own initialised in-memory repository, and its key varies
 * only in project and revision. Snapshots from put and acquire are held until released, and a
 * repository closes only once it is both dropped from the cache and released. The tests cover
 * expiry at 1_000 clock ticks, replacement by a newer revision, least-recently-used eviction, and
 * the memory of failures.
 */
package self.research.ontology.owlEditor.service.infer;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;

/** The snapshot cache: time to live, a newer revision in place of the older, eviction, failures. */
class InferenceSnapshotCacheTest {

    private final AtomicLong now = new AtomicLong();
    private final AtomicLong charged = new AtomicLong();
    /**
     * Advancing now is the only way time passes for the cache in these tests.
     */
    private final InferenceSnapshotCache cache = new InferenceSnapshotCache(2, 1_000, 100, now::get);

    {
        cache.setAccounting(new InferenceCacheAccounting() {
            public void add(long bytes) { charged.addAndGet(bytes); }
            public void remove(long bytes) { charged.addAndGet(-bytes); }
        });
    }

    @Test
    void aSnapshotExpiresAndClosesOnceReleased() {
        InferredSnapshot s = cache.put(snapshot("p", "r1", 10));
        // A 10-triple snapshot charges 4_000, so 400 per triple.
        assertThat(charged.get()).isEqualTo(4_000);
        now.set(999);
        // Still served at tick 999; it is released at once so only the test's own hold stays.
        cache.acquire(key("p", "r1")).orElseThrow().release();
        now.set(1_000);
        // At tick 1_000 the entry is gone and its charge is returned.
        assertThat(cache.acquire(key("p", "r1"))).isEmpty();
        assertThat(charged.get()).isZero();
        // The repository stays open while the hold from put is not released; the release below
        // closes it.
        assertThat(s.repository().isInitialized()).isTrue();
        s.release();
        assertThat(s.repository().isInitialized()).isFalse();
        // A key differing only in revision, r9, still reports the expired snapshot's computedAt.
        assertThat(cache.lastComputed(key("p", "r9"))).contains(s.computedAt());
    }

    @Test
    void aNewerRevisionReplacesTheOlderAndTheLeastUsedIsEvicted() {
        InferredSnapshot old = cache.put(snapshot("p", "r1", 10));
        // Released before the newer revision arrives, so replacing it can close its repository at
        // once.
        old.release();
        cache.put(snapshot("p", "r2", 10)).release();
        assertThat(cache.acquire(key("p", "r1"))).isEmpty();
        assertThat(old.repository().isInitialized()).isFalse();
        // Cache now holds p/r2 and q/r1, 10 triples each. The acquire below makes p/r2 the more
        // recently used.
        cache.put(snapshot("q", "r1", 10)).release();
        cache.acquire(key("p", "r2")).orElseThrow().release();
        // Adding 85 triples evicts q/r1, the least recently used, and keeps p/r2.
        cache.put(snapshot("z", "r1", 85)).release();
        assertThat(cache.acquire(key("q", "r1"))).isEmpty();
        assertThat(cache.acquire(key("p", "r2"))).isPresent();
        // Adding 95 triples evicts both z/r1 and p/r2, leaving only y/r1, charged 95 * 400 =
        // 38_000.
        cache.put(snapshot("y", "r1", 95)).release();
        assertThat(cache.acquire(key("z", "r1"))).isEmpty();
        assertThat(cache.acquire(key("p", "r2"))).isEmpty();
        assertThat(charged.get()).isEqualTo(95 * 400);
    }

    @Test
    void aFailureIsRememberedUntilTheViewIsComputedOrItExpires() {
        cache.recordFailure(key("p", "r1"), "timeout");
        // A failure recorded under a key without a rules fingerprint is found with fingerprint
        // "f", but not for another revision.
        assertThat(cache.failure(key("p", "r1").withRulesFingerprint("f"))).contains("timeout");
        assertThat(cache.failure(key("p", "r2"))).isEmpty();
        // Putting a snapshot for the same project and revision clears its failure.
        cache.put(snapshot("p", "r1", 1)).release();
        assertThat(cache.failure(key("p", "r1"))).isEmpty();
        cache.recordFailure(key("p", "r2"), "too_large");
        now.set(1_000);
        // Failures expire on the same 1_000-tick clock as snapshots.
        assertThat(cache.failure(key("p", "r2"))).isEmpty();
    }

    private static InferenceSnapshotKey key(String project, String revision) {
        return InferenceSnapshotKey.of(project, false, "", revision, "graphs", "", "none");
    }

    private static InferredSnapshot snapshot(String project, String revision, long triples) {
        Repository store = new SailRepository(new MemoryStore());
        store.init();
        // Using triples as epoch seconds gives each snapshot a distinct computedAt, and triples
        // also sets the charged size.
        return new InferredSnapshot(key(project, revision).withRulesFingerprint("f"), store, List.of("g"),
                triples, 0, Instant.ofEpochSecond(triples), null);
    }
}
