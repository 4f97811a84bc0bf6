/*
 * Turns an asserted OWL ontology into a set of inferred RDF statements within a time budget.
 * materialize first runs any swrl:Imp rules, converts their derived assertions into triples and
 * adopts the rule engine's working ontology. reason then checks that ontology's consistency with
 * HermiT and extracts its facts, while a shared daemon watchdog interrupts the reasoner when the
 * deadline passes. The rule facts are merged into the extracted facts before equality expansion.
 * The result bundles the statements with reasons, equality metrics, engine versions and per-step
 * millisecond timings, and an inconsistent ontology at either stage surfaces as an
 * InconsistentOntologyException carrying an explanation.
 */
package self.research.ontology.owlEditor.service.infer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.model.Statement;
import org.semanticweb.HermiT.ReasonerFactory;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.reasoner.ReasonerInterruptedException;

import self.research.ontology.common.RuleStage;
import self.research.ontology.common.rules.RuleExecution;
import self.research.ontology.common.rules.RuleExecutionLimits;
import self.research.ontology.common.rules.RuleExecutionResult;

/**
 * Computes the inferred facts of one ontology with HermiT.
 *
 * When the ontology contains {@code swrl:Imp} rules they run first; their conclusions are added to
 * the facts, and the working ontology they return is the one the reasoner sees.
 */
public final class InferenceMaterializer {

