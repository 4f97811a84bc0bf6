/*
 * Copies the input into a fresh ontology, drops the turned-off rules, and takes all remaining
 * rules out of the copy. Each rule then either becomes a class axiom through the translator or
 * goes into the list handed to the engine each round. The loop alternates engine and reasoner, and
 * add feeds every new fact back into the copy while enforcing the fact bound. Every exit builds a
 * RuleExecutionResult, and stopping records the rounds and elapsed time at that moment.
 */
package self.research.ontology.common.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.model.parameters.AxiomAnnotations;
import org.semanticweb.owlapi.model.parameters.Imports;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.util.InferredAxiomGenerator;
import org.semanticweb.owlapi.util.InferredClassAssertionAxiomGenerator;
import org.semanticweb.owlapi.util.InferredPropertyAssertionGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import self.research.ontology.common.ReasoningFriendlyErrors;
import self.research.ontology.common.RuleStage;
import self.research.ontology.common.SwrlComparisonTranslator;
import self.research.ontology.common.rules.RuleExecutionResult.DerivedFact;
import self.research.ontology.common.rules.RuleExecutionResult.Limit;
import self.research.ontology.common.rules.RuleExecutionResult.Origin;
import self.research.ontology.common.rules.RuleExecutionResult.SkippedRule;
import self.research.ontology.common.rules.RuleExecutionResult.Status;
import self.research.ontology.common.rules.RuleExecutionResult.Stopping;

/**
 * Runs an ontology's SWRL rules to a fixed point.
 *
 * <p>Turned-off rules are left out. Rules that {@link SwrlComparisonTranslator} turns into class axioms are
 * left to the OWL reasoner; the others go to the {@link RuleStage}. Each round runs the engine, then the
 * reasoner over the working ontology (the asserted axioms without rules, the translated axioms and every
 * fact derived so far), until a round adds nothing or a bound of {@link RuleExecutionLimits} is reached.
 */
public final class RuleExecution {

	private static final Logger LOG = LoggerFactory.getLogger(RuleExecution.class);

	/**
	 * Only class and property assertions are pulled from the reasoner, which matches add keeping
	 * ABox facts alone.
	 */
	private static final List<InferredAxiomGenerator<? extends OWLAxiom>> FACTS = List.of(
			new InferredClassAssertionAxiomGenerator(), new InferredPropertyAssertionGenerator());

	private final RuleStage stage;
	/**
	 * Called once per round on the changed working ontology; each reasoner is disposed when its
	 * round ends.
	 */
	private final Function<OWLOntology, OWLReasoner> reasoners;
	private final String reasonerVersion;

	/**
	 * @param stage           the rule engine; null for none
	 * @param reasoners       makes the OWL reasoner of a working ontology
	 * @param reasonerVersion the OWL reasoner's name and version
	 */
	public RuleExecution(final RuleStage stage, final Function<OWLOntology, OWLReasoner> reasoners,
			final String reasonerVersion) {
		this.stage = stage;
		this.reasoners = reasoners;
		this.reasonerVersion = reasonerVersion;
	}

