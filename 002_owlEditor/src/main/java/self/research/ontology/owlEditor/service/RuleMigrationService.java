package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Carries the project's saved-rule inventory into its public ontology,
 * <strong>once</strong>, so no saved rule is silently lost.
 *
 * <p>Migration is lazy: a project is migrated on its first
 * {@link #ensureMigrated} call, settled projects cost one map lookup, and
 * {@link #migrate} lets an operator force a pass.
 *
 * <p>A saved rule whose name the ontology already carries is reported as a
 * duplicate rather than overwritten.
 */
@Service
public class RuleMigrationService {

    private static final Logger log = LoggerFactory.getLogger(RuleMigrationService.class);

    /** Origin tool stamped on migrated rules so provenance shows what produced them. */
    public static final String ORIGIN_SOURCE = "swrl-migration";

    public static final String ORIGIN_LABEL = "Migrated saved rule";

    private final SwrlRuleClient client;
    private final RuleService ruleService;
    private final ProjectWriteLockRegistry lockRegistry;
    private final DraftTargets draftTargets;

    /**
     * Optional port through which migrated rules are also carried into users'
     * drafts and their baselines.
     */
    public interface DraftTargets {

        /** Users currently ready-to-save, whose drafts need the migrated rules. */
        List<String> readyDraftUsers(String projectId);

        void addToDraft(String projectId, String userId, Set<SWRLRule> axioms) throws Exception;

        void addToBaseline(String projectId, String userId, Set<SWRLRule> axioms) throws Exception;
    }

    /** A saved rule that could not be written, with the reason. */
    public record Unmigrated(String id, String ruleName, String ruleText, String error) {}

    /** What a run did, so an operator can see it rather than a bare count. */
    public record Report(int migrated, List<String> duplicates, List<Unmigrated> unmigrated) {}

    /** Projects settled this process: id -> its unmigrated rules (empty when clean). */
    private final ConcurrentHashMap<String, List<Unmigrated>> settled = new ConcurrentHashMap<>();

    @Autowired
    public RuleMigrationService(SwrlRuleClient client, RuleService ruleService,
                                ProjectWriteLockRegistry lockRegistry,
                                @Autowired(required = false) DraftTargets draftTargets) {
        this.client = client;
        this.ruleService = ruleService;
        this.lockRegistry = lockRegistry;
        this.draftTargets = draftTargets;
    }

    /**
     * Idempotent and cheap after the first settle. Never throws: a pass that
     * could not run is logged and reported as an empty list.
     *
     * @return saved rules that could not be written
     */
    public List<Unmigrated> ensureMigrated(String projectId) {
        // Lock-free fast path: `settled` is a concurrent map, so a project that has already
        // settled never waits on the project lock. `run` checks again under the lock in case
        // another thread settled it in the meantime.
        List<Unmigrated> known = settled.get(projectId);
        if (known != null) {
            return known;
        }
        // Any failure is swallowed here, whether from the lock, the listing or a write. The
        // project stays unsettled, so the next call tries the pass again.
        try {
            return run(projectId, false).unmigrated();
        } catch (Exception e) {
            log.warn("[RULES] Saved-rule migration for project {} could not run: {}", projectId, e.getMessage());
            return List.of();
        }
    }

    /** Operator forcing a pass; re-checks even for projects that settled before. */
    public Report migrate(String projectId) throws Exception {
        return run(projectId, true);
    }

    private Report run(String projectId, boolean force) throws Exception {
        // The whole pass runs under the project's exclusive lock, so two concurrent passes cannot
        // both write the same saved rule.
        return lockRegistry.runExclusive(projectId, () -> {
            if (!force) {
                List<Unmigrated> known = settled.get(projectId);
                if (known != null) {
                    return new Report(0, List.of(), known);
                }
            }
            Report report = migrateLocked(projectId);
            // Only a pass that completed settles; one that threw is retried next time.
            settled.put(projectId, report.unmigrated());
            return report;
        });
    }

    private Report migrateLocked(String projectId) throws Exception {
        List<Map<String, Object>> rows = client.listLegacy(projectId);
        int migrated = 0;
        List<String> duplicates = new ArrayList<>();
        List<Unmigrated> unmigrated = new ArrayList<>();
        // With nothing listed, the pass skips loading the ontology. It still settles, with no
        // unmigrated rules.
        if (rows.isEmpty()) {
            return new Report(0, duplicates, unmigrated);
        }
        // One load of the public ontology serves the whole pass; names written
        // during this pass are tracked separately.
        OWLOntology publicOntology = ruleService.load(projectId, false, null);
        // Names are compared trimmed and lower-cased within a pass, so "Rule A" and " rule a" in
        // one listing count as the same name and the second becomes a duplicate.
        Set<String> namesThisRun = new HashSet<>();
        for (Map<String, Object> row : rows) {
            String id = text(row.get("id"));
            String name = text(row.get("ruleName"));
            String ruleText = text(row.get("ruleText"));
            // A row without a name or text is reported but never marked migrated, so every forced
            // pass reports it again.
            if (name == null || name.isBlank() || ruleText == null || ruleText.isBlank()) {
                unmigrated.add(new Unmigrated(id, name, ruleText, "The saved rule has no name or no rule text."));
                continue;
            }
            String key = name.trim().toLowerCase(Locale.ROOT);
            if (namesThisRun.contains(key) || RuleService.hasRuleNamed(publicOntology, name)) {
                duplicates.add(name);
                // Duplicates are marked migrated so later passes stop reporting them. The
                // ontology's existing rule is kept as it is.
                client.markMigrated(projectId, id);
                continue;
            }
            final RuleService.Built built;
            try {
                // A missing `enabled` means enabled. Otherwise only the text "true", in any case,
                // enables the rule.
                Object enabled = row.get("enabled");
                built = ruleService.buildNew(projectId, new RuleService.RuleInput(
                    name, ruleText, text(row.get("comment")), text(row.get("category")),
                    enabled == null ? Boolean.TRUE : Boolean.valueOf(String.valueOf(enabled))));
            } catch (RuleService.InvalidRuleException e) {
                // Left unmarked in the platform and reported by name.
                unmigrated.add(new Unmigrated(id, name, ruleText, e.getMessage()));
                continue;
            }
            // The rule is applied before the row is marked. If `apply` throws, the row stays
            // unmarked and the pass aborts without settling, so the rule is tried again on the
            // next call.
            Set<SWRLRule> axioms = Set.of(built.axiom());
            ruleService.apply(projectId, axioms, false, null, "Saved rules migration",
                ChangeOrigin.fromTool(ORIGIN_SOURCE, ORIGIN_LABEL).withRule(new ChangeOrigin.RuleNote(name, "migrated")));
            namesThisRun.add(key);
            carryIntoDrafts(projectId, name, built.axiom());
            client.markMigrated(projectId, id);
            migrated++;
        }
        return new Report(migrated, duplicates, unmigrated);
    }

    /**
     * Into each ready-to-save draft, skipping drafts that already hold the
     * rule or a rule with the migrated name: a user who wrote a rule with that
     * name keeps theirs. The baseline is synced so the saved rule is never
     * shown to the user as an edit they made.
     */
    private void carryIntoDrafts(String projectId, String name, SWRLRule axiom) {
        // Without a `DraftTargets` bean, only the public ontology receives migrated rules.
        if (draftTargets == null) {
            return;
        }
        Set<SWRLRule> axioms = Set.of(axiom);
        // A failure for one user is logged and skipped. The other users, and the marking of the
        // saved rule, still go ahead.
        for (String user : draftTargets.readyDraftUsers(projectId)) {
            try {
                OWLOntology draft = ruleService.load(projectId, true, user);
                if (!RuleService.hasRuleAxiom(draft, axiom) && !RuleService.hasRuleNamed(draft, name)) {
                    draftTargets.addToDraft(projectId, user, axioms);
                }
                draftTargets.addToBaseline(projectId, user, axioms);
            } catch (Exception e) {
                log.warn("[RULES] Could not carry migrated rule '{}' into the draft of {} in project {}: {}",
                    name, user, projectId, e.getMessage());
            }
        }
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
