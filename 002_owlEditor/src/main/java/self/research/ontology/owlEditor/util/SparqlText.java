/*
 * Scans SPARQL text lexically, skipping string literals, IRI references and # comments, so that
 * keyword, brace and semicolon searches only hit query code. Every public search runs on the
 * private skipNonCode scanner. The FROM helpers detect, strip or inject dataset clauses, and
 * splitStatements cuts a request at top-level semicolons. All methods are static and keep no
 * state.
 */
package self.research.ontology.owlEditor.util;

import java.util.ArrayList;
import java.util.List;

public final class SparqlText {

    private SparqlText() {
    }

    // ---- keyword search ----

    public static boolean hasKeyword(String sparql, String keyword) {
        return indexOfKeyword(sparql, keyword) >= 0;
    }

    public static int indexOfKeyword(String sparql, String keyword) {
        return indexOfKeyword(sparql, keyword, 0);
    }

    // ---- FROM clauses ----

    // FROM directly followed by an IRI
    public static boolean hasFromClause(String sparql) {
        int from = 0;
        while (true) {
            // A FROM not followed by '<', such as FROM NAMED <g>, does not count, and the search
            // resumes after it.
            int at = indexOfKeyword(sparql, "FROM", from);
            if (at < 0) {
                return false;
            }
            int next = skipWhitespace(sparql, at + 4);
            if (next < sparql.length() && sparql.charAt(next) == '<') {
                return true;
            }
            from = at + 4;
        }
    }

    public static String replaceFirstKeyword(String sparql, String keyword, String replacement) {
        int at = indexOfKeyword(sparql, keyword);
        return at < 0 ? sparql : sparql.substring(0, at) + replacement + sparql.substring(at + keyword.length());
    }

    public static String withAskDataset(String sparql, String fromClause) {
        int ask = indexOfKeyword(sparql, "ASK");
        // The body brace is searched only after ASK; a missing ASK or a missing brace yields null.
        int body = ask < 0 ? -1 : indexOfOpenBrace(sparql, ask);
        if (body < 0) {
            return null;
        }
        String between = sparql.substring(ask + 3, body).trim();
        if (!between.isEmpty() && !between.equalsIgnoreCase("WHERE")) {
            // Something other than WHERE already sits between ASK and the body.
            return null;
        }
        // Example: ASK { ?s ?p ?o } with FROM <g> becomes ASK FROM <g> WHERE { ?s ?p ?o }, and an
        // existing WHERE is dropped and re-added.
        return sparql.substring(0, ask + 3) + " " + fromClause + " WHERE " + sparql.substring(body);
    }

    // Remove dataset clauses of the form "FROM <http://...>", keeping all else.
    public static String removeFromClauses(String sparql) {
        StringBuilder out = new StringBuilder(sparql.length());
        int copied = 0;
        int from = 0;
        while (true) {
            int at = indexOfKeyword(sparql, "FROM", from);
            if (at < 0) {
                return out.append(sparql, copied, sparql.length()).toString();
            }
            int iri = skipWhitespace(sparql, at + 4);
            // Only a complete IRI ends the clause; FROM NAMED or an unterminated '<' leaves the
            // text untouched.
            int end = iri < sparql.length() && sparql.charAt(iri) == '<' ? iriEnd(sparql, iri) : -1;
            if (end > 0) {
                // A space replaces the clause so the tokens around it never merge: SELECT *FROM
                // <g>WHERE becomes SELECT * WHERE.
                out.append(sparql, copied, at).append(' ');
                copied = end;
                from = end;
            } else {
                from = at + 4;
            }
        }
    }

    // First '{' outside strings/IRIs/comments
    public static int indexOfOpenBrace(String sparql, int from) {
        for (int i = from; i < sparql.length(); ) {
            int skipped = skipNonCode(sparql, i);
            if (skipped != i) {
                i = skipped;
            } else if (sparql.charAt(i) == '{') {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    // Split by ';' at top-level (outside braces/strings/IRIs/comments)
    public static List<String> splitStatements(String sparql) {
        List<String> statements = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < sparql.length(); ) {
            int skipped = skipNonCode(sparql, i);
            if (skipped != i) {
                i = skipped;
                continue;
            }
            char c = sparql.charAt(i);
            // A ';' inside braces stays in its statement, so INSERT DATA { <a> <b> <c> ; <d> <e> }
            // ; CLEAR ALL gives two statements.
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == ';' && depth == 0) {
                statements.add(sparql.substring(start, i).trim());
                start = i + 1;
            }
            i++;
        }
        // Only the text after the last ';' is added, trimmed: "a;" gives [a], "a; " also adds an
        // empty string, and empty input gives an empty list.
        if (start < sparql.length()) {
            statements.add(sparql.substring(start).trim());
        }
        return statements;
    }

    private static int indexOfKeyword(String sparql, String keyword, int from) {
        int length = keyword.length();
        for (int i = from; i < sparql.length(); ) {
            int skipped = skipNonCode(sparql, i);
            if (skipped != i) {
                i = skipped;
                continue;
            }
            // The match is case-insensitive and must have non-name characters on both sides, so
            // FROM is not found in ?from, FROMX or ex:from.
            if (sparql.regionMatches(true, i, keyword, 0, length)
                    && (i == 0 || !isNameChar(sparql.charAt(i - 1)))
                    && (i + length >= sparql.length() || !isNameChar(sparql.charAt(i + length)))) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // Skip a region which must not be treated as SPARQL code: string literal, IRI ref, or comment
    private static int skipNonCode(String s, int i) {
        char c = s.charAt(i);
        if (c == '"' || c == '\'') {
            return skipQuoted(s, i);
        }
        // A '<' that does not start an IRI, as in ?x < 5, is returned unchanged and read as an
        // operator.
        if (c == '<') {
            int end = iriEnd(s, i);
            return end > 0 ? end : i;
        }
        if (c == '#') {
            // A comment runs through its newline, or to the end of the text when there is none.
            int eol = s.indexOf('\n', i);
            return eol < 0 ? s.length() : eol + 1;
        }
        return i;
    }

    private static int skipQuoted(String s, int start) {
        char quote = s.charAt(start);
        int n = s.length();
        // Triple quotes open a long literal, which a single quote character does not close.
        boolean triple = start + 2 < n && s.charAt(start + 1) == quote && s.charAt(start + 2) == quote;
        int i = start + (triple ? 3 : 1);
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == quote) {
                if (!triple) {
                    return i + 1;
                }
                if (i + 2 < n && s.charAt(i + 1) == quote && s.charAt(i + 2) == quote) {
                    return i + 3;
                }
            }
            i++;
        }
        return n;
    }

    // Return end index (exclusive) of IRI ref "<...>"; -1 for '<' not followed by a valid IRI (relational operator)
    private static int iriEnd(String s, int start) {
        for (int i = start + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '>') {
                return i + 1;
            }
            if (Character.isWhitespace(c) || c == '<' || c == '"' || c == '{' || c == '}') {
                return -1;
            }
        }
        return -1;
    }

    private static int skipWhitespace(String s, int from) {
        int i = from;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isNameChar(char c) {
        // The characters '?' and '$' cover variables and ':' covers prefixed names, so ?ask and
        // ex:ask are not keywords.
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '?' || c == '$';
    }
}
