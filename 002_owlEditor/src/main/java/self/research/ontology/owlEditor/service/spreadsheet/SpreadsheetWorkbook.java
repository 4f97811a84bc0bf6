package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.List;

/**
 * Neutral, format-agnostic view of an uploaded spreadsheet.
 *
 * <p>All source formats (xlsx, legacy xls, csv) are collapsed into this after
 * parsing, so downstream code only ever deals with one representation:
 *
 * <ul>
 *   <li>one {@link Sheet} per workbook sheet (a CSV file yields exactly one),</li>
 *   <li>each sheet is a grid of <b>textual</b> cell values only — formulas are
 *       replaced by their cached result and dates by ISO-8601,</li>
 *   <li>rows are rectangular: shorter rows are padded to {@link Sheet#columnCount()},
 *       so {@code rows().get(r)} is always safe when {@code r < rowCount()},</li>
 *   <li>row {@code r} is the spreadsheet row number {@code r + 1} and column
 *       {@code c} is referred to as a letter via {@code c + 1} → {@code A}, {@code B}, …</li>
 * </ul>
 */
public record SpreadsheetWorkbook(String fileName, String format, List<Sheet> sheets) {

    /**
     * One sheet. {@code rows.get(r).get(c)} is the value in spreadsheet row
     * {@code r + 1}, column {@code c + 1}.
     */
    public record Sheet(String name, int rowCount, int columnCount, List<List<String>> rows) {

        /** Value of the cell at 1-based {@code row}/{@code column}, or {@code ""} when out of range. */
        public String cell(int row, int column) {
            // Out-of-range positions read as "", the same as a blank cell, so callers cannot tell
            // them apart.
            if (row < 1 || row > rows.size() || column < 1 || column > columnCount) {
                return "";
            }
            return rows.get(row - 1).get(column - 1);
        }
    }

    public Sheet sheet(String name) {
        // The match is exact and case-sensitive, returning the first match or null when no sheet
        // has that name.
        return sheets.stream().filter(s -> s.name().equals(name)).findFirst().orElse(null);
    }
}