    // An interrupt timer bounds reasoning by the remaining deadline.
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        // One named daemon thread serves every instance, so pending interrupt timers never keep
        // the JVM from exiting.
        final Thread t = new Thread(r, "inference-watchdog");
        t.setDaemon(true);
        return t;
    });

    /**
     * May be null; the reported rule engine is then "none" and RuleExecution receives null as its
     * stage.
     */
    private final RuleStage ruleStage;
    /**
     * Largest sameAs group size, handed to both the fact extractor and the equality expander.
     */
    private final int maxGroup;
    /**
     * Cap on triples the equality expander may add, passed as its first constructor argument.
     */
    private final int maxEqualityTriples;

    public InferenceMaterializer(final RuleStage ruleStage, final int maxGroup, final int maxEqualityTriples) {
        this.ruleStage = ruleStage;
        this.maxGroup = maxGroup;
        this.maxEqualityTriples = maxEqualityTriples;
    }

    /**
     * The rule, reasoning and equality stages share one Deadline, so each stage only gets the time
     * the earlier ones left. Timings land in steps in execution order: rules, hermitConsistency
     * (added by reason), reasonAndExtract and equality.
     */
    public Materialization materialize(final OWLOntology asserted, final long timeLimitMillis) {
        final Deadline deadline = new Deadline(timeLimitMillis);
        final Map<String, Long> steps = new LinkedHashMap<>();
        long t = System.nanoTime();
        final List<String> reasons = new ArrayList<>();
        final Map<String, String> versions = new LinkedHashMap<>();
        versions.put("owlReasoner", InferenceProfile.REASONER_VERSION);
        versions.put("ruleEngine", ruleStage == null ? "none" : ruleStage.describe());

        OWLOntology working = asserted;
        final List<Statement> ruleFacts = new ArrayList<>();
        // The rule stage runs only when at least one SWRL rule axiom exists; otherwise working
        // stays the asserted ontology and no rule facts are added, though "rules" is still timed.
        if (asserted.axioms(AxiomType.SWRL_RULE).findAny().isPresent()) {
            // The rule time limit is the remaining budget floored at 1 ms, so a spent deadline
            // passes 1 instead of 0 or a negative value; deadline::expired lets the engine stop
            // early.
            final RuleExecutionLimits limits = new RuleExecutionLimits(InferenceProfile.RULE_MAX_ROUNDS,
                    Math.max(1L, deadline.remainingMillis()), InferenceProfile.RULE_MAX_DERIVED, deadline::expired);
            // HermiT is supplied as a factory so the rule engine can create its own reasoner over
            // each ontology it hands in.
            final RuleExecutionResult result = new RuleExecution(ruleStage,
                    input -> new ReasonerFactory().createReasoner(input), InferenceProfile.REASONER_VERSION)
                    .run(asserted, "inference", limits);
            versions.putAll(result.engineVersions());
            // INCONSISTENT throws with an explanation of the engine's working ontology, or of the
            // asserted one when none was returned. FAILED aborts with the engine's message.
            // CANCELLED goes to deadline.check(), and if that returns, processing continues with
            // whatever the engine produced. Any other status is kept as a reason and processing
            // goes on.
            switch (result.status()) {
                case INCONSISTENT -> throw inconsistent(result.working() != null ? result.working() : asserted);
                case FAILED -> throw new IllegalStateException(result.message());
                case CANCELLED -> deadline.check();
                case COMPLETED -> { }
                default -> reasons.add("Rules: " + result.message());
            }
            // Only sameAs-related rule limitations are reported.
            result.limitations().stream().filter(l -> l.contains("sameAs"))
                    .forEach(l -> reasons.add("Rules: " + l));
            // A null working ontology leaves the asserted one in place for the reasoner.
            if (result.working() != null) {
                working = result.working();
            }
            // Only derived facts that statementsOf can map become triples; the others contribute
            // nothing.
            for (final RuleExecutionResult.DerivedFact fact : result.derived()) {
                ruleFacts.addAll(statementsOf(fact.axiom()));
            }
        }
        // Nanosecond differences are divided by 1,000,000 and truncated, so a 1.9 ms stage records
        // 1.
        steps.put("rules", (System.nanoTime() - t) / 1_000_000L);

        t = System.nanoTime();
        // reason disposes its reasoner before returning, so everything needed later must already
        // be in the extracted facts.
        final ExtractedFacts extracted = reason(working, deadline, steps);
        steps.put("reasonAndExtract", (System.nanoTime() - t) / 1_000_000L);

        t = System.nanoTime();
        // Rule facts are appended only after extraction, so the equality expander copies them
        // across sameAs groups in the same way as the reasoner's facts.
        extracted.facts.addAll(ruleFacts);
        final EqualityExpander.Result expanded =
                new EqualityExpander(maxEqualityTriples, maxGroup).expand(extracted, reasons);
        steps.put("equality", (System.nanoTime() - t) / 1_000_000L);

        // Structural triples come first and expanded statements after; a statement present in both
        // is kept once, in first-seen order.
        final Set<Statement> inferred = new LinkedHashSet<>(extracted.structure);
        inferred.addAll(expanded.statements());

        // ruleFacts.size() counts converted rule triples before any deduplication, and reasons is
        // copied into an unmodifiable list.
        return new Materialization(inferred, ruleFacts.size(), List.copyOf(reasons),
                new Materialization.EqualityMetrics(extracted.groupCount, extracted.largestGroup,
                        expanded.triplesAdded(), expanded.incomplete()),
                versions, steps);
    }

    /**
     * Creates a fresh HermiT reasoner for working and schedules reasoner.interrupt at the
     * remaining deadline. It then checks consistency and runs OwlFactExtractor with the same
     * reasoner and deadline.
     */
    private ExtractedFacts reason(final OWLOntology working, final Deadline deadline,
            final Map<String, Long> steps) {
        final long started = System.nanoTime();
        final OWLReasoner reasoner = new ReasonerFactory().createReasoner(working);
        final ScheduledFuture<?> guard =
                WATCHDOG.schedule(reasoner::interrupt, deadline.remainingMillis(), TimeUnit.MILLISECONDS);
        try {
            if (!reasoner.isConsistent()) {
                throw inconsistent(working);
            }
            steps.put("hermitConsistency", (System.nanoTime() - started) / 1_000_000L);
            return new OwlFactExtractor(working, reasoner, deadline, maxGroup).extract();
        } catch (final ReasonerInterruptedException e) {
            deadline.check(); // turns the interrupt into a timeout when the budget is spent
            throw new InferenceException("timeout", "The reasoner was interrupted.");
        } finally {
            // cancel(false) stops a timer that has not fired without interrupting one that is
            // running. dispose frees the reasoner on every path, including the inconsistent one.
            guard.cancel(false);
            reasoner.dispose();
        }
    }

    /**
     * Builds the exception rather than throwing it, so callers can throw from a switch arm or an
     * if; the explanation is computed eagerly from the given ontology.
     */
    private static InconsistentOntologyException inconsistent(final OWLOntology ontology) {
        return new InconsistentOntologyException("The ontology is inconsistent, so no inferred view is served.",
                InconsistencyExplainer.explain(ontology));
    }

    /**
     * Maps one axiom, with annotations stripped, to at most one triple. A class assertion of a
     * named class on a named individual becomes rdf:type; an object property assertion between
     * named individuals becomes a property triple; a data property assertion on a named individual
     * gets a literal object. Any other axiom or anonymous part yields an empty list.
     */
    private static List<Statement> statementsOf(final OWLAxiom raw) {
        final OWLAxiom axiom = raw.getAxiomWithoutAnnotations();
        final List<Statement> out = new ArrayList<>();
        if (axiom instanceof OWLClassAssertionAxiom classAssertion
                && !classAssertion.getClassExpression().isAnonymous()
                && classAssertion.getIndividual().isNamed()) {
            out.add(RdfTerms.triple(RdfTerms.iri(classAssertion.getIndividual().asOWLNamedIndividual()),
                    RdfTerms.TYPE, RdfTerms.iri(classAssertion.getClassExpression().asOWLClass())));
        } else if (axiom instanceof OWLObjectPropertyAssertionAxiom objectAssertion
                && !objectAssertion.getProperty().isAnonymous()
                && objectAssertion.getSubject().isNamed()
                && objectAssertion.getObject().isNamed()) {
            out.add(RdfTerms.triple(RdfTerms.iri(objectAssertion.getSubject().asOWLNamedIndividual()),
                    RdfTerms.iri(objectAssertion.getProperty().asOWLObjectProperty()),
                    RdfTerms.iri(objectAssertion.getObject().asOWLNamedIndividual())));
        } else if (axiom instanceof OWLDataPropertyAssertionAxiom dataAssertion
                && !dataAssertion.getProperty().isAnonymous()
                && dataAssertion.getSubject().isNamed()) {
            out.add(RdfTerms.triple(RdfTerms.iri(dataAssertion.getSubject().asOWLNamedIndividual()),
                    RdfTerms.iri(dataAssertion.getProperty().asOWLDataProperty()),
                    RdfTerms.literal(dataAssertion.getObject())));
        }
        return out;
    }
}
