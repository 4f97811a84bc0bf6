package self.research.ontology.owlEditor.service;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Where a change came from — manual click, AI tool-call, CLI/MCP tool, or rollback — and the
 * optional exact-undo / rule / batch carriers that ride with it.
 */
public record ChangeOrigin(
        String changeSetId,
        String source,
        HistoryChange.AiInfo ai,
        String revertsChangeSetId,
        String rollbackAuditId,
        ExactCarrier exact,
        String toolSource,
        String toolLabel,
        RuleNote ruleNote,
        Map<String, String> batch) {

    /**
     * A note about the saved rule a change came from: its name, what happened to it, and an
     * optional explicit text.
     */
    public record RuleNote(String name, String action, String text) {

        /**
         * Action words appended verbatim after the rule name by description(), e.g. Rule "Age
         * check" turned off.
         */
        public static final String ADDED = "added";
        public static final String CHANGED = "changed";
        public static final String TURNED_OFF = "turned off";
        public static final String TURNED_ON = "turned on";
        public static final String DELETED = "deleted";
        public static final String MIGRATED = "migrated";
        public static final String RENAMED = "renamed";
        public static final String IMPORTED = "imported";

        public RuleNote(String name, String action) {
            this(name, action, null);
        }

        /**
         * The provenance line for the change's description: the explicit text, else one built
         * from the rule name and action.
         */
        public String description() {
            if (text != null) {
                return text;
            }
            // Only MIGRATED uses its own wording, e.g. Migrated saved rule "Age check". Every
            // other action, including a custom one, reads Rule "<name>" <action>.
            return MIGRATED.equals(action)
                    ? "Migrated saved rule \"" + name + "\""
                    : "Rule \"" + name + "\" " + action;
        }
    }

    public ChangeOrigin(
            String changeSetId,
            String source,
            HistoryChange.AiInfo ai,
            String revertsChangeSetId,
            String rollbackAuditId,
            ExactCarrier exact,
            String toolSource,
            String toolLabel,
            RuleNote ruleNote) {
        // The nine-argument form leaves batch null.
        this(changeSetId, source, ai, revertsChangeSetId, rollbackAuditId, exact, toolSource, toolLabel, ruleNote, null);
    }

    /** Constructor without a rule note. */
    public ChangeOrigin(
            String changeSetId,
            String source,
            HistoryChange.AiInfo ai,
            String revertsChangeSetId,
            String rollbackAuditId,
            ExactCarrier exact,
            String toolSource,
            String toolLabel) {
        this(changeSetId, source, ai, revertsChangeSetId, rollbackAuditId, exact, toolSource, toolLabel, null);
    }

    /** Constructor without tool provenance. */
    public ChangeOrigin(
            String changeSetId,
            String source,
            HistoryChange.AiInfo ai,
            String revertsChangeSetId,
            String rollbackAuditId,
            ExactCarrier exact) {
        this(changeSetId, source, ai, revertsChangeSetId, rollbackAuditId, exact, null, null);
    }

    /** Constructor without an exact-undo carrier. */
    public ChangeOrigin(
            String changeSetId,
            String source,
            HistoryChange.AiInfo ai,
            String revertsChangeSetId,
            String rollbackAuditId) {
        this(changeSetId, source, ai, revertsChangeSetId, rollbackAuditId, null, null, null);
    }

    /** A copy carrying the given exact-undo carrier. */
    public ChangeOrigin withExact(ExactCarrier carrier) {
        // Every other field is kept, including changeSetId, so the copy stays in the same change
        // set.
        return new ChangeOrigin(
                changeSetId, source, ai, revertsChangeSetId, rollbackAuditId,
                carrier, toolSource, toolLabel, ruleNote, batch);
    }

    /** A copy carrying the given rule note. */
    public ChangeOrigin withRule(RuleNote note) {
        return new ChangeOrigin(
                changeSetId, source, ai, revertsChangeSetId, rollbackAuditId,
                exact, toolSource, toolLabel, note, batch);
    }

    /** A copy carrying the given batch entries. */
    public ChangeOrigin withBatch(Map<String, String> batch) {
        return new ChangeOrigin(
                changeSetId, source, ai, revertsChangeSetId, rollbackAuditId,
                exact, toolSource, toolLabel, ruleNote, batch);
    }

    public static final String MANUAL = "MANUAL";
    public static final String AI = "AI";
    public static final String ROLLBACK = "ROLLBACK";
    /** CLI/MCP tool-call provenance. */
    public static final String TOOL = "TOOL";

    /** Tool name: lowercase letters, digits and hyphens, 1 to 40 characters. */
    private static final Pattern TOOL_SOURCE = Pattern.compile("^[a-z0-9-]{1,40}$");

    private static final int MAX_SUMMARY_CHARS = 200;
    // ceiling for the tool label; longer labels are cut to it
    private static final int MAX_LABEL_CHARS = 300;

    /** A human's own edit: new lineage, no model attached. */
    public static ChangeOrigin manual() {
        // A fresh random id on each call, so two manual origins never share a change set.
        return new ChangeOrigin(UUID.randomUUID().toString(), MANUAL, null, null, null);
    }

    /**
     * A CLI/MCP tool-called edit: new lineage, tool source and label on every row of the call.
     * An invalid tool source degrades to a plain manual origin.
     */
    public static ChangeOrigin fromTool(String toolSource, String toolLabel) {
        // A source that fails the pattern falls back to a manual origin, and the label is dropped
        // with it. Such sources include one with uppercase letters, spaces or more than 40
        // characters.
        if (toolSource == null || !TOOL_SOURCE.matcher(toolSource).matches()) {
            return manual();
        }
        return new ChangeOrigin(
                UUID.randomUUID().toString(), TOOL, null, null, null,
                null, toolSource, sanitizeLabel(toolLabel));
    }

    /**
     * The label is caller-supplied free text, so it is stripped of control characters and
     * surrounding whitespace; a blank label becomes null and one above the length ceiling is
     * cut to it.
     */
    static String sanitizeLabel(String label) {
        if (label == null) {
            return null;
        }
        // Control characters such as tab and newline are removed before stripping, so "\tbuild\n"
        // becomes "build".
        String cleaned = label.replaceAll("\\p{Cc}", "").strip();
        if (cleaned.isEmpty()) {
            return null;
        }
        // Labels are cut at 300 characters with no ellipsis, unlike AI summaries.
        return cleaned.length() <= MAX_LABEL_CHARS ? cleaned : cleaned.substring(0, MAX_LABEL_CHARS);
    }

    /**
     * An AI tool-call edit: the group id is the change-set id and is also carried in the AI info,
     * together with a one-line, length-limited summary.
     */
    public static ChangeOrigin ai(String groupId, String provider, String model, String sessionId, String summary) {
        // The caller's group id is used both as the change-set id and as the AI group. Rows
        // sharing a groupId therefore share one change set, unlike manual and tool origins.
        return new ChangeOrigin(
                groupId,
                AI,
                new HistoryChange.AiInfo(provider, model, sessionId, groupId, trim(summary)),
                null,
                null);
    }

    /** A rollback: one audit id, the group it reverts. */
    public static ChangeOrigin rollback(String revertsChangeSetId, String rollbackAuditId) {
        // The rollback gets its own new change-set id. The group it undoes is carried separately
        // in revertsChangeSetId.
        return new ChangeOrigin(
                UUID.randomUUID().toString(), ROLLBACK, null, revertsChangeSetId, rollbackAuditId);
    }

    private static String trim(String summary) {
        if (summary == null || summary.isBlank()) {
            return null;
        }
        // Runs of whitespace, newlines included, collapse to single spaces so the summary is one
        // line.
        String oneLine = summary.strip().replaceAll("\\s+", " ");
        // The result is at most 200 characters. A 250-character summary becomes its first 199
        // characters plus the ellipsis.
        return oneLine.length() <= MAX_SUMMARY_CHARS ? oneLine : oneLine.substring(0, MAX_SUMMARY_CHARS - 1) + "…";
    }
}
