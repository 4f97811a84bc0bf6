package self.research.ontology.owlEditor.service.spreadsheet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.stereotype.Service;

/**
 * Reads an uploaded spreadsheet into a neutral {@link SpreadsheetWorkbook}.
 *
 * <p>Everything else in the module works on that plain model, so the format
 * differences (xlsx / legacy xls / csv) are contained here.
 *
 * <p>Normalisation rules:
 * <ul>
 *   <li>every cell is returned as text — numerics use a plain decimal
 *       representation, dates/times use ISO-8601;</li>
 *   <li>rows are rectangular (each row is cut or padded to the rightmost
 *       non-empty column of the sheet);</li>
 *   <li>trailing blank rows are removed but blank rows in the middle are kept,
 *       so row numbers still match what the user sees in Excel;</li>
 *   <li>file size, row and column counts are capped against pathological input.</li>
 * </ul>
 */
@Service
public class SpreadsheetParserService {

    /** Hard cap on an uploaded file. */
    public static final int MAX_FILE_BYTES = 2 * 1024 * 1024;

    /** Hard cap on rows read from a single sheet. */
    public static final int MAX_ROWS_PER_SHEET = 100_000;

    /** Widest sheet we materialise; bounds memory against a pathological file. */
    public static final int MAX_COLUMNS = 1_000;

    /** Largest unpacked zip entry accepted when opening an xlsx file. */
    static final long MAX_UNPACKED_PART_BYTES = 50L * 1024 * 1024;

    static {
        // The setter is static, so this entry-size limit applies to every xlsx file POI opens in
        // this JVM, not only uploads parsed here.
        ZipSecureFile.setMaxEntrySize(MAX_UNPACKED_PART_BYTES);
    }

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * The size check runs before the extension is examined, so an oversized file with an
     * unsupported extension is reported as too large.
     */
    public SpreadsheetWorkbook parse(InputStream file, String fileName) {
        String format = formatOf(fileName);
        try {
            InputStream in = withinSizeLimit(file, fileName);
            return switch (format) {
                case "xlsx", "xls" -> parseExcel(in, fileName, format);
                case "csv" -> parseCsv(in, fileName);
                default -> throw new SpreadsheetParseException(
                        "Unsupported file type '" + fileName + "'. Upload an .xlsx, .xls or .csv file.");
            };
        } catch (IOException e) {
            // Read failures become the same unchecked exception as every other rejection, so
            // callers handle one type.
            throw new SpreadsheetParseException("Could not read '" + fileName + "': " + e.getMessage(), e);
        }
    }

    /** Rejects oversized uploads before any parsing happens. Bounds reading to limit+1 so the reject path can't be forced to buffer a large body first. */
    private static InputStream withinSizeLimit(InputStream in, String fileName) throws IOException {
        // Reading one byte past the cap is enough to tell "too large" from "exactly at the limit":
        // 2,097,152 bytes pass, 2,097,153 are rejected.
        byte[] data = in.readNBytes(MAX_FILE_BYTES + 1);
        if (data.length > MAX_FILE_BYTES) {
            throw new SpreadsheetParseException("'" + fileName + "' is larger than 2 MB. "
                    + "Split it into smaller files and import each one.");
        }
        return new ByteArrayInputStream(data);
    }

    /**
     * Only the text after the last dot counts, lowercased: "data.backup.CSV" gives "csv". A null
     * name or a name without a dot gives "", which parse rejects as unsupported.
     */
    static String formatOf(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- excel

    private SpreadsheetWorkbook parseExcel(InputStream in, String fileName, String format) throws IOException {
        try (Workbook workbook = openWorkbook(in, fileName)) {
            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            List<SpreadsheetWorkbook.Sheet> sheets = new ArrayList<>();
            for (Sheet sheet : workbook) {
                // getLastRowNum is the 0-based index of the last row, so +1 is the row count. The
                // whole sheet is rejected before any row is read.
                if (sheet.getLastRowNum() + 1 > MAX_ROWS_PER_SHEET) {
                    throw tooManyRows(sheet.getSheetName());
                }
                List<List<String>> rows = new ArrayList<>();
                // Rows are walked by index rather than by iterator, so missing rows become empty
                // lists and later rows keep their spreadsheet position.
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    List<String> values = new ArrayList<>();
                    // getLastCellNum is one past the last cell index and is negative for a row
                    // without cells, so such rows stay empty.
                    if (row != null && row.getLastCellNum() > 0) {
                        // Columns past MAX_COLUMNS are dropped silently; only the row limit is an
                        // error.
                        for (int c = 0; c < Math.min(row.getLastCellNum(), MAX_COLUMNS); c++) {
                            values.add(cellText(row.getCell(c), formatter));
                        }
                    }
                    rows.add(values);
                }
                sheets.add(toSheet(sheet.getSheetName(), rows));
            }
            return new SpreadsheetWorkbook(fileName, format, sheets);
        }
    }

