package self.research.ontology.owlEditor.service.spreadsheet.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetParserService;

/**
 * Turns one rule into tokens. Keywords and names keep the source's case, and keywords match
 * case-exactly.
 */
final class RuleLexer {

    enum Type {
        ENTITY_KEYWORD, CLAUSE_KEYWORD, NAME, IRI, QUOTED_NAME, CELL_REF, STRING, LANG,
        LPAREN, RPAREN, COMMA, EQUALS, EOF
    }

    /**
     * A token. A {@code CELL_REF} carries the sheet, column and row it decodes; a {@code STRING}
     * carries its datatype or language tag if it wrote one.
     */
    record Token(Type type, String text, int line, int column,
                 String sheet, Integer col, Integer row, String datatype, String language) {
        /**
         * For tokens with no decoded parts; the cell and literal fields stay null.
         */
        static Token of(Type type, String text, int line, int column) {
            return new Token(type, text, line, column, null, null, null, null, null);
        }
    }

    /** Cell reference shape: a column (letters or *) followed by a row (up to nine digits, or *). */
    private static final Pattern CELL = Pattern.compile("([A-Za-z]+|\\*)([0-9]{1,9}|\\*)");

    private final String src;
    private int pos;
    private int line = 1;
    private int lineStart;

    RuleLexer(String src) {
        // A null source is read as empty and tokenizes to a lone EOF.
        this.src = src == null ? "" : src;
    }

    List<Token> tokenize() {
        List<Token> tokens = new ArrayList<>();
        // The list always ends with exactly one EOF token. The parser relies on this to stop
        // without running off the end.
        while (true) {
            skipWhitespace();
            if (pos >= src.length()) {
                tokens.add(Token.of(Type.EOF, "", line, col()));
                return tokens;
            }
            tokens.add(next());
        }
    }

    private Token next() {
        // Position is taken before anything is consumed, so errors and tokens point at the token's
        // first character.
        int startLine = line;
        int startCol = col();
        char ch = src.charAt(pos);
        switch (ch) {
            case '"':
                return readString(startLine, startCol);
            case '\'':
                return Token.of(Type.QUOTED_NAME, readDelimited('\'', '\'', "quoted name"),
                        startLine, startCol);
            case '<':
                return Token.of(Type.IRI, readDelimited('<', '>', "IRI"), startLine, startCol);
            case '[':
                // The tag is trimmed, so [ en ] yields en.
                return Token.of(Type.LANG, readDelimited('[', ']', "language tag").trim(),
                        startLine, startCol);
            case '(':
                pos++;
                return Token.of(Type.LPAREN, "(", startLine, startCol);
            case ')':
                pos++;
                return Token.of(Type.RPAREN, ")", startLine, startCol);
            case ',':
                pos++;
                return Token.of(Type.COMMA, ",", startLine, startCol);
            case '=':
                pos++;
                return Token.of(Type.EQUALS, "=", startLine, startCol);
            case '@':
                return readCellReference(startLine, startCol);
            default:
                break;
        }
        // Names must start with a letter or underscore; a leading digit or other symbol raises an
        // error.
        if (isNameStart(ch)) {
            return readName(startLine, startCol);
        }
        throw new RuleParseException("Unexpected character '" + ch + "'", startLine, startCol);
    }

    /** A name is one run of name characters; a keyword is a known {@code name:} prefix of it. */
    private Token readName(int startLine, int startCol) {
        int start = pos;
        while (pos < src.length() && isNamePart(src.charAt(pos))) {
            pos++;
        }
        String word = src.substring(start, pos);
        // Only the first colon is checked. "Class:Person" gives ENTITY_KEYWORD Class and then NAME
        // Person. "rdfs:label" stays one NAME, because rdfs is not a keyword.
        int colon = word.indexOf(':');
        if (colon > 0) {
            String head = word.substring(0, colon);
            Type keywordType = null;
            // Entity keywords are tried before clause keywords; the two keyword sets share no
            // word.
            if (EntityKind.fromKeyword(head) != null) {
                keywordType = Type.ENTITY_KEYWORD;
            } else if (ClauseKind.fromKeyword(head) != null) {
                keywordType = Type.CLAUSE_KEYWORD;
            }
            if (keywordType != null) {
                pos = start + colon + 1;  // resume after the colon; the rest is the next token
                return Token.of(keywordType, head, startLine, startCol);
            }
        }
        return Token.of(Type.NAME, word, startLine, startCol);
    }

