/*
 * Tests how a rule run splits SWRL rules between an OWL reasoner and a rule stage, using HermiT
 * and a fake stage that returns fixed facts. Each test loads the same small family ontology and
 * runs it under the same limits apart from the derived-fact bound. The tests check the run's
 * status and which facts were derived, and by which side. They also check which rules were run,
 * skipped or left out as turned off, and that the input ontology keeps its rules.
 */
package self.research.ontology.common.rules;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.semanticweb.HermiT.ReasonerFactory;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

import self.research.ontology.common.RuleStage;
import self.research.ontology.common.rules.RuleExecutionResult.Origin;
import self.research.ontology.common.rules.RuleExecutionResult.Status;

class RuleExecutionTest {

	/**
	 * One person is 30 and one is 10, and a parent chain gives the younger a grandparent. The
	 * adult rule uses a comparison built-in, the grandparent rule uses only property atoms, and
	 * the third rule is turned off. Since Adult and Child are disjoint, a Child conclusion for the
	 * adult clashes.
	 */
	private static final String FAM = """
			Prefix(:=<http://example.org/fam#>)
			Prefix(xsd:=<http://www.w3.org/2001/XMLSchema#>)
			Prefix(swrlb:=<http://www.w3.org/2003/11/swrlb#>)
			Prefix(r:=<urn:ontocode:rule-annotation:>)
			Ontology(
			DisjointClasses(:Adult :Child)
			ClassAssertion(:Person :ann) DataPropertyAssertion(:hasAge :ann "30"^^xsd:integer)
			ClassAssertion(:Person :bob) DataPropertyAssertion(:hasAge :bob "10"^^xsd:integer)
			ObjectPropertyAssertion(:hasParent :bob :cid) ObjectPropertyAssertion(:hasParent :cid :ann)
			DLSafeRule(Annotation(r:ruleId "adults") Body(ClassAtom(:Person Variable(:p))
			  DataPropertyAtom(:hasAge Variable(:p) Variable(:a)) BuiltInAtom(swrlb:greaterThanOrEqual Variable(:a) "18"^^xsd:integer))
			  Head(ClassAtom(:Adult Variable(:p))))
			DLSafeRule(Annotation(r:ruleId "grand") Body(ObjectPropertyAtom(:hasParent Variable(:x) Variable(:y))
			  ObjectPropertyAtom(:hasParent Variable(:y) Variable(:z))) Head(ObjectPropertyAtom(:hasGrandparent Variable(:x) Variable(:z))))
			DLSafeRule(Annotation(r:ruleId "off") Annotation(r:enabled "false") Body(ClassAtom(:Person Variable(:p)))
			  Head(ClassAtom(:Child Variable(:p))))
			)""";

	/** Answers {@code facts} (or is unavailable for null) and keeps the rules it was given. */
	private static final class FakeStage implements RuleStage {
		/**
		 * Records every rule the run passes to the stage, so a test can check which rules went
		 * there.
		 */
		final List<SWRLRule> given = new ArrayList<>();
		final Set<OWLAxiom> facts;

		FakeStage(final Set<OWLAxiom> facts) {
			this.facts = facts;
		}

		public String describe() {
			return "fake 1";
		}

		public Optional<Set<OWLAxiom>> derive(final OWLOntology ontology, final Collection<SWRLRule> rules,
				final long timeoutMillis) {
			given.addAll(rules);
			return Optional.ofNullable(facts);
		}
	}

	/**
	 * Wraps one functional-syntax axiom in the family prefix and an ontology, then returns its
	 * first logical axiom.
	 */
	private static OWLAxiom fact(final String functional) throws Exception {
		return load("Prefix(:=<http://example.org/fam#>) Ontology(" + functional + ")")
				.logicalAxioms().findFirst().orElseThrow();
	}

	private static OWLOntology load(final String text) throws Exception {
		return OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(new StringDocumentSource(text));
	}