    private Workbook openWorkbook(InputStream in, String fileName) throws IOException {
        try {
            // Magic-byte detection decides xssf vs hssf, not the extension.
            return WorkbookFactory.create(in);
        } catch (IOException | RuntimeException e) {
            throw new SpreadsheetParseException(
                    "'" + fileName + "' is not a valid Excel workbook.", e);
        }
    }

    private String cellText(Cell cell, DataFormatter formatter) {
        if (cell == null) return "";
        CellType type = cell.getCellType();
        // Formulas are not evaluated; the result cached in the file is used.
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        return switch (type) {
            // Trimmed like CSV fields, so both formats give the same text.
            case STRING -> cell.getStringCellValue().trim();
            case BOOLEAN -> Boolean.toString(cell.getBooleanCellValue());
            case NUMERIC -> DateUtil.isCellDateFormatted(cell)
                    ? isoDate(cell.getLocalDateTimeCellValue())
                    : plainNumber(cell.getNumericCellValue());
            case ERROR -> FormulaError.forInt(cell.getErrorCellValue()).getString(); // "#REF!" etc.
            // BLANK cells and any other type read as "".
            default -> "";
        };
    }

    private static String isoDate(LocalDateTime value) {
        if (value == null) return "";
        // Values at exactly midnight print as a date only (yyyy-MM-dd); any other time keeps the
        // full yyyy-MM-ddTHH:mm:ss form.
        return value.toLocalTime().equals(LocalTime.MIDNIGHT) ? value.format(DATE) : value.format(DATE_TIME);
    }

    /** Shortest representation that round-trips back to the same double. */
    static String plainNumber(double value) {
        // NaN and infinities have no BigDecimal form; BigDecimal.valueOf would throw for them.
        if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
        // valueOf goes through Double.toString, so 0.1 stays "0.1" instead of its binary
        // expansion. Plain output avoids exponents: 1000.0 gives "1000", 1.50 gives "1.5", 1e20
        // gives "100000000000000000000".
        String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return "-0".equals(text) ? "0" : text;
    }

    // ------------------------------------------------------------------ csv

    private SpreadsheetWorkbook parseCsv(InputStream in, String fileName) throws IOException {
        // Without this, a UTF-8 byte order mark would stick to the first header value.
        InputStream stripped = BOMInputStream.builder().setInputStream(in).get(); // drop a leading BOM if present
        BufferedReader reader = new BufferedReader(new InputStreamReader(stripped, StandardCharsets.UTF_8));
        // A file of at most MAX_FILE_BYTES bytes decodes to at most that many chars, so reset
        // always succeeds after reading the first line.
        reader.mark(MAX_FILE_BYTES + 1);
        // An empty file gives a null line and falls back to ','.
        char delimiter = detectDelimiter(reader.readLine());
        reader.reset();

        CSVFormat format = CSVFormat.DEFAULT.builder()
                .setDelimiter(delimiter)
                .setIgnoreSurroundingSpaces(true)
                .build();
        List<List<String>> rows = new ArrayList<>();
        try (CSVParser parser = format.parse(reader)) {
            for (CSVRecord record : parser) {
                // Checked before adding, so exactly MAX_ROWS_PER_SHEET records are accepted and
                // the next one fails.
                if (rows.size() >= MAX_ROWS_PER_SHEET) {
                    throw tooManyRows(fileName);
                }
                List<String> values = new ArrayList<>(record.size());
                for (int c = 0; c < Math.min(record.size(), MAX_COLUMNS); c++) {
                    // trim also strips whitespace inside quoted values, which the
                    // surrounding-space setting leaves.
                    values.add(record.get(c).trim());
                }
                rows.add(values);
            }
        } catch (IllegalStateException | UncheckedIOException e) {
            throw new SpreadsheetParseException(
                    "'" + fileName + "' is not a valid CSV file: " + e.getMessage(), e);
        }
        // A CSV file yields one sheet, named after the file without its directory or extension.
        return new SpreadsheetWorkbook(fileName, "csv", List.of(toSheet(baseName(fileName), rows)));
    }

