package self.research.ontology.owlEditor.service.spreadsheet.rule;

import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetWorkbook;

/**
 * The range a rule applies to: a rectangle of cells, never a list of coordinates.
 *
 * <p>Columns are 1-indexed letters, rows 1-indexed numbers, matching the {@code @B4} notation
 * used inside rules. The end is inclusive.
 *
 * <p>A value of {@code "+"} means the last column or row the sheet actually has. It is resolved
 * per sheet.
 *
 * @param sheetName   the sheet to read
 * @param startColumn letter of the first column, or {@code "+"}
 * @param endColumn   letter of the last column, or {@code "+"}
 * @param startRow    number of the first row, or {@code "+"}
 * @param endRow      number of the last row, or {@code "+"}
 * @param rule        the Manchester syntax rule text
 * @param comment     plain text describing the rule
 * @param active      null reads as true, false suppresses the rule
 */
public record RuleSpec(String sheetName, String startColumn, String endColumn, String startRow,
                       String endRow, String rule, String comment, Boolean active) {

    /**
     * A null active field counts as active.
     */
    public boolean isActive() {
        return active == null || active;
    }

    /** A resolved inclusive rectangle, 1-indexed, its end clamped to the sheet. */
    public record Range(int startColumn, int endColumn, int startRow, int endRow) {

        public boolean isEmpty() {
            // True when the start lies past the clamped end, e.g. a start row beyond the sheet's
            // last row.
            return endRow < startRow || endColumn < startColumn;
        }
    }

    /**
     * Resolves the spec against {@code sheet}, turning {@code "+"} into the sheet's actual last
     * column or row. Throws {@link IllegalArgumentException} for a blank or malformed coordinate,
     * or a literal end before its start, so a misconfigured rule fails before it attributes anything.
     */
    public Range resolve(SpreadsheetWorkbook.Sheet sheet) {
        // Each coordinate is resolved on its own; "+" becomes the sheet's column or row count.
        int firstCol = column(startColumn, "Start column", sheet);
        int endCol = column(endColumn, "End column", sheet);
        int firstRow = row(startRow, "Start row", sheet);
        int endRow = row(this.endRow, "End row", sheet);
        // The ordering check applies only to literal ends, not to "+".
        if (!"+".equals(trim(endColumn)) && endCol < firstCol) {
            throw new IllegalArgumentException("End column " + endColumn
                    + " is before start column " + startColumn);
        }
        if (!"+".equals(trim(this.endRow)) && endRow < firstRow) {
            throw new IllegalArgumentException("End row " + this.endRow
                    + " is before start row " + startRow);
        }
        // Clamp the end to the sheet's extent; a start past the extent yields an empty range.
        return new Range(firstCol, Math.min(endCol, sheet.columnCount()),
                firstRow, Math.min(endRow, sheet.rowCount()));
    }

    private static int column(String value, String field, SpreadsheetWorkbook.Sheet sheet) {
        String v = trim(value);
        if (v.isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        if ("+".equals(v)) {
            return sheet.columnCount();
        }
        // A result below 1 is treated as malformed.
        int index = SpreadsheetParserService.columnIndex(v);
        if (index < 1) {
            throw new IllegalArgumentException(field
                    + " must be a column letter such as A or AB, or + for the last column");
        }
        return index;
    }

    private static int row(String value, String field, SpreadsheetWorkbook.Sheet sheet) {
        String v = trim(value);
        if (v.isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        if ("+".equals(v)) {
            return sheet.rowCount();
        }
        try {
            // parseInt accepts a sign, so "+5" reads as 5 and "-3" fails the check below. A value
            // too large for int throws and gets the same message.
            int n = Integer.parseInt(v);
            if (n < 1) {
                // Thrown into the catch below, so zero and negatives share the malformed-row
                // message.
                throw new NumberFormatException();
            }
            return n;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(field
                    + " must be a row number (1 or more), or + for the last row");
        }
    }

    private static String trim(String s) {
        // null is read as blank, so a missing coordinate reports "is required".
        return s == null ? "" : s.trim();
    }
}