	/**
	 * Runs the enabled rules of {@code ontology}, which is left unchanged.
	 *
	 * @param purpose what the run is for, for the log
	 */
	public RuleExecutionResult run(final OWLOntology ontology, final String purpose, final RuleExecutionLimits limits) {
		long started = System.currentTimeMillis();
		Map<String, String> versions = new LinkedHashMap<>();
		versions.put("owlReasoner", reasonerVersion);
		versions.put("ruleEngine", stage == null ? "none" : stage.describe());
		// Taken from the caller's ontology before copying, so even a failed copy reports the
		// input's rules fingerprint.
		String snapshot = OntologyRulesFingerprint.of(ontology);

		OWLOntology working;
		try {
			// The copy has its own manager, so the edits below leave the caller's ontology
			// unchanged.
			working = copyOf(ontology);
		}
		catch (OWLOntologyCreationException e) {
			// Nothing ran yet, so zero rounds and zero elapsed time are reported against the
			// configured bounds.
			return new RuleExecutionResult(Status.FAILED, null, List.of(), List.of(), 0, 0, List.of(), List.of(),
					snapshot, versions, new Stopping(0, limits.maxRounds(), 0, limits.maxMillis(), Limit.NONE, false),
					ReasoningFriendlyErrors.forUser(e.getMessage()));
		}
		OWLOntologyManager manager = working.getOWLOntologyManager();
		OWLDataFactory df = manager.getOWLDataFactory();
		// Disabled rules go first, so the list below holds only enabled rules; the count feeds the
		// final message.
		int disabled = DisabledRules.strip(working);
		List<SWRLRule> rules = working.axioms(AxiomType.SWRL_RULE).toList();
		// The reasoner never sees SWRL axioms; each rule comes back only as its translation or
		// through the engine.
		manager.removeAxioms(working, rules);

		List<String> names = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		List<SWRLRule> engineRules = new ArrayList<>();
		int translated = 0;
		for (SWRLRule rule : rules) {
			// A translated rule is named at once, since the reasoner applies it; engine rules are
			// named only once the engine answers.
			Optional<OWLAxiom> axiom = SwrlComparisonTranslator.translate(rule, df);
			if (axiom.isPresent()) {
				manager.addAxiom(working, axiom.get());
				translated++;
				names.add(name(rule));
				ids.add(id(rule));
			}
			else {
				engineRules.add(rule);
			}
		}

		Map<OWLAxiom, DerivedFact> derived = new LinkedHashMap<>();
		// With no engine rules the loop makes a single reasoner round, because the convergence
		// test ends the loop once the engine is unusable.
		boolean engineUsable = !engineRules.isEmpty();
		boolean engineUnavailable = false;
		Limit limit = Limit.NONE;
		boolean converged = false;
		boolean cancelled = false;
		int round = 0;
		try {
			while (true) {
				// Cancellation is checked only at the start of a round, so a round already under
				// way is not cut short by it.
				if (limits.cancelled().getAsBoolean()) {
					cancelled = true;
					break;
				}
				// Example: with maxRounds 3, rounds 1 to 3 run, and the fourth check sees round 3
				// and stops with ROUNDS.
				if (round >= limits.maxRounds()) {
					limit = Limit.ROUNDS;
					break;
				}
				round++;
				if (engineUsable) {
					// The engine gets the unused part of the overall budget, e.g. a 10000 ms bound
					// with 4000 ms spent gives 6000.
					long left = limits.maxMillis() - (System.currentTimeMillis() - started);
					Optional<Set<OWLAxiom>> answer = stage == null ? Optional.empty()
							: stage.derive(working, engineRules, left);
					// An empty answer counts as a timeout once the budget is spent; otherwise the
					// engine is dropped for the rest of the run and its rules are reported as
					// skipped.
					if (answer.isEmpty()) {
						if (System.currentTimeMillis() - started >= limits.maxMillis()) {
							limit = Limit.TIME;
							break;
						}
						engineUsable = false;
						engineUnavailable = true;
					}
					else {
						// Naming only on the first answer keeps engine rules from repeating across
						// rounds.
						if (round == 1) {
							engineRules.forEach(rule -> {
								names.add(name(rule));
								ids.add(id(rule));
							});
						}
						if (!add(answer.get(), Origin.RULE_ENGINE, round, working, derived, limits)) {
							limit = Limit.DERIVED_FACTS;
							break;
						}
					}
				}
				// Checked again after the engine, so a slow engine round does not start a reasoner
				// run past the budget.
				if (System.currentTimeMillis() - started >= limits.maxMillis()) {
					limit = Limit.TIME;
					break;
				}
				// A new reasoner each round, built after this round's engine facts were added to
				// the working ontology.
				OWLReasoner reasoner = reasoners.apply(working);
				try {
					if (!reasoner.isConsistent()) {
						LOG.info("Rule run ({}): inconsistent in round {}", purpose, round);
						// The working ontology and the facts so far are returned for inspection;
						// the finally block still disposes the reasoner.
						return new RuleExecutionResult(Status.INCONSISTENT, working, List.copyOf(derived.values()),
								names, ids, engineRules.size(), translated, List.of(), List.of(), snapshot, versions,
								stopping(round, limits, started, Limit.NONE, false),
								"The ontology is inconsistent with the rules' conclusions (round " + round + ").");
					}
					Set<OWLAxiom> inferred = new LinkedHashSet<>();
					for (InferredAxiomGenerator<? extends OWLAxiom> generator : FACTS) {
						inferred.addAll(generator.createAxioms(df, reasoner));
					}
					// Marks the count after the engine's facts, so the test below sees only what
					// the reasoner added.
					int before = derived.size();
					if (!add(inferred, Origin.OWL_REASONER, round, working, derived, limits)) {
						limit = Limit.DERIVED_FACTS;
						break;
					}
					// The engine runs its rules to a fixed point, so only new reasoner facts can feed another round.
					if (derived.size() == before || !engineUsable) {
						converged = true;
						break;
					}
				}
				finally {
					reasoner.dispose();
				}
			}
		}
		catch (RuntimeException e) {
			// Runtime errors from the engine, the reasoner factory or reasoning end the run as
			// FAILED and keep the facts derived so far.
			LOG.warn("Rule run ({}) failed: {}", purpose, e.toString());
			return new RuleExecutionResult(Status.FAILED, working, List.copyOf(derived.values()), names, ids,
					engineRules.size(), translated, List.of(), List.of(), snapshot, versions,
					stopping(round, limits, started, Limit.NONE, false), ReasoningFriendlyErrors.forUser(e.toString()));
		}

		List<SkippedRule> skipped = new ArrayList<>();
		List<String> limitations = new ArrayList<>();
		if (engineUnavailable) {
			engineRules.forEach(rule -> skipped.add(new SkippedRule(name(rule), id(rule), "the rule engine was unavailable")));
			limitations.add(engineRules.size() + " rule(s) did not run: the rule engine was unavailable");
		}
		if (limit != Limit.NONE) {
			// Example: DERIVED_FACTS reads as "Stopped at the derived facts limit after round 2".
			limitations.add("Stopped at the " + limit.name().toLowerCase().replace('_', ' ') + " limit after round " + round);
		}
		// Cancellation outranks a reached bound, which outranks an unavailable engine; a run with
		// none of these is COMPLETED.
		Status status = cancelled ? Status.CANCELLED
				: limit != Limit.NONE ? Status.PARTIAL_LIMIT_REACHED
				: engineUnavailable ? Status.PARTIAL_ENGINE_UNAVAILABLE
				: Status.COMPLETED;
		// Example: 3 named rules, 2 turned off, 5 facts over 2 rounds gives "label: 3 rule(s) ran,
		// 2 turned off, 5 fact(s) derived in 2 round(s).".
		String message = status.label() + ": " + names.size() + " rule(s) ran" + (disabled > 0 ? ", " + disabled + " turned off" : "")
				+ ", " + derived.size() + " fact(s) derived in " + round + " round(s).";
		LOG.info("Rule run ({}): {}", purpose, message);
		return new RuleExecutionResult(status, working, List.copyOf(derived.values()), names, ids, engineRules.size(),
				translated, skipped, limitations, snapshot, versions, stopping(round, limits, started, limit, converged),
				message);
	}