    /**
     * A literal is double-quoted on one line, with backslash escapes, optionally followed by
     * {@code ^^datatype} or {@code @lang}.
     */
    private Token readString(int startLine, int startCol) {
        pos++;
        StringBuilder text = new StringBuilder();
        // Reaching a newline ends the scan with "Unclosed string literal", so a literal never
        // spans lines.
        while (pos < src.length() && src.charAt(pos) != '\n') {
            char ch = src.charAt(pos++);
            if (ch == '"') {
                String datatype = null;
                String language = null;
                // The datatype is either <iri> or a name run, e.g. "5"^^xsd:integer gives datatype
                // xsd:integer. "5"^^ followed by a space is an error.
                if (src.startsWith("^^", pos)) {
                    pos += 2;
                    if (pos < src.length() && src.charAt(pos) == '<') {
                        datatype = readDelimited('<', '>', "IRI");
                    } else {
                        int start = pos;
                        while (pos < src.length() && isNamePart(src.charAt(pos))) {
                            pos++;
                        }
                        datatype = src.substring(start, pos);
                    }
                    if (datatype.isEmpty()) {
                        throw new RuleParseException("Expected a datatype after ^^", line, col());
                    }
                } else if (pos + 1 < src.length() && src.charAt(pos) == '@'
                        && Character.isLetter(src.charAt(pos + 1))) {
                    int start = ++pos;
                    while (pos < src.length()
                            && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '-')) {
                        pos++;
                    }
                    language = src.substring(start, pos);
                }
                return new Token(Type.STRING, text.toString(), startLine, startCol, null, null,
                        null, datatype, language);
            }
            // A backslash as the last character of the source is kept as-is, and the literal then
            // fails as unclosed.
            if (ch == '\\' && pos < src.length()) {
                char esc = src.charAt(pos++);
                text.append(switch (esc) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    default -> esc;          // \" \\ and any other escape stand for themselves
                });
            } else {
                text.append(ch);
            }
        }
        throw new RuleParseException("Unclosed string literal", startLine, startCol);
    }

    /**
     * A cell is {@code @}, an optional sheet followed by {@code !}, then a column and row, as in
     * {@code @Sheet1!A5}. A sheet name with spaces is quoted: {@code @'Quarterly report'!B2}.
     */
    private Token readCellReference(int startLine, int startCol) {
        // start includes the '@', so the token text and the error message show the reference as
        // written.
        int start = pos++;  // '@'
        String sheet = null;
        // A quoted sheet must be followed by '!'; a quoted name alone is not a cell reference.
        if (pos < src.length() && src.charAt(pos) == '\'') {
            sheet = readDelimited('\'', '\'', "sheet name");
            if (pos >= src.length() || src.charAt(pos) != '!') {
                throw new RuleParseException("Expected '!' after quoted sheet name", line, col());
            }
            pos++;
        }

        // The run also accepts _ - and ., so an unquoted sheet name such as Sheet_1 is read whole
        // before '!' decides what it was.
        String run = readRefRun();
        if (sheet == null && pos < src.length() && src.charAt(pos) == '!') {
            // The sheet was unquoted: the run just read is really the sheet name.
            sheet = run;
            pos++;
            run = readRefRun();
        }

        // The pattern must cover the whole run, so @5A and @A5x are rejected.
        Matcher m = CELL.matcher(run);
        if (!m.matches()) {
            throw new RuleParseException("Invalid cell reference '" + src.substring(start, pos)
                    + "'. Use a column and row such as @A5, @A* or @Sheet1!B*",
                    startLine, startCol);
        }
        // A * in either place is stored as null, the wildcard CellReference reads.
        Integer col = "*".equals(m.group(1)) ? null : SpreadsheetParserService.columnIndex(m.group(1));
        Integer row = "*".equals(m.group(2)) ? null : Integer.valueOf(m.group(2));
        // Row digits of all zeros, such as @A0, pass the pattern and are rejected here.
        if (row != null && row < 1) {
            throw new RuleParseException("Row numbers start at 1", startLine, startCol);
        }
        return new Token(Type.CELL_REF, src.substring(start, pos), startLine, startCol,
                sheet, col, row, null, null);
    }

    /** The column-letters-and-row run of a cell reference, everything it may contain. */
    private String readRefRun() {
        int start = pos;
        while (pos < src.length()) {
            char ch = src.charAt(pos);
            if (!Character.isLetterOrDigit(ch) && ch != '*' && ch != '_' && ch != '-' && ch != '.') {
                break;
            }
            pos++;
        }
        return src.substring(start, pos);
    }

    /** Text between open and close; a delimited token may not span lines. */
    private String readDelimited(char open, char close, String what) {
        int startLine = line;
        int startCol = col();
        pos++;
        int start = pos;
        // Scanning stops at the closing character or at a newline, whichever comes first.
        while (pos < src.length() && src.charAt(pos) != close && src.charAt(pos) != '\n') {
            pos++;
        }
        // End of input or a newline came first; the error points at the opening delimiter.
        if (pos >= src.length() || src.charAt(pos) != close) {
            throw new RuleParseException("Unclosed " + what + " (missing '" + close + "')",
                    startLine, startCol);
        }
        String text = src.substring(start, pos);
        pos++;
        return text;
    }

    private void skipWhitespace() {
        while (pos < src.length()) {
            char ch = src.charAt(pos);
            if (ch == '\n') {
                line++;
                lineStart = pos + 1;
            } else if (!Character.isWhitespace(ch)) {
                break;
            }
            pos++;
        }
    }

    private int col() {
        return pos - lineStart + 1;
    }

    private static boolean isNameStart(char ch) {
        return Character.isLetter(ch) || ch == '_';
    }

    /** Name characters, the colon included so {@code rdfs:label} is one name. */
    private static boolean isNamePart(char ch) {
        // Because slash, hash, dot and colon are name characters, an unbracketed IRI-like run
        // lexes as a single NAME. Only <...> produces an IRI token.
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.'
                || ch == ':' || ch == '/' || ch == '#';
    }
}
