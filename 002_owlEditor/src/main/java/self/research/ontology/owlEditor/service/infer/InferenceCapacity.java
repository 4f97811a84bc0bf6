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
    private int maxAssertedTriples = InferenceProfile.MAX_ASSERTED_TRIPLES;

    /** Triples one expanded view may produce from sameAs expansion before it is cut off. */
    @Value("${ontocode.capacity.inference.max-equality-triples:100000}")
    private int maxEqualityTriples = InferenceProfile.MAX_EQUALITY_TRIPLES;

    /** Largest sameAs group the expansion merges. */
    @Value("${ontocode.capacity.inference.max-group-size:10}")
    private int maxGroupSize = InferenceProfile.MAX_GROUP_SIZE;

    /** Snapshots kept in the cache. */
    @Value("${ontocode.capacity.inference.cache-snapshots:2}")
    private int cacheSnapshots = InferenceProfile.CACHE_MAX_SNAPSHOTS;

    /** Total triples the snapshot cache may hold. */
    @Value("${ontocode.capacity.inference.cache-triples:600000}")
    private long cacheTriples = InferenceProfile.CACHE_MAX_TRIPLES;

    /** How long a request waits for the compute capacity before the view is answered as busy. */
    @Value("${ontocode.capacity.inference.busy-wait-ms:5000}")
    private long busyWaitMs = InferenceProfile.BUSY_WAIT_MS;

    /**
     * Values come from the ontocode.capacity.inference.* properties. Spring injection overwrites
     * the field initializers, so the InferenceProfile constants apply only when the object is
     * built without Spring.
     */
    public int maxAssertedTriples() {
        return maxAssertedTriples;
    }

    public int maxEqualityTriples() {
        return maxEqualityTriples;
    }

    /**
     * sameAs groups larger than this are left unexpanded.
     */
    public int maxGroupSize() {
        return maxGroupSize;
    }

    public int cacheSnapshots() {
        return cacheSnapshots;
    }

    /**
     * A long, because the total spans every cached snapshot.
     */
    public long cacheTriples() {
        return cacheTriples;
    }

    /**
     * In milliseconds. Once this wait runs out, the view is answered as busy.
     */
    public long busyWaitMs() {
        return busyWaitMs;
    }
}
