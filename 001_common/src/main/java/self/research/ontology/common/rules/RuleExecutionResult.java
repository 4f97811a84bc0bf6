package self.research.ontology.common.rules;

import java.util.List;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Result of a rule execution.
 *
 * <p>The backward-compatible constructor uses the executed rules for both
 * {@linkplain #executedRules()} and {@linkplain #executedRuleIds()}.
 *
 * @param status          how the execution ended
 * @param working         the resulting working ontology
 * @param derived         facts derived during execution
 * @param executedRules   rules that were executed
 * @param executedRuleIds identifiers of the executed rules
 * @param engineRules     rules handed to the engine
 * @param translatedRules rules successfully translated
 * @param skippedRules    rules that did not run, with a reason
 * @param limitations     remaining limitations
 * @param snapshotId      snapshot identity
 * @param engineVersions  engine versions used
 * @param stopping        bounded-resource metadata for the execution
 * @param message         human-readable summary
 */
public record RuleExecutionResult(Status status, OWLOntology working, List<DerivedFact> derived,
		List<String> executedRules, List<String> executedRuleIds, int engineRules, int translatedRules,
		List<SkippedRule> skippedRules, List<String> limitations, String snapshotId,
		Map<String, String> engineVersions, Stopping stopping, String message) {

	/** Backwards-compatible constructor that uses the executed rules as their identifiers. */
	public RuleExecutionResult(final Status status, final OWLOntology working,
			final List<DerivedFact> derived, final List<String> executedRules, final int engineRules,
			final int translatedRules, final List<SkippedRule> skippedRules, final List<String> limitations,
			final String snapshotId, final Map<String, String> engineVersions,
			final Stopping stopping, final String message) {
		// Executed rule names are passed again as their identifiers, so both lists are the same
		// object.
		this(status, working, derived, executedRules, executedRules, engineRules, translatedRules,
				skippedRules, limitations, snapshotId, engineVersions, stopping, message);
	}

	/** How an execution ended. */
	public enum Status {
		/** Completed within the supported profile. */
		COMPLETED("Completed within the supported profile"),
		/** Some rules were skipped; the result is therefore partial. */
		PARTIAL_RULES_SKIPPED("Partial: some rules were skipped"),
		/** The rule engine was unavailable. */
		PARTIAL_ENGINE_UNAVAILABLE("Partial: the rule engine was unavailable"),
		/** A round, time or output limit was reached. */
		PARTIAL_LIMIT_REACHED("Partial: a round, time or output limit was reached"),
		/** Execution was cancelled. */
		CANCELLED("Cancelled"),
		/** The ontology is inconsistent. */
		INCONSISTENT("Inconsistent"),
		/** The execution failed. */
		FAILED("Failed");

		private final String label;

		Status(final String label) {
			this.label = label;
		}

		/** A short label suitable for display. */
		public String label() {
			return label;
		}

		/** Whether execution completed within the supported profile. */
		public boolean complete() {
			// Only COMPLETED counts as complete; every PARTIAL status returns false.
			return this == COMPLETED;
		}
	}

	/** Which resource limit stopped execution, if any. */
	public enum Limit {
		NONE,
		ROUNDS,
		TIME,
		DERIVED_FACTS
	}

	/** Stopping metadata for one execution. */
	public record Stopping(int rounds, int maxRounds, long elapsedMillis, long maxMillis,
			Limit limit, boolean converged) {
	}

	/** A derived fact with its origin and the round in which it was derived. */
	public record DerivedFact(OWLAxiom axiom, Origin origin, int round) {
	}

	/** Origin of a derived fact. */
	public enum Origin {
		/** Produced by the rule engine. */
		RULE_ENGINE,
		/** Produced by an OWL reasoner. */
		OWL_REASONER
	}

	/** A rule that was not evaluated, with the reason. */
	public record SkippedRule(String ruleName, String ruleId, String reason) {

		/** Uses the identifier as the rule name. */
		public SkippedRule(final String ruleId, final String reason) {
			// Name and identifier are the same string.
			this(ruleId, ruleId, reason);
		}
	}

	/** Whether the execution completed within the supported profile. */
	public boolean complete() {
		return status.complete();
	}

	/**
	 * A technical consistency statement — what was checked and what remains.
	 */
	public String consistencyStatement() {
		return switch (status) {
			// No consistency claim is made when execution did not finish normally.
			case CANCELLED, FAILED -> "Consistency was not determined.";
			// Only here are all enabled rules stated to be checked; every other status is scoped
			// or makes no claim.
			case COMPLETED -> "The ontology and all enabled rules are consistent within the supported rule profile.";
			case INCONSISTENT -> "The ontology is inconsistent" + scope();
			// This branch covers every PARTIAL status. A new Status constant also lands here and
			// claims consistency unless it gets its own case.
			default -> "The ontology is consistent" + scope()
					+ "; the result is incomplete, so rules that did not run were not checked.";
		};
	}

	/**
	 * This scope is shared by the inconsistent and partial wordings, so changing it changes both
	 * statements.
	 */
	private String scope() {
		return " as far as the OWL axioms and the rules that ran can tell";
	}
}