    /** Picks ',', ';' or TAB by which appears most in the first line; a later candidate only wins on a strictly higher count. */
    static char detectDelimiter(String firstLine) {
        // Ties keep the earlier candidate: "a;b,c" counts 1 and 1, so ',' wins. Delimiters inside
        // quotes in the first line are counted too.
        if (firstLine == null) return ',';
        char best = ',';
        long bestCount = firstLine.chars().filter(ch -> ch == ',').count();
        for (char candidate : new char[] {';', '\t'}) {
            long count = firstLine.chars().filter(ch -> ch == candidate).count();
            if (count > bestCount) {
                best = candidate;
                bestCount = count;
            }
        }
        return best;
    }

    private static String baseName(String fileName) {
        String name = fileName.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".csv" whole. "C:\\in\\data.v2.csv" gives "data.v2".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // --------------------------------------------------------------- shared

    /** Drops trailing blank rows and cuts or pads every row to the rightmost non-empty column. */
    private static SpreadsheetWorkbook.Sheet toSheet(String name, List<List<String>> rows) {
        int lastRow = rows.size();
        // An empty row list counts as blank. Blank rows in the middle survive because only the
        // tail is trimmed.
        while (lastRow > 0 && isBlank(rows.get(lastRow - 1))) {
            lastRow--;
        }
        List<List<String>> kept = rows.subList(0, lastRow);

        int columns = 0;
        for (List<String> row : kept) {
            // Only cells right of the current width are checked, scanning leftward. ["a","",""]
            // raises the width to 1.
            for (int c = row.size(); c > columns; c--) {
                if (!row.get(c - 1).isEmpty()) {
                    columns = c;
                    break;
                }
            }
        }

        List<List<String>> padded = new ArrayList<>(kept.size());
        for (List<String> row : kept) {
            // The copy detaches the row from the subList view before padding.
            List<String> copy = new ArrayList<>(row.subList(0, Math.min(row.size(), columns)));
            while (copy.size() < columns) {
                copy.add("");
            }
            padded.add(List.copyOf(copy));
        }
        // An all-blank sheet ends up with 0 rows and 0 columns.
        return new SpreadsheetWorkbook.Sheet(name, padded.size(), columns, List.copyOf(padded));
    }

    private static boolean isBlank(List<String> row) {
        return row.stream().allMatch(String::isEmpty);
    }

    private static SpreadsheetParseException tooManyRows(String sheet) {
        return new SpreadsheetParseException("Sheet '" + sheet + "' has more than "
                + MAX_ROWS_PER_SHEET + " rows; split the file and import it in parts.");
    }

    /** 1 → {@code A}, 26 → {@code Z}, 27 → {@code AA}. */
    public static String columnLetter(int column) {
        StringBuilder sb = new StringBuilder();
        for (int n = column; n > 0; n = (n - 1) / 26) {
            sb.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return sb.toString();
    }

    /** {@code A} → 1, {@code AA} → 27. Returns -1 when the input is not a column reference. */
    public static int columnIndex(String letters) {
        if (letters == null || letters.isEmpty()) return -1;
        int n = 0;
        for (char ch : letters.toUpperCase(Locale.ROOT).toCharArray()) {
            if (ch < 'A' || ch > 'Z') return -1;
            n = n * 26 + (ch - 'A' + 1);
        }
        return n;
    }
}
