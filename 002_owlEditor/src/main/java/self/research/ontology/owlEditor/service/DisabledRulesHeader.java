package self.research.ontology.owlEditor.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * The header a file-format download carries with the number of the project's saved rules
 * that are turned off.
 */
public final class DisabledRulesHeader {

    public static final String NAME = "X-Ontocode-Disabled-Rules";

    private static final Logger log = LoggerFactory.getLogger(DisabledRulesHeader.class);

    private DisabledRulesHeader() {}

    /**
     * Stamps the disabled-rule count onto {@code headers}. Best-effort: a failed count is logged
     * and the headers are returned without it.
     */
    public static HttpHeaders into(
            HttpHeaders headers, RuleService ruleService, String projectId, boolean draft, String userId) {
        // With no rule service the headers are returned unchanged and the header is absent.
        if (ruleService == null) {
            return headers;
        }
        try {
            // The user id is passed only for drafts; a shared count ignores the user. set replaces
            // any earlier value of the header.
            headers.set(NAME, String.valueOf(ruleService.disabledRules(projectId, draft, draft ? userId : null).size()));
        } catch (RuntimeException e) {
            log.warn("[EXPORT] Could not count the disabled rules of project {}: {}", projectId, e.getMessage());
        }
        return headers;
    }
}
