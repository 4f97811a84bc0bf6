package self.research.ontology.owlEditor.service;

import java.util.Locale;

/**
 * Sorts history rows into the entity buckets of the change feed's type filter, by the words of
 * their operation type.
 */
public final class HistoryClassification {

    private HistoryClassification() {
    }

    /**
     * {@code INDIVIDUAL}, {@code PROPERTY}, {@code ANNOTATION}, {@code CLASS}, or {@code OTHER}
     * for an operation type that names none of them (or is null).
     */
    public static String entityType(String operationType) {
        String op = operationType == null ? "" : operationType.toLowerCase(Locale.ROOT);
        if (op.contains("individual") || op.contains("assertion")) {
            return "INDIVIDUAL";
        }
        if (op.contains("property")) {
            return "PROPERTY";
        }
        if (op.contains("annotation") || op.contains("label") || op.contains("comment")) {
            return "ANNOTATION";
        }
        if (op.contains("class") || op.contains("gci") || op.contains("gca")) {
            return "CLASS";
        }
        return "OTHER";
    }
}
