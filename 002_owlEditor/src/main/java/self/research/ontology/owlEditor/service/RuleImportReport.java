package self.research.ontology.owlEditor.service;

import java.util.List;

/**
 * The outcome of a rule import - what was written, what was not, and why.
 */
public record RuleImportReport(
        int read,
        List<RuleImportReport.Imported> imported,
        List<RuleImportReport.Skipped> skipped,
        int duplicates,
        int invalid,
        boolean dryRun,
        String previewStamp,
        /** True when this report is a replay of an already committed import. */
        boolean replayed,
        String changeSetId,
        /** True when the graph moved between the preview and its confirmation. */
        boolean stale,
        String message) {

    public static final String DUPLICATE = "duplicate";
    public static final String INVALID = "invalid";
    public static final String UNKNOWN_ENTITY = "unknown_entity";
    public static final String AMBIGUOUS_ENTITY = "ambiguous_entity";
    public static final String PREFIX_CONFLICT = "prefix_conflict";

    public record Imported(String id, String ruleName, int row) {
    }

    /** {@code kind} is one of the constants above. */
    public record Skipped(String sheet, int row, String ruleName, String reason, String kind,
                          List<String> suggestions) {
    }

    /**
     * Counts duplicates by each skip's kind; every other skip counts as invalid.
     */
    static RuleImportReport of(int read, List<Imported> imported, List<Skipped> skipped,
                               boolean dryRun, String previewStamp, String changeSetId) {
        // For example, skips of kinds duplicate, invalid and unknown_entity give duplicates 1 and
        // invalid 2.
        int duplicates = (int) skipped.stream().filter(skip -> DUPLICATE.equals(skip.kind())).count();
        // The lists are stored as immutable copies. A fresh report is never a replay and never
        // stale, and it carries no message.
        return new RuleImportReport(read, List.copyOf(imported), List.copyOf(skipped),
                duplicates, skipped.size() - duplicates, dryRun, previewStamp, false, changeSetId,
                false, null);
    }

    /** The same report, marked as a replay. */
    public RuleImportReport asReplay() {
        // Marking a report as a replay clears stale and message, so these two methods never yield
        // a report that is both.
        return new RuleImportReport(read, imported, skipped, duplicates, invalid, dryRun, previewStamp,
                true, changeSetId, false, null);
    }

    /** The same report, marked stale with the given reason as its message. */
    public RuleImportReport asStale(String reason) {
        // Marking a report as stale clears replayed.
        return new RuleImportReport(read, imported, skipped, duplicates, invalid, dryRun, previewStamp,
                false, changeSetId, true, reason);
    }
}
