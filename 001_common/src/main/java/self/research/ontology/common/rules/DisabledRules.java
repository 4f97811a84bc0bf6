package self.research.ontology.common.rules;

import java.util.List;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

/**
 * The annotations a saved SWRL rule carries, and the rules that are turned off: a rule is off when its
 * {@link #ENABLED} annotation, or the SWRLTab's {@link #SWRLA_ENABLED}, is {@code false}.
 */
public final class DisabledRules {

	private static final String NS = "urn:ontocode:rule-annotation:";

	/** The rule's category. */
	public static final IRI CATEGORY = IRI.create(NS + "category");

	/** Whether the rule is turned on; only a {@code false} value is written. */
	public static final IRI ENABLED = IRI.create(NS + "enabled");

	/** The rule's stable identifier. */
	public static final IRI RULE_ID = IRI.create(NS + "ruleId");

	/** The enabled flag as written by Protégé's SWRLTab. */
	public static final IRI SWRLA_ENABLED = IRI.create("http://swrl.stanford.edu/ontologies/3.3/swrla.owl#isRuleEnabled");

	private DisabledRules() {
	}

	/** Whether the rule is turned off. */
	public static boolean isDisabled(final SWRLRule rule) {
		for (OWLAnnotation annotation : rule.annotationsAsList()) {
			IRI property = annotation.getProperty().getIRI();
			if ((ENABLED.equals(property) || SWRLA_ENABLED.equals(property))
					&& annotation.getValue() instanceof OWLLiteral literal && isFalse(literal)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isFalse(final OWLLiteral literal) {
		String text = literal.getLiteral().trim();
		return text.equalsIgnoreCase("false") || text.equals("0");
	}

	/**
	 * Removes the turned-off rules from {@code ontology} itself.
	 *
	 * @return how many rules were removed
	 */
	public static int strip(final OWLOntology ontology) {
		List<SWRLRule> disabled = ontology.axioms(AxiomType.SWRL_RULE).filter(DisabledRules::isDisabled).toList();
		if (!disabled.isEmpty()) {
			ontology.getOWLOntologyManager().removeAxioms(ontology, disabled);
		}
		return disabled.size();
	}
}
