package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.List;
import java.util.Map;

/**
 * The uploaded file as rule-import sees it: the extracted rows, a content hash and the prefix
 * declarations.
 */
public record RuleImportFile(
        String fileName,
        String hash,
        List<Row> rows,
        Map<String, String> prefixes
) {

    /** One row of the rule sheet. */
    public record Row(
            String sheet,
            int row,
            String name,
            String text,
            String comment,
            String category,
            Boolean enabled,
            String problemKind,
            String problem
    ) {
    }

    /** Cell problem kinds. */
    public static final String KIND_INVALID = "invalid";
    public static final String KIND_FORMULA = "formula_cell";
    public static final String KIND_BAD_ENABLED = "bad_enabled";

    /** Rejection of an import, carrying a status code. */
    public static class RejectedException extends RuntimeException {
        /**
         * The status is fixed at construction and read back unchanged through status(). As a
         * RuntimeException this needs no throws clause, so it can pass up through any caller to
         * whoever reports the status.
         */
        private final int status;

        public RejectedException(int status, String message) {
            super(message);
            this.status = status;
        }

        public int status() {
            return status;
        }
    }
}
