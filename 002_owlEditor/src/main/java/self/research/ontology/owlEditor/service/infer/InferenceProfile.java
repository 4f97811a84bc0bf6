/*
 * Holds the fixed contract of the inference layer: version strings, resource and cache limits,
 * rule-stage bounds, and the lists of fact kinds the view includes and excludes. The materializer,
 * the service and the snapshot key read these values. limitsFingerprint folds the limits into
 * every key, so changing a limit produces a new snapshot identity.
 */
package self.research.ontology.owlEditor.service.infer;

import java.util.List;

/** The fixed contract of the v1 inference layer: versions, limits and the included and excluded facts. */
public final class InferenceProfile {

    public static final String VERSION = "v1";
    public static final String REASONER = "HermiT";
    /**
     * Reported as "owlReasoner" in the materialization versions and joined with the rule engine
     * description in every snapshot key.
     */
    public static final String REASONER_VERSION = "HermiT 1.4.5.519";
    /**
     * Stored in every snapshot key as reasoningConfig.
     */
    public static final String REASONING_CONFIG = "no-unique-name-assumption;hermit-default;precompute-v1";

    public static final String INFERRED_NOTE =
            "SPARQL over a materialized RDF view; not full OWL 2 DL entailment.";

    /**
     * The server constructor takes its group, equality, asserted-triple and cache-size limits from
     * InferenceCapacity, but limitsFingerprint always encodes these constants, so the key follows
     * these values rather than the capacity ones.
     */
    public static final int MAX_GROUP_SIZE = 10;
    public static final int MAX_EQUALITY_TRIPLES = 100_000;
    public static final int MAX_ASSERTED_TRIPLES = 200_000;
    /**
     * Overall budget per computation; InferenceService subtracts capture time from it and never
     * passes the materializer less than 1000 ms.
     */
    public static final long TIME_LIMIT_MS = 60_000L;
    public static final int CACHE_MAX_SNAPSHOTS = 2;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes.
     */
    public static final long CACHE_TTL_MS = 30L * 60L * 1000L;
    public static final long CACHE_MAX_TRIPLES = 600_000L;
    /**
     * Wait used by the default LocalInferenceAdmission that the explicit constructors build.
     */
    public static final long BUSY_WAIT_MS = 5_000L;

    // Bounds for the rule stage.
    public static final int RULE_MAX_ROUNDS = 8;
    /**
     * Passed with RULE_MAX_ROUNDS into RuleExecutionLimits, alongside the remaining deadline.
     */
    public static final int RULE_MAX_DERIVED = 50_000;

    /**
     * Reported unchanged in every status response.
     */
    public static final List<String> LAYERS = List.of("owl", "equality", "rules");

    public static final List<String> INCLUDED = List.of(
            "rdfs:subClassOf closure among named classes",
            "owl:equivalentClass among named classes",
            "rdf:type for named individuals under every entailed named class",
            "object property assertions between named individuals, including inverse, symmetric, "
                    + "transitive and sub-property entailments",
            "data property assertions for named individuals",
            "owl:sameAs groups of named individuals, as all ordered pairs without reflexive triples",
            "owl:differentFrom only when stated, repeated across sameAs groups, never from different IRIs",
            "rdfs:subPropertyOf closure and owl:equivalentProperty among named object and data properties",
            "class assertions and object and data property facts under every name of a sameAs group, "
                    + "as subject and as object, originals kept",
            "class and property assertions concluded by enabled swrl:Imp rules");

    public static final List<String> EXCLUDED = List.of(
            "anonymous class expressions and anonymous individuals",
            "annotation assertions",
            "owl:Thing and owl:Nothing subclass or type triples",
            "owl:differentFrom between individuals that merely have different IRIs, or that follow "
                    + "only from disjoint classes",
            "rule conclusions of sameAs or differentFrom (the rule loop does not pass them on)",
            "entailments about property chains, keys and cardinalities beyond what the reasoner "
                    + "returns as named facts",
            "imported ontologies that are not stored in the project graphs");

    /**
     * Private, so the constants holder is never instantiated.
     */
    private InferenceProfile() {
    }

    /** Limits encoded into every snapshot key so changing a limit also changes the snapshot identity. */
    public static String limitsFingerprint() {
        // With the defaults this yields
        // group=10;eq=100000;asserted=200000;timeMs=60000;rounds=8;derived=50000.
        return "group=" + MAX_GROUP_SIZE + ";eq=" + MAX_EQUALITY_TRIPLES + ";asserted="
                + MAX_ASSERTED_TRIPLES + ";timeMs=" + TIME_LIMIT_MS + ";rounds=" + RULE_MAX_ROUNDS
                + ";derived=" + RULE_MAX_DERIVED;
    }
}
