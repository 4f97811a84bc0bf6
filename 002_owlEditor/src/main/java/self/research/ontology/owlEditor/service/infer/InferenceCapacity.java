package self.research.ontology.owlEditor.service.infer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The inference limits, tunable without a rebuild.
 */
@Component
public class InferenceCapacity {

    /** Asserted triples read from one source. */
    @Value("${ontocode.capacity.inference.max-asserted-triples:200000}")
    private int maxAssertedTriples = 200_000;

    /** Triples one expanded view may produce from sameAs expansion before it is cut off. */
    @Value("${ontocode.capacity.inference.max-equality-triples:100000}")
    private int maxEqualityTriples = 100_000;

    /** Largest sameAs group the expansion merges. */
    @Value("${ontocode.capacity.inference.max-group-size:10}")
    private int maxGroupSize = 10;

    /** Snapshots kept in the cache. */
    @Value("${ontocode.capacity.inference.cache-snapshots:2}")
    private int cacheSnapshots = 2;

    /** Total triples the snapshot cache may hold. */
    @Value("${ontocode.capacity.inference.cache-triples:600000}")
    private long cacheTriples = 600_000L;

    /** How long a request waits for the compute capacity before the view is answered as busy. */
    @Value("${ontocode.capacity.inference.busy-wait-ms:5000}")
    private long busyWaitMs = 5_000L;

    public int maxAssertedTriples() {
        return maxAssertedTriples;
    }

    public int maxEqualityTriples() {
        return maxEqualityTriples;
    }

    public int maxGroupSize() {
        return maxGroupSize;
    }

    public int cacheSnapshots() {
        return cacheSnapshots;
    }

    public long cacheTriples() {
        return cacheTriples;
    }

    public long busyWaitMs() {
        return busyWaitMs;
    }
}
