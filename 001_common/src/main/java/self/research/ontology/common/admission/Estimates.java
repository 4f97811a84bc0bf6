package self.research.ontology.common.admission;

/**
 * Rough memory estimates used to price heavy work before it starts.
 *
 * @param estimatedBytesPerTripleLoad        bytes per triple of an ontology held in memory
 * @param estimatedBytesPerTripleRuleExecute bytes per triple while rules and a reasoner run over it
 * @param estimatedImportParseMultiplier     memory needed to parse a file, as a multiple of its size
 * @param estimatedSparqlRowBytes            bytes per row of a SPARQL result
 * @param sparqlRowsBytesCap                 the most bytes one SPARQL result may hold
 */
public record Estimates(long estimatedBytesPerTripleLoad, long estimatedBytesPerTripleRuleExecute,
		long estimatedImportParseMultiplier, long estimatedSparqlRowBytes, long sparqlRowsBytesCap) {

	/** The default estimates. */
	public Estimates() {
		this(1_000L, 2_000L, 10L, 512L, 64L * 1024L * 1024L);
	}

	/** The bytes needed to load {@code triples} triples and reason over them, saturating. */
	public long loadAndReason(final long triples) {
		long perTriple = estimatedBytesPerTripleLoad + estimatedBytesPerTripleRuleExecute;
		if (triples <= 0 || perTriple <= 0) {
			return 0L;
		}
		return triples > Long.MAX_VALUE / perTriple ? Long.MAX_VALUE : triples * perTriple;
	}
}
