package self.research.ontology.owlEditor.service.infer;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.rdf4j.repository.Repository;

/**
 * Owns its store and metadata; the store is closed only after retirement <em>and</em> once every borrower
 * has released it.
 *
 * <p>An <em>inconsistent</em> snapshot is a result with no store: it carries a message and explanation
 * instead of a queried view.
 */
public final class InferredSnapshot {

    private final InferenceSnapshotKey key;
    /** Null only for an {@linkplain #isInconsistent() inconsistent} snapshot, which has no queried view. */
    private final Repository repository;

    private final List<String> graphs;
    private final long assertedTriples;
    private final long inferredTriples;
    private final Instant computedAt;
    private final Materialization materialization;
    /** Non-null ⇔ this snapshot is inconsistent. */
    private final String inconsistentMessage;

    private final String inconsistentExplanation;
    /**
     * Counts borrowers between acquire and release; together with retired, it decides when the
     * store may be shut down.
     */
    private final AtomicInteger users = new AtomicInteger();
    private volatile boolean retired;
    /**
     * Read and written only inside the synchronized close(), which makes shutDown run at most once
     * even when release and retire race.
     */
    private boolean closed;

    InferredSnapshot(
            InferenceSnapshotKey key,
            Repository repository,
            List<String> graphs,
            long assertedTriples,
            long inferredTriples,
            Instant computedAt,
            Materialization materialization) {
        this(
                key,
                repository,
                graphs,
                assertedTriples,
                inferredTriples,
                computedAt,
                materialization,
                null,
                null);
    }

    private InferredSnapshot(
            InferenceSnapshotKey key,
            Repository repository,
            List<String> graphs,
            long assertedTriples,
            long inferredTriples,
            Instant computedAt,
            Materialization materialization,
            String inconsistentMessage,
            String inconsistentExplanation) {
        this.key = key;
        this.repository = repository;
        this.graphs = graphs;
        this.assertedTriples = assertedTriples;
        this.inferredTriples = inferredTriples;
        this.computedAt = computedAt;
        this.materialization = materialization;
        this.inconsistentMessage = inconsistentMessage;
        this.inconsistentExplanation = inconsistentExplanation;
    }

    /** An inconsistent snapshot: no store, only a message and explanation. */
    static InferredSnapshot inconsistent(
            InferenceSnapshotKey key, List<String> graphs, Instant computedAt, String message, String explanation) {
        // Zero counts make size() 0, so retiring charges nothing back; the null materialization
        // means InferredMetadata.of cannot be used on this snapshot.
        return new InferredSnapshot(key, null, graphs, 0, 0, computedAt, null, message, explanation);
    }

    public InferenceSnapshotKey key() {
        return key;
    }

    public Repository repository() {
        return repository;
    }

    public List<String> graphs() {
        return graphs;
    }

    public long assertedTriples() {
        return assertedTriples;
    }

    public long inferredTriples() {
        return inferredTriples;
    }

    public Instant computedAt() {
        return computedAt;
    }

    public Materialization materialization() {
        return materialization;
    }

    /** Whether this snapshot is an inconsistent result with no queried view. */
    public boolean isInconsistent() {
        return inconsistentMessage != null;
    }

    /** The inconsistent outcome message, or {@code null} for an ordinary snapshot. */
    public String inconsistentMessage() {
        return inconsistentMessage;
    }

    /** The explanation of an inconsistent outcome, or {@code null}. */
    public String inconsistentExplanation() {
        return inconsistentExplanation;
    }

    /** Triple count of this snapshot (asserted + inferred). */
    public long size() {
        return assertedTriples + inferredTriples;
    }

    void acquire() {
        users.incrementAndGet();
    }

    public void release() {
        // Only the release that follows retirement closes the store; <= 0 also covers an
        // unbalanced extra release.
        if (users.decrementAndGet() <= 0 && retired) {
            close();
        }
    }

    /** Retire this snapshot: closes it now if nothing is using it, else when the last borrower releases. */
    void retire(InferenceCacheAccounting accounting, long bytesPerTriple) {
        // Frees size() * bytesPerTriple, e.g. 1,000 triples at 200 bytes gives 200,000 bytes; each
        // call removes it again, so retire once.
        accounting.remove(size() * bytesPerTriple);
        // Set before users is read, so a concurrent last release either sees retired or leaves the
        // count at zero for this check; both paths can reach close(), which tolerates that.
        this.retired = true;
        if (users.get() <= 0) {
            close();
        }
    }

    private synchronized void close() {
        // Inconsistent snapshots have no store; the closed flag turns a second call into a no-op.
        if (!closed && repository != null) {
            closed = true;
            repository.shutDown();
        }
    }
}
