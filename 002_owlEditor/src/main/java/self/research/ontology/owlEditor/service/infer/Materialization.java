package self.research.ontology.owlEditor.service.infer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.Statement;

/**
 * The result of reasoning a captured fact set: the inferred triples plus the run's outcome metadata and
 * equality statistics.
 */
public record Materialization(
        Set<Statement> inferred,
        int ruleConclusions,
        List<String> partialReasons,
        EqualityMetrics equality,
        Map<String, String> engineVersions,
        Map<String, Long> stepMillis) {

    /** Equality-layer metrics; {@code incomplete} marks the result as partial. */
    public record EqualityMetrics(int groups, int largestGroup, long triplesAdded, boolean incomplete) {}

    /**
     * Same metadata with an empty inferred set, used once the statements have been written to a
     * store.
     */
    public Materialization withoutStatements() {
        return new Materialization(
                Set.of(), ruleConclusions, partialReasons, equality, engineVersions, stepMillis);
    }

    /**
     * Reflects reported reasons only; an incomplete equality layer is tracked separately in
     * equality().incomplete().
     */
    public boolean partial() {
        return !partialReasons.isEmpty();
    }
}
