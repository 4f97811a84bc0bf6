package self.research.ontology.common;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

/** The rule-engine step of a rule execution: runs SWRL rules over an ontology. */
public interface RuleStage {

	/** A short name and version of the engine behind this stage. */
	String describe();

	/**
	 * Runs {@code rules} over {@code ontology}.
	 *
	 * @param ontology      the working ontology, without rules
	 * @param rules         the rules to run
	 * @param timeoutMillis the most time to wait for the engine
	 * @return the axioms the engine derives, or empty when the engine is unavailable
	 */
	Optional<Set<OWLAxiom>> derive(OWLOntology ontology, Collection<SWRLRule> rules, long timeoutMillis);
}
