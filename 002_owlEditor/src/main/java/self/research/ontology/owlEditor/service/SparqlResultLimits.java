package self.research.ontology.owlEditor.service;

/**
 * Bounds on one SPARQL result.
 *
 * @param maxRows  the most rows kept
 * @param maxBytes the most estimated bytes kept
 */
public record SparqlResultLimits(int maxRows, long maxBytes) {
}
