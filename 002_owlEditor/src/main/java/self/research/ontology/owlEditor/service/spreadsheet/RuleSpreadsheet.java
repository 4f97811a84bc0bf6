/*
 * Turns an uploaded xlsx or JSON file into a RuleImportFile of per-row results plus a prefix map,
 * and writes rules back out as the same JSON or three-sheet workbook. read checks size and
 * extension, hashes the bytes, then dispatches. Workbook input is screened by magic bytes and a
 * streaming zip pass before POI opens it, and JSON is parsed to a tree. Both readers end in
 * checked, which applies the length caps and the enabled flag, so a bad row becomes a Row with a
 * kind and message; only whole-file problems throw RejectedException. writeXlsx builds the layout
 * readWorkbook expects, and template is writeXlsx with no rules.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel/JSON interchange for SWRL rules.
 *
 * <p>The workbook carries three sheets - {@code Rules} (required), {@code Prefixes} and
 * {@code How to use}. The template and the exporter produce the same layout, so a file
 * written by one imports with the other. Prefixes are import-local: they help the parser
 * read the rules and never change the project.
 *
 * <p>Readers reject macro-enabled (xlsm/xlsb), legacy binary, password-protected and
 * external-link workbooks, and bound the decompressed size before parsing.
 */
public final class RuleSpreadsheet {

    /** One exported rule. */
    public record ExportRule(String name, String text, String comment, String category,
            boolean enabled) {
    }

    // --- limits ---------------------------------------------------------

    public static final int MAX_FILE_BYTES = 5 * 1024 * 1024;
    /**
     * Counts non-blank data rows in the sheet, or array elements in JSON; one more than this
     * rejects the whole file rather than skipping a row.
     */
    public static final int MAX_ROWS = 500;

    /**
     * Caps are compared in checked after trimming; a value exactly at the cap passes, and one
     * character more makes the row invalid.
     */
    public static final int MAX_NAME_CHARS = 200;
    public static final int MAX_RULE_CHARS = 5_000;
    public static final int MAX_COMMENT_CHARS = 2_000;
    public static final int MAX_CATEGORY_CHARS = 200;

    /** Decompressed-size caps. An xlsx is a zip, so a few KB can inflate into GBs. */
    static final long MAX_UNPACKED_BYTES = 50L * 1024 * 1024;
    /**
     * Counted per entry in inspectZip; entry number 2001 rejects the file.
     */
    static final int MAX_ZIP_ENTRIES = 2_000;
    /** Inflate ratio; above this the file is treated as a zip bomb. */
    static final int MAX_INFLATE_RATIO = 100;

    /**
     * sheetNamed matches these ignoring case and surrounding spaces, so a sheet named " rules "
     * still counts as the Rules sheet.
     */
    public static final String SHEET_RULES = "Rules";
    public static final String SHEET_PREFIXES = "Prefixes";
    public static final String SHEET_HELP = "How to use";

    /** How the default (empty-prefix) namespace is written in the Prefixes sheet. */
    public static final String DEFAULT_LABEL = "(default)";

    // --- columns --------------------------------------------------------

    /** Headers recognised in the Rules sheet. Extra columns are ignored. */
    private static final Set<String> KNOWN = Set.of("name", "rule", "comment", "category", "enabled");

    /**
     * Shared mapper used by readTree; writeJson takes a copy before enabling indentation, so this
     * instance keeps its default settings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Zip-bomb defence, process-wide: takes effect when this class is first initialised.
        ZipSecureFile.setMinInflateRatio(1.0 / MAX_INFLATE_RATIO);
        // POI expresses the ratio as compressed over uncompressed, hence the inverse: 1.0 / 100
        // refuses an entry that inflates more than 100 times. These limits guard POI's own
        // reading, while inspectZip runs before POI sees the bytes.
        ZipSecureFile.setMaxEntrySize(MAX_UNPACKED_BYTES);
    }

    /**
     * No instances; every member is static.
     */
    private RuleSpreadsheet() {
    }

