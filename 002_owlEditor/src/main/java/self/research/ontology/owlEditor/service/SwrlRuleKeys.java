/*
 * Maps SWRL rules to string keys and back. A key is a fixed URN prefix followed by a rule id, and
 * the id is read from the rule's annotations. keysIn collects the keys of every rule that has an
 * id. rulesFor reverses a key by stripping the prefix and matching the rule ids. Both return
 * insertion-ordered sets, so results follow the ontology's axiom stream order.
 */
package self.research.ontology.owlEditor.service;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

import self.research.ontology.common.rules.DisabledRules;

public final class SwrlRuleKeys {

    public static final String PREFIX = "urn:ontocode:rule:";

    private SwrlRuleKeys() {}

    public static boolean isKey(String iri) {
        return iri != null && iri.startsWith(PREFIX);
    }

    public static String keyOf(String ruleId) {
        return PREFIX + ruleId;
    }

    /**
     * This strips the first PREFIX.length() characters without checking them, so pass only strings
     * that isKey accepts. A shorter string throws StringIndexOutOfBoundsException.
     */
    public static String idOf(String key) {
        return key.substring(PREFIX.length());
    }

    public static Optional<String> ruleId(SWRLRule rule) {
        for (OWLAnnotation annotation : rule.annotationsAsList()) {
            // The first annotation with a non-blank literal wins. Blank values are skipped and
            // later annotations are still checked. The id is trimmed, so " r1 " becomes "r1".
            if (DisabledRules.RULE_ID.equals(annotation.getProperty().getIRI())
                    && annotation.getValue() instanceof OWLLiteral literal
                    && !literal.getLiteral().isBlank()) {
                return Optional.of(literal.getLiteral().trim());
            }
        }
        return Optional.empty();
    }

    public static Optional<String> name(SWRLRule rule) {
        for (OWLAnnotation annotation : rule.annotationsAsList()) {
            // Returns the first label literal as it stands, untrimmed and possibly empty.
            if (annotation.getProperty().isLabel()
                    && annotation.getValue() instanceof OWLLiteral literal) {
                return Optional.of(literal.getLiteral());
            }
        }
        return Optional.empty();
    }

    public static Set<String> keysIn(OWLOntology ontology) {
        Set<String> keys = new LinkedHashSet<>();
        ontology.axioms(AxiomType.SWRL_RULE)
                .forEach(rule -> ruleId(rule).ifPresent(id -> keys.add(keyOf(id))));
        return keys;
    }

    /**
     * Ids are compared after trimming, and every rule that carries the id is returned, so
     * duplicates give a set of several rules.
     */
    public static Set<SWRLRule> rulesFor(OWLOntology ontology, String key) {
        String id = idOf(key);
        Set<SWRLRule> found = new LinkedHashSet<>();
        ontology.axioms(AxiomType.SWRL_RULE)
                .forEach(rule -> {
                    if (ruleId(rule).filter(id::equals).isPresent()) {
                        found.add(rule);
                    }
                });
        return found;
    }
}