	/**
	 * Allows 8 rounds and 60 seconds, and a null cancel check never fires, so only the
	 * derived-fact bound varies between tests.
	 */
	private static RuleExecutionResult run(final RuleStage stage, final OWLOntology ontology, final int maxDerived) {
		return new RuleExecution(stage, o -> new ReasonerFactory().createReasoner(o), "HermiT test")
				.run(ontology, "test", new RuleExecutionLimits(8, 60_000, maxDerived, null));
	}

	@Test
	void comparisonRulesGoToTheReasonerTheOthersToTheEngineAndTurnedOffRulesNowhere() throws Exception {
		OWLOntology ontology = load(FAM);
		OWLAxiom grandparent = fact("ObjectPropertyAssertion(:hasGrandparent :bob :ann)");
		FakeStage stage = new FakeStage(Set.of(grandparent));
		RuleExecutionResult result = run(stage, ontology, 100);

		assertThat(result.status()).isEqualTo(Status.COMPLETED);
		// Only the grandparent rule reaches the stage. The comparison rule is run by the reasoner,
		// and the turned-off rule goes to neither side.
		assertThat(stage.given).isNotEmpty().allMatch(rule -> rule.toString().contains("\"grand\""));
		assertThat(result.executedRuleIds()).containsExactly("adults", "grand");
		assertThat(result.translatedRules()).isEqualTo(1);
		// Both sides' facts are kept with their origin. Nothing makes the 10-year-old an Adult,
		// and no Child fact appears.
		assertThat(result.derived()).extracting(f -> f.axiom().toString() + " " + f.origin())
				.contains(grandparent + " " + Origin.RULE_ENGINE,
						fact("ClassAssertion(:Adult :ann)") + " " + Origin.OWL_REASONER)
				.noneMatch(s -> s.contains("Adult> <http://example.org/fam#bob>") || s.contains("Child"));
		assertThat(result.working().axioms(AxiomType.SWRL_RULE)).isEmpty();
		// The working copy holds no rules, while the loaded ontology still has all three.
		assertThat(ontology.axioms(AxiomType.SWRL_RULE)).hasSize(3);
	}

	@Test
	void anUnavailableEngineLeavesWhatTheReasonerAloneDerives() throws Exception {
		// A stage that answers empty skips the grandparent rule, and the reasoner's Adult fact is
		// still returned.
		RuleExecutionResult result = run(new FakeStage(null), load(FAM), 100);
		assertThat(result.status()).isEqualTo(Status.PARTIAL_ENGINE_UNAVAILABLE);
		assertThat(result.skippedRules()).extracting(RuleExecutionResult.SkippedRule::ruleId).containsExactly("grand");
		assertThat(result.derived()).extracting(RuleExecutionResult.DerivedFact::axiom)
				.containsExactly(fact("ClassAssertion(:Adult :ann)"));
	}

	@Test
	void theDerivedFactBoundStopsTheRun() throws Exception {
		// The stage offers two facts but the bound is one, so the run stops at the derived-fact
		// limit.
		RuleExecutionResult result = run(new FakeStage(Set.of(fact("ObjectPropertyAssertion(:hasGrandparent :bob :ann)"),
				fact("ObjectPropertyAssertion(:hasGrandparent :cid :ann)"))), load(FAM), 1);
		assertThat(result.status()).isEqualTo(Status.PARTIAL_LIMIT_REACHED);
		assertThat(result.stopping().limit()).isEqualTo(RuleExecutionResult.Limit.DERIVED_FACTS);
		assertThat(result.derived()).hasSize(1);
	}

	@Test
	void aConclusionThatClashesMakesTheRunInconsistent() throws Exception {
		// A Child fact for the adult meets the Adult fact the reasoner derives, which the
		// disjointness axiom rules out.
		RuleExecutionResult result = run(new FakeStage(Set.of(fact("ClassAssertion(:Child :ann)"))), load(FAM), 100);
		assertThat(result.status()).isEqualTo(Status.INCONSISTENT);
		assertThat(result.complete()).isFalse();
	}
}