    // --- read -----------------------------------------------------------

    /** Parses an uploaded file of any supported format into rows. Never throws for bad rules. */
    public static RuleImportFile read(byte[] data, String fileName) {
        // Checked before extensionOf and sha256, so neither runs on missing data.
        if (data == null || data.length == 0) {
            throw reject("The file is empty");
        }
        if (data.length > MAX_FILE_BYTES) {
            // 413 is the HTTP status for an oversized payload, unlike the 400 from reject; this
            // runs before hashing, so oversized uploads are never digested.
            throw new RuleImportFile.RejectedException(413, "The file is larger than 5 MB");
        }
        // The extension alone picks the reader; each reader's content checks catch mismatches,
        // such as a zip renamed to .json.
        var extension = extensionOf(fileName);
        // The hash covers the exact uploaded bytes and travels with the result.
        var sha256 = sha256(data);
        return switch (extension) {
            case "xlsx" -> readWorkbook(data, fileName, sha256);
            case "json" -> readJson(data, fileName, sha256);
            // xlsm and xlsb get a macro-specific message; any other extension, including none,
            // falls to the default case.
            case "xlsm", "xlsb" -> throw reject(
                    "Macro-enabled workbooks (." + extension + ") are not accepted. "
                    + "Save the file as .xlsx and try again.");
            default -> throw reject("Choose an Excel (.xlsx) or JSON (.json) file");
        };
    }

    /**
     * Status 400 with the user-facing message.
     */
    private static RuleImportFile.RejectedException reject(String message) {
        return new RuleImportFile.RejectedException(400, message);
    }

    /**
     * Generic message used whenever the bytes cannot be opened as a workbook.
     */
    private static RuleImportFile.RejectedException notXlsx() {
        return reject("This is not a valid .xlsx file");
    }

