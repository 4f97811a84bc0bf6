package self.research.ontology.owlEditor.service;

/**
 * Resource ceilings for SPARQL Update: body size, number of quads and number of operations.
 *
 * <p>A bound that is zero or negative selects the built-in default.
 */
public record SparqlUpdateLimits(long maxBytes, long maxQuads, int maxOperations) {

    /** Default for {@link #maxBytes} (5 MB). */
    public static final long DEFAULT_MAX_BYTES = 5L * 1024 * 1024;
    /** Default for {@link #maxQuads}. */
    public static final long DEFAULT_MAX_QUADS = 200_000;
    /** Default for {@link #maxOperations}. */
    public static final int DEFAULT_MAX_OPERATIONS = 100;

    /** Estimated heap consumed parsing one body byte, relative to {@link #maxBytes}. */
    public static final long PARSE_HEAP_FACTOR = 30L;

    public SparqlUpdateLimits {
        // Zero or negative falls back to the default, so every instance holds positive bounds and
        // no ceiling can be switched off.
        maxBytes = maxBytes > 0 ? maxBytes : DEFAULT_MAX_BYTES;
        maxQuads = maxQuads > 0 ? maxQuads : DEFAULT_MAX_QUADS;
        maxOperations = maxOperations > 0 ? maxOperations : DEFAULT_MAX_OPERATIONS;
    }

    /** Limits in force when nothing has been configured. */
    public static SparqlUpdateLimits defaults() {
        // Zero for every bound selects each default: 5242880 bytes, 200000 quads and 100
        // operations.
        return new SparqlUpdateLimits(0, 0, 0);
    }
}