	/** Adds the new facts to the working ontology; false once the derived-fact bound is reached. */
	private static boolean add(final Set<? extends OWLAxiom> axioms, final Origin origin, final int round,
			final OWLOntology working, final Map<OWLAxiom, DerivedFact> derived, final RuleExecutionLimits limits) {
		for (OWLAxiom raw : axioms) {
			// Without annotations, the same fact from engine and reasoner is one key in derived
			// and one axiom in the ontology.
			OWLAxiom axiom = raw.getAxiomWithoutAnnotations();
			// Only facts: an engine's other inferences are the reasoner's business, and Thing(x) says nothing.
			if (!axiom.isOfType(AxiomType.ABoxAxiomTypes)
					|| axiom instanceof OWLClassAssertionAxiom c && c.getClassExpression().isOWLThing()
					|| working.containsAxiom(axiom, Imports.EXCLUDED, AxiomAnnotations.IGNORE_AXIOM_ANNOTATIONS)) {
				continue;
			}
			// Skipped facts do not count; with a bound of 2, a third new fact returns false and
			// the rest of the set is left out.
			if (derived.size() >= limits.maxDerivedFacts()) {
				return false;
			}
			working.getOWLOntologyManager().addAxiom(working, axiom);
			// A fact already in the ontology is skipped above, so each fact keeps the origin and
			// round of its first derivation.
			derived.put(axiom, new DerivedFact(axiom, origin, round));
		}
		return true;
	}

	private static OWLOntology copyOf(final OWLOntology ontology) throws OWLOntologyCreationException {
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		// Axioms of the import closure are merged into one ontology, so the copy needs no import
		// resolution.
		return manager.createOntology(ontology.axioms(Imports.INCLUDED));
	}

	private static Stopping stopping(final int round, final RuleExecutionLimits limits, final long started,
			final Limit limit, final boolean converged) {
		// Elapsed time is measured when the result is built, so it includes the last reasoner run.
		return new Stopping(round, limits.maxRounds(), System.currentTimeMillis() - started, limits.maxMillis(), limit,
				converged);
	}

	private static String name(final SWRLRule rule) {
		// The rdfs:label, else the rule's OWL API string form.
		return annotation(rule, OWLManager.getOWLDataFactory().getRDFSLabel().getIRI()).orElse(rule.toString());
	}

	private static String id(final SWRLRule rule) {
		// The ruleId annotation, else the name, so every rule has an id.
		return annotation(rule, DisabledRules.RULE_ID).orElse(name(rule));
	}

	private static Optional<String> annotation(final SWRLRule rule, final IRI property) {
		// Takes the first literal value of the property; values that are not literals are passed
		// over.
		return rule.annotationsAsList().stream().filter(a -> property.equals(a.getProperty().getIRI()))
				.map(OWLAnnotation::getValue).filter(OWLLiteral.class::isInstance)
				.map(v -> ((OWLLiteral) v).getLiteral()).findFirst();
	}
}