    /**
     * Takes the text after the last dot, lower-cased with ROOT so locale case rules cannot change
     * the match. Example: "Rules.Final.XLSX" gives "xlsx"; "rules" with no dot gives "" and
     * reaches the default case.
     */
    private static String extensionOf(String fileName) {
        var name = fileName == null ? "" : fileName;
        var dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Lower-case hex, 64 characters. SHA-256 is required on every Java platform, so the checked
     * exception is rewrapped as unchecked.
     */
    public static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The zip local-file-header signature "PK\3\4", which every xlsx starts with.
     */
    private static boolean isZip(byte[] data) {
        return data.length > 3 && data[0] == 'P' && data[1] == 'K' && data[2] == 3
                && data[3] == 4;
    }

    /** OLE2 compound file magic: encrypted OOXML, legacy xls/doc, and other compound files. */
    private static boolean isOle(byte[] data) {
        // Each byte is masked with 0xFF because Java bytes are signed, so 0xD0 would otherwise
        // read as a negative value.
        return data.length > 7
                && (data[0] & 0xFF) == 0xD0 && (data[1] & 0xFF) == 0xCF
                && (data[2] & 0xFF) == 0x11 && (data[3] & 0xFF) == 0xE0;
    }

    // --- xlsx -----------------------------------------------------------

    private static RuleImportFile readWorkbook(byte[] data, String fileName, String sha256) {
        // Tested before the zip check because encrypted xlsx files are stored as compound files,
        // so they get the password message instead of the generic one.
        if (isOle(data)) {
            throw reject("This workbook is password protected or in an old Excel format. "
                    + "Save it as a plain .xlsx file and try again.");
        }
        if (!isZip(data)) {
            throw notXlsx();
        }
        // Streams the whole archive first; any rejection here means POI never opens the file.
        inspectZip(data);

        // POI opens from the in-memory bytes, with the ZipSecureFile limits from the static block
        // in force.
        try (var workbook = new XSSFWorkbook(new ByteArrayInputStream(data))) {
            // ROOT locale keeps the displayed text of numbers and dates independent of the
            // server's locale.
            var fmt = new DataFormatter(Locale.ROOT);
            var rulesSheet = sheetNamed(workbook, SHEET_RULES);
            // With no sheet named Rules the first sheet is used, so a one-sheet workbook with
            // another name still imports.
            if (rulesSheet == null && workbook.getNumberOfSheets() != 0) {
                rulesSheet = workbook.getSheetAt(0);
            }
            if (rulesSheet == null) {
                throw notXlsx();
            }
            var rows = readRules(rulesSheet, fmt);
            var prefixSheet = sheetNamed(workbook, SHEET_PREFIXES);
            // The Prefixes sheet is optional; without it the map is empty and immutable.
            var prefixes = prefixSheet == null ? Map.<String, String>of()
                    : readPrefixes(prefixSheet, fmt);
            return new RuleImportFile(fileName, sha256, rows, prefixes);
        } catch (RuleImportFile.RejectedException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw notXlsx();
        }
    }

    /** Rejects macro-enabled and external-link parts, and bounds the decompressed size. */
    private static void inspectZip(byte[] data) {
        // Running total across all entries, not per entry.
        long unpacked = 0;
        int entries = 0;
        boolean sawContentTypes = false;
        var buffer = new byte[16 * 1024];
        try (var zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++entries > MAX_ZIP_ENTRIES) {
                    throw unsafe();
                }
                // Lower-cased once so the path and name tests below ignore case.
                var name = entry.getName().toLowerCase(Locale.ROOT);
                if (name.startsWith("xl/externallinks/")) {
                    throw reject("Workbooks that link to other files are not accepted. "
                            + "Paste the values and try again.");
                }
                // An entry whose name contains vbaproject anywhere in its path counts as macros.
                if (name.contains("vbaproject")) {
                    throw macros();
                }
                // Only [Content_Types].xml is buffered, since its declared content types reveal a
                // macro-enabled workbook; its presence is also required after the loop.
                var check = "[content_types].xml".equals(name);
                sawContentTypes |= check;
                var keep = check ? new ByteArrayOutputStream() : null;
                int read;
                // Every entry is read to the end even when not kept, so the total reflects real
                // inflated size and the cap can trip mid-stream.
                while ((read = zip.read(buffer)) > 0) {
                    unpacked += read;
                    if (unpacked > MAX_UNPACKED_BYTES) {
                        throw unsafe();
                    }
                    // Stops buffering once about 1 000 000 bytes are held; the last write can pass
                    // that by up to one 16 KB buffer.
                    if (keep != null && keep.size() < 1_000_000) {
                        keep.write(buffer, 0, read);
                    }
                }
                // Example: a workbook saved as xlsm declares a content type containing
                // "macroEnabled", which lower-cases to a match.
                if (keep != null && keep.toString(StandardCharsets.UTF_8)
                        .toLowerCase(Locale.ROOT).contains("macroenabled")) {
                    throw macros();
                }
            }
        } catch (IOException | RuntimeException e) {
            // RejectedException is unchecked, so this catch also receives the rejections thrown
            // above; rethrowing keeps their message instead of the generic one.
            if (e instanceof RuleImportFile.RejectedException rejected) {
                throw rejected;
            }
            throw notXlsx();
        }
        // A zip without a content-types part is not an OOXML package.
        if (!sawContentTypes) {
            throw notXlsx();
        }
        // The overall ratio applies only past 1 000 000 unpacked bytes, so small, highly
        // compressed files pass. Example: 5 000 bytes unpacking to 600 000 passes at ratio 120; 10
        // 000 bytes unpacking to 1 200 000 gives 120 and is rejected.
        if (unpacked > 1_000_000 && unpacked / Math.max(1, data.length) > MAX_INFLATE_RATIO) {
            throw unsafe();
        }
    }

    private static RuleImportFile.RejectedException macros() {
        return reject("Macro-enabled workbooks are not accepted. "
                + "Save the file as a plain .xlsx and try again.");
    }

    private static RuleImportFile.RejectedException unsafe() {
        return reject("This file expands to far more data than a rules file can hold, "
                + "so it was not opened");
    }

    /**
     * Scans in workbook order; if two sheets differ only by case or spaces, the first wins.
     */
    private static Sheet sheetNamed(Workbook workbook, String name) {
        for (var sheet : workbook) {
            if (sheet.getSheetName().trim().equalsIgnoreCase(name)) {
                return sheet;
            }
        }
        return null;
    }

    /** The displayed value of a cell, with formulas never evaluated. */
    private static String text(Cell cell, DataFormatter fmt) {
        // A missing cell reads as "", so callers never see null.
        return cell == null ? "" : fmt.formatCellValue(cell);
    }

    private static boolean formula(Cell cell) {
        return cell != null && cell.getCellType() == CellType.FORMULA;
    }

    private static int headerRow(Sheet sheet, DataFormatter fmt) {
        // The first non-blank row is the header, so empty rows above it are allowed; -1 means the
        // sheet has no non-blank row.
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
            if (!blank(sheet.getRow(r), fmt)) {
                return r;
            }
        }
        return -1;
    }

    /**
     * A formula cell makes the row non-blank even if it displays nothing, so such rows reach the
     * formula checks instead of being skipped.
     */
    private static boolean blank(Row row, DataFormatter fmt) {
        if (row == null) {
            return true;
        }
        for (var cell : row) {
            if (formula(cell) || !text(cell, fmt).isBlank()) {
                return false;
            }
        }
        return true;
    }

    /** Headers (lower-cased, trimmed) mapped to column indices. Duplicate required headers are an error. */
    private static Map<String, Integer> columns(Row header, DataFormatter fmt,
            Set<String> required, String sheet, String missing) {
        var columns = new LinkedHashMap<String, Integer>();
        for (var cell : header) {
            // Trimmed and lower-cased, so "  Name " and "NAME" both become name.
            var key = text(cell, fmt).trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) {
                continue;
            }
            // A repeated optional or unknown header is tolerated; only a repeated required header
            // throws.
            if (columns.containsKey(key) && required.contains(key)) {
                throw reject("The " + sheet + " sheet has the column \""
                        + text(cell, fmt).trim() + "\" more than once");
            }
            // putIfAbsent keeps the leftmost column when an optional header repeats.
            columns.putIfAbsent(key, cell.getColumnIndex());
        }
        // Checked after the whole header is scanned, using the caller's message.
        for (var column : required) {
            if (!columns.containsKey(column)) {
                throw reject(missing);
            }
        }
        return columns;
    }

    /**
     * An absent optional column yields "", which for enabled means yes.
     */
    private static String cellText(Row row, Map<String, Integer> columns, String column,
            DataFormatter fmt) {
        var index = columns.get(column);
        return index == null ? "" : text(row.getCell(index), fmt);
    }

    private static List<RuleImportFile.Row> readRules(Sheet sheet, DataFormatter fmt) {
        int headerIndex = headerRow(sheet, fmt);
        if (headerIndex < 0) {
            throw reject("The " + SHEET_RULES + " sheet is empty. "
                    + "The first row must have the columns Name and Rule");
        }
        // Only Name and Rule are required; Comment, Category and Enabled may be missing.
        var columns = columns(sheet.getRow(headerIndex), fmt, Set.of("name", "rule"), SHEET_RULES,
                "The first row of the " + SHEET_RULES
                + " sheet must have the columns Name and Rule");

        var out = new ArrayList<RuleImportFile.Row>();
        // POI rows are 0-based, so r + 1 is the row number a user sees in Excel.
        for (int r = headerIndex + 1; r <= sheet.getLastRowNum(); r++) {
            var row = sheet.getRow(r);
            if (blank(row, fmt)) {
                continue;
            }
            // Checked before adding, so exactly 500 rows pass and the 501st non-blank row rejects
            // the file; blank rows never count.
            if (out.size() >= MAX_ROWS) {
                throw reject("A file can hold at most " + MAX_ROWS
                        + " rules. Split it and import the parts one by one");
            }
            out.add(ruleRow(row, r + 1, columns, fmt));
        }
        return out;
    }

    private static RuleImportFile.Row ruleRow(Row row, int number,
            Map<String, Integer> columns, DataFormatter fmt) {
        // Only the five known columns are checked; formulas in extra columns are ignored.
        for (var column : KNOWN) {
            var index = columns.get(column);
            if (index != null && formula(row.getCell(index))) {
                // Address such as "B7" for the message.
                var cell = row.getCell(index).getAddress().formatAsString();
                // The name is passed untrimmed, as displayed, only to identify the row in the
                // result.
                return problem("formula_cell", number, "Cell " + cell + " is a formula. "
                        + "Formula cells are not accepted, paste the values instead",
                        cellText(row, columns, "name", fmt));
            }
        }
        var name = cellText(row, columns, "name", fmt).trim();
        var ruleText = cellText(row, columns, "rule", fmt).trim();
        var comment = cellText(row, columns, "comment", fmt).trim();
        var category = cellText(row, columns, "category", fmt).trim();
        var enabledText = cellText(row, columns, "enabled", fmt);
        return checked(SHEET_RULES, number, name, ruleText, comment, category, enabledText);
    }

    private static RuleImportFile.Row problem(String kind, int number, String message,
            String name) {
        // Problem rows carry no text, comment or category, and enabled true is only a placeholder.
        return new RuleImportFile.Row(SHEET_RULES, number, name, null, null, null, true, kind,
                message);
    }

    private static RuleImportFile.Row checked(String sheet, int number, String name,
            String text, String comment, String category, String enabledText) {
        // Only the first failing cap is reported, tested in the order name, rule, comment,
        // category.
        String invalid = name.length() > MAX_NAME_CHARS
                ? "The name is longer than " + MAX_NAME_CHARS + " characters"
                : text.length() > MAX_RULE_CHARS
                ? "The rule text is longer than " + MAX_RULE_CHARS + " characters"
                : comment.length() > MAX_COMMENT_CHARS
                ? "The comment is longer than " + MAX_COMMENT_CHARS + " characters"
                : category.length() > MAX_CATEGORY_CHARS
                ? "The category is longer than " + MAX_CATEGORY_CHARS + " characters"
                : null;
        // An over-long name is cut to 200 characters so the result can still show it.
        var shownName = name.length() > MAX_NAME_CHARS ? name.substring(0, MAX_NAME_CHARS) : name;
        if (invalid != null) {
            return new RuleImportFile.Row(sheet, number, shownName, null, null, null, true,
                    "invalid", invalid);
        }
        // Reached only when every length passes.
        var enabled = enabledOf(enabledText);
        if (enabled == null) {
            // Unlike invalid rows, these keep their text, with enabled true as a placeholder
            // beside the kind bad_enabled.
            return new RuleImportFile.Row(sheet, number, name, text, comment, category, true,
                    "bad_enabled", "Enabled must be yes or no (found \""
                    + enabledText.trim() + "\")");
        }
        // A null kind and message mark a row that passed every check.
        return new RuleImportFile.Row(sheet, number, name, text, comment, category, enabled,
                null, null);
    }

    /** yes/no/true/false/y/n/1/0/enabled/disabled (any case) to a flag; blank defaults to yes; anything else null. */
    static Boolean enabledOf(String value) {
        // Example: " No " trims and lowers to "no", giving false; "maybe" gives null, which
        // checked turns into bad_enabled.
        return switch ((value == null ? "" : value.trim()).toLowerCase(Locale.ROOT)) {
            case "", "yes", "true", "y", "1", "enabled" -> true;
            case "no", "false", "n", "0", "disabled" -> false;
            default -> null;
        };
    }

    private static Map<String, String> readPrefixes(Sheet sheet, DataFormatter fmt) {
        // Unlike the Rules sheet, an empty Prefixes sheet is allowed and yields no prefixes.
        int headerIndex = headerRow(sheet, fmt);
        if (headerIndex < 0) {
            return Map.of();
        }
        var columns = columns(sheet.getRow(headerIndex), fmt, Set.of("prefix", "namespace"),
                SHEET_PREFIXES, "The " + SHEET_PREFIXES + " sheet needs the columns prefix and namespace");
        var out = new LinkedHashMap<String, String>();
        for (int r = headerIndex + 1; r <= sheet.getLastRowNum(); r++) {
            var row = sheet.getRow(r);
            if (blank(row, fmt)) {
                continue;
            }
            // Both columns were required by columns above, so these lookups always find an index.
            var prefixCell = row.getCell(columns.get("prefix"));
            var namespaceCell = row.getCell(columns.get("namespace"));
            // A formula in the Prefixes sheet rejects the whole file.
            if (formula(prefixCell) || formula(namespaceCell)) {
                throw reject("The " + SHEET_PREFIXES + " sheet has a formula in row " + (r + 1)
                        + ". Paste the values instead");
            }
            // prefixKey turns "ex:" into "ex" and "(default)" into "".
            var prefix = prefixKey(text(prefixCell, fmt));
            var namespace = text(namespaceCell, fmt).trim();
            if (namespace.isEmpty()) {
                throw reject("Row " + (r + 1) + " of the " + SHEET_PREFIXES
                        + " sheet has no namespace");
            }
            // The same prefix repeated with the same namespace is accepted, keeping its first
            // position in the insertion order.
            var previous = out.putIfAbsent(prefix, namespace);
            if (previous != null && !previous.equals(namespace)) {
                throw reject("The " + SHEET_PREFIXES + " sheet gives \""
                        + (prefix.isEmpty() ? DEFAULT_LABEL : prefix) + "\" two different namespaces");
            }
        }
        return out;
    }

    /** Normalises a declared prefix: trims, drops a trailing colon, folds the default label. */
    private static String prefixKey(String raw) {
        // Only one trailing colon is removed: "ex::" becomes "ex:".
        var prefix = raw == null ? "" : raw.trim();
        if (prefix.endsWith(":")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        // Compared ignoring case, so "(DEFAULT)" also means the empty prefix.
        return DEFAULT_LABEL.equalsIgnoreCase(prefix) ? "" : prefix;
    }

    // --- json -----------------------------------------------------------

    private static RuleImportFile readJson(byte[] data, String fileName, String sha256) {
        // Catches workbooks or compound files renamed to .json before Jackson sees them.
        if (isZip(data) || isOle(data)) {
            throw reject("This is not a valid JSON file");
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(data);
        } catch (IOException | RuntimeException e) {
            throw reject("This is not a valid JSON file");
        }
        // Guards both ways the parser can report input holding no JSON value at all.
        if (root == null || root.isMissingNode()) {
            throw reject("This is not a valid JSON file");
        }
        // Accepts a bare array or an object with a rules array; path gives a missing node, not
        // null, when rules is absent, which then fails isArray.
        var array = root.isArray() ? root : root.path("rules");
        if (!array.isArray()) {
            throw reject("The JSON file must be a list of rules");
        }
        // Counts every element, including non-object entries, unlike the sheet reader, which skips
        // blank rows.
        if (array.size() > MAX_ROWS) {
            throw reject("A file can hold at most " + MAX_ROWS
                    + " rules. Split it and import the parts one by one");
        }
        var prefixes = new LinkedHashMap<String, String>();
        // Only an object root can declare prefixes; a bare array carries none.
        var declared = root.isObject() ? root.path("prefixes") : null;
        if (declared != null && declared.isObject()) {
            // Keys are normalised as in the sheet, and put lets a later key win when two normalise
            // alike, e.g. "ex" and "ex:".
            declared.fields().forEachRemaining(
                    e -> prefixes.put(prefixKey(e.getKey()), e.getValue().asText()));
        }
        var rows = new ArrayList<RuleImportFile.Row>();
        // Row numbers are 1-based positions in the array.
        for (int i = 0; i < array.size(); i++) {
            rows.add(jsonRow(array.get(i), i + 1));
        }
        return new RuleImportFile(fileName, sha256, rows, prefixes);
    }

    /** Reads the first present field among the given aliases, trimmed. */
    private static String field(JsonNode node, String... names) {
        // Aliases are tried in order, so ruleName beats name when both exist. Objects, arrays and
        // JSON null are skipped; numbers and booleans read as text, e.g. 42 becomes "42".
        for (var name : names) {
            var value = node.path(name);
            if (value.isValueNode() && !value.isNull()) {
                return value.asText().trim();
            }
        }
        return "";
    }

    private static RuleImportFile.Row jsonRow(JsonNode node, int number) {
        if (node == null || !node.isObject()) {
            return new RuleImportFile.Row("json", number, "", null, null, null, true, "invalid",
                    "This entry is not a rule object");
        }
        // Missing or null enabled becomes "" (yes); an object or array becomes "?", which
        // enabledOf rejects, making the row bad_enabled. Boolean false reads as "false".
        var enabledNode = node.path("enabled");
        var enabledText = enabledNode.isMissingNode() || enabledNode.isNull()
                ? "" : enabledNode.isValueNode() ? enabledNode.asText() : "?";
        return checked("json", number, field(node, "ruleName", "name"),
                field(node, "ruleText", "rule"), field(node, "comment"),
                field(node, "category"), enabledText);
    }

    // --- write: json ----------------------------------------------------

    /** The complete exchange document: camelCase fields plus declared prefixes. */
    public static byte[] writeJson(List<ExportRule> rules, Map<String, String> prefixes) {
        // LinkedHashMap fixes the key order, and the keys are the first aliases readJson looks
        // for.
        var array = new ArrayList<Map<String, Object>>();
        for (var rule : rules) {
            var item = new LinkedHashMap<String, Object>();
            item.put("ruleName", rule.name());
            item.put("ruleText", rule.text());
            // Null comment and category become "", so every item has all five fields; name and
            // text are written as given.
            item.put("comment", rule.comment() == null ? "" : rule.comment());
            item.put("category", rule.category() == null ? "" : rule.category());
            item.put("enabled", rule.enabled());
            array.add(item);
        }
        var shownPrefixes = new LinkedHashMap<String, String>();
        // The empty prefix is written as the default label, which prefixKey folds back to "" on
        // import, so the map survives a round trip.
        prefixes.forEach((prefix, namespace) ->
                shownPrefixes.put(prefix.isEmpty() ? DEFAULT_LABEL : prefix, namespace));
        var root = new LinkedHashMap<String, Object>();
        root.put("prefixes", shownPrefixes);
        root.put("rules", array);
        try {
            // Indentation is enabled on a copy so the shared mapper keeps its settings.
            return MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT)
                    .writeValueAsBytes(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- write: xlsx ----------------------------------------------------

    /** The exchange workbook: rules, their prefixes, and instructions. */
    public static byte[] writeXlsx(List<ExportRule> rules, Map<String, String> prefixes) {
        try (var workbook = new XSSFWorkbook();
                var bytes = new ByteArrayOutputStream()) {
            var header = headerStyle(workbook);
            // Text cells exported from a project may start with = + - @ and must stay text.
            var literal = workbook.createCellStyle();
            // A quote-prefixed cell is kept as text by Excel even when it starts with a formula
            // character.
            literal.setQuotePrefixed(true);

            var sheet = workbook.createSheet(SHEET_RULES);
            // Reading locates columns by header name, so this order only has to match the header
            // names, not positions.
            row(sheet, 0, header, literal, "Name", "Rule", "Comment", "Category", "Enabled");
            int r = 1;
            for (var rule : rules) {
                row(sheet, r++, null, literal, rule.name(), rule.text(), rule.comment(),
                        rule.category(), rule.enabled() ? "yes" : "no");
            }
            // Widths are in 1/256 of a character: the Rule column is about 70 characters wide, the
            // others about 27.
            for (int c = 0; c < 5; c++) {
                sheet.setColumnWidth(c, c == 1 ? 18_000 : 7_000);
            }

            var prefixSheet = workbook.createSheet(SHEET_PREFIXES);
            // Lower-case headers still match because columns lower-cases what it reads.
            row(prefixSheet, 0, header, literal, "prefix", "namespace");
            int p = 1;
            for (var entry : prefixes.entrySet()) {
                row(prefixSheet, p++, null, literal,
                        entry.getKey().isEmpty() ? DEFAULT_LABEL : entry.getKey(), entry.getValue());
            }
            prefixSheet.setColumnWidth(0, 6_000);
            prefixSheet.setColumnWidth(1, 20_000);

            var help = workbook.createSheet(SHEET_HELP);
            int h = 0;
            // One instruction per row, all in column A.
            for (var line : helpLines()) {
                row(help, h++, null, literal, line);
            }
            help.setColumnWidth(0, 30_000);

            // The workbook is written into the buffer before try-with-resources closes both.
            workbook.write(bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The empty template: the three sheets with headers and instructions. */
    public static byte[] template() {
        // Only headers and instructions; read on this file yields zero rows and no prefixes.
        return writeXlsx(List.of(), Map.of());
    }

    private static List<String> helpLines() {
        return List.of(
                "Fill the " + SHEET_RULES + " sheet, one rule per row, then import the file "
                        + "from the SWRL rule editor.",
                "Name: a unique title for the rule. Required.",
                "Rule: the rule text, for example  Person(?x) ^ hasAge(?x, ?a) -> Adult(?x).  Required.",
                "Comment and Category: optional notes.",
                "Enabled: yes or no (also true/false, y/n, 1/0, enabled/disabled). Empty means yes.",
                "Paste values, not formulas. Formula cells are rejected.",
                "The " + SHEET_PREFIXES + " sheet lists the prefixes the rules use. It is only "
                        + "used to read this file and never changes the project.",
                "A file can hold up to " + MAX_ROWS + " rules and 5 MB. Rows with problems "
                        + "are skipped and listed in the result.");
    }

    private static CellStyle headerStyle(Workbook workbook) {
        var style = workbook.createCellStyle();
        var font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        return style;
    }

    /**
     * Values starting with =, +, -, @, a tab or a carriage return are the ones given the literal
     * style.
     */
    private static boolean looksLikeFormula(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        char first = value.charAt(0);
        return first == '=' || first == '+' || first == '-' || first == '@'
                || first == '\t' || first == '\r';
    }

    private static void row(Sheet sheet, int index, CellStyle style, CellStyle literal,
            String... values) {
        var row = sheet.createRow(index);
        for (int c = 0; c < values.length; c++) {
            var value = values[c];
            // A null value leaves the cell absent, which the reader treats as "", so a null
            // comment or category imports as empty.
            if (value == null) {
                continue;
            }
            // Every cell is created as a string, so nothing is evaluated; a header style replaces
            // the literal style, so header cells are never quote-prefixed.
            var cell = row.createCell(c, CellType.STRING);
            cell.setCellValue(value);
            if (style != null) {
                cell.setCellStyle(style);
            } else if (looksLikeFormula(value)) {
                cell.setCellStyle(literal);
            }
        }
    }
}
