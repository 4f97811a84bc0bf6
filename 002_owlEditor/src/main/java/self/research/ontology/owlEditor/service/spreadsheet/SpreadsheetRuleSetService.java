/*
 * Stores project rule sets through the repository. Lookups by id go through get, which drops a
 * match from another project, so update and delete treat a foreign id as missing. create and
 * update both run validate first, then reject a trimmed name that another rule set of the same
 * project already holds. The rules list is copied before it is saved.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.SpreadsheetRuleSetEntity;
import self.research.ontology.owlEditor.repository.SpreadsheetRuleSetRepository;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/** Persists named rule sets of a project: validation, listing and CRUD. */
@Service
public class SpreadsheetRuleSetService {

    /**
     * Limits enforced by validate: the name length is counted on the trimmed name, and breaking
     * either limit throws IllegalArgumentException.
     */
    static final int MAX_NAME_LENGTH = 120;
    static final int MAX_RULES = 500;

    private final SpreadsheetRuleSetRepository repository;

    public SpreadsheetRuleSetService(SpreadsheetRuleSetRepository repository) {
        this.repository = repository;
    }

    /** The name is already used by another rule set of the same project. */
    public static class DuplicateNameException extends RuntimeException {
        public DuplicateNameException(String name) {
            super("A rule set named '" + name + "' already exists in this project");
        }
    }

    public List<SpreadsheetRuleSetEntity> list(String projectId) {
        return repository.findByProjectIdOrderByUpdatedAtDesc(projectId);
    }

    public Optional<SpreadsheetRuleSetEntity> get(String projectId, String id) {
        // projectId must not be null, because equals is called on it; an entity with a null
        // projectId never matches.
        return repository.findById(id).filter(r -> projectId.equals(r.getProjectId()));
    }

    public SpreadsheetRuleSetEntity create(String projectId, String name, String description,
                                           List<RuleSpec> rules, String user) {
        return create(projectId, name, description, rules, user, null);
    }

    /**
     * True when the rule set was created by the given user. Prefers the stable
     * user id when both sides have one; otherwise falls back to a
     * case-insensitive username comparison.
     */
    public boolean isCreatedBy(SpreadsheetRuleSetEntity ruleSet, String userId, String username) {
        // User ids are compared only when both sides have one: stored "u1" against given "u2"
        // gives false even if the usernames match. Otherwise the usernames decide, and a null on
        // either side gives false.
        if (ruleSet.getCreatedByUserId() != null && userId != null) {
            return ruleSet.getCreatedByUserId().equals(userId);
        }
        return ruleSet.getCreatedBy() != null && username != null
                && ruleSet.getCreatedBy().equalsIgnoreCase(username);
    }

    public SpreadsheetRuleSetEntity create(String projectId, String name, String description,
                                           List<RuleSpec> rules, String user, String userId) {
        String clean = validate(name, rules);
        // The check uses the trimmed name, so "  Checks " clashes with a stored "Checks".
        if (repository.findByProjectIdAndName(projectId, clean).isPresent()) {
            throw new DuplicateNameException(clean);
        }
        SpreadsheetRuleSetEntity e = new SpreadsheetRuleSetEntity();
        e.setProjectId(projectId);
        e.setName(clean);
        e.setDescription(description);
        e.setRules(List.copyOf(rules));
        // createdBy is the username; createdByUserId is the user id (may be null).
        e.setCreatedBy(user);
        e.setCreatedByUserId(userId);
        // On creation the updater is the creator, so listings sorted by updater show who made it.
        e.setUpdatedBy(user);
        return repository.save(e);
    }

    public Optional<SpreadsheetRuleSetEntity> update(String projectId, String id, String name,
                                                     String description, List<RuleSpec> rules, String user) {
        String clean = validate(name, rules);
        Optional<SpreadsheetRuleSetEntity> existing = get(projectId, id);
        if (existing.isEmpty()) {
            return Optional.empty();
        }
        // Skips the rule set being edited, so saving it under its own unchanged name is not
        // treated as a clash.
        repository.findByProjectIdAndName(projectId, clean)
                .filter(other -> !other.getId().equals(id))
                .ifPresent(other -> {
                    throw new DuplicateNameException(clean);
                });
        SpreadsheetRuleSetEntity e = existing.get();
        e.setName(clean);
        e.setDescription(description);
        e.setRules(List.copyOf(rules));
        e.setUpdatedBy(user);
        // updatedAt is set here because list orders by it, which moves an edited set to the top.
        e.setUpdatedAt(new Date());
        return Optional.of(repository.save(e));
    }

    public boolean delete(String projectId, String id) {
        Optional<SpreadsheetRuleSetEntity> existing = get(projectId, id);
        // Returns false both when the id is unknown and when it belongs to another project.
        existing.ifPresent(repository::delete);
        return existing.isPresent();
    }

    /**
     * Checks the name before the rules and returns the trimmed name that callers store. For
     * example, "  Checks  " becomes "Checks", a blank name is rejected, and an empty or null rules
     * list is rejected.
     */
    private static String validate(String name, List<RuleSpec> rules) {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("Give the rule set a name");
        }
        if (clean.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("The name is too long (at most " + MAX_NAME_LENGTH + " characters)");
        }
        if (rules == null || rules.isEmpty()) {
            throw new IllegalArgumentException("A rule set needs at least one rule");
        }
        if (rules.size() > MAX_RULES) {
            throw new IllegalArgumentException("A rule set can hold at most " + MAX_RULES + " rules");
        }
        return clean;
    }
}
