package self.research.ontology.owlEditor.dto;

/**
 * Body payload for adding a SWRL rule.
 *
 * @param ruleName name for the rule
 * @param ruleText SWRL rule text
 */
public record AddSwrlRuleRequest(String ruleName, String ruleText) {}
