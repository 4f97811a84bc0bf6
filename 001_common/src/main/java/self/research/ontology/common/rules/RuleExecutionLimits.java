package self.research.ontology.common.rules;

import java.util.function.BooleanSupplier;

/**
 * Bounds on one rule execution.
 *
 * @param maxRounds       the most rule rounds
 * @param maxMillis       the most time, in milliseconds
 * @param maxDerivedFacts the most facts derived
 * @param cancelled       true once the execution should stop; null for never
 */
public record RuleExecutionLimits(int maxRounds, long maxMillis, int maxDerivedFacts, BooleanSupplier cancelled) {

	/** Raises each bound to at least 1 and replaces a null {@code cancelled} with one that never fires. */
	public RuleExecutionLimits {
		maxRounds = Math.max(1, maxRounds);
		maxMillis = Math.max(1L, maxMillis);
		maxDerivedFacts = Math.max(1, maxDerivedFacts);
		cancelled = cancelled != null ? cancelled : () -> false;
	}
}
