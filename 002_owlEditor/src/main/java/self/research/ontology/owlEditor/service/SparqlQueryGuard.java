package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;

import self.research.ontology.owlEditor.util.SparqlText;

/**
 * Lexical guard in front of a user's read-only SPARQL query.
 *
 * <p>The text is decoded once ({@code \\u}/{@code \\U} codepoint escapes, as SPARQL reads them
 * before parsing), refused when it names an update verb, {@code LOAD}, {@code SERVICE} or
 * {@code FROM} outside strings, IRIs and comments, and then handed to {@link JenaQueryGuard},
 * which walks the parsed query. The decoded text is what runs.
 */
public final class SparqlQueryGuard {

    /** The query forms that may run. */
    public enum Kind { SELECT, ASK, CONSTRUCT, DESCRIBE }

    /** A query that passed the guard: the decoded text to run and its form. */
    public static final class Checked {
        private final String text;
        private final Kind kind;

        private Checked(String text, Kind kind) {
            this.text = text;
            this.kind = kind;
        }

        public String text() {
            return text;
        }

        public Kind kind() {
            return kind;
        }
    }

    private static final Pattern ESCAPE = Pattern.compile("\\\\u(\\p{XDigit}{4})|\\\\U(\\p{XDigit}{8})");

    private static final String UPDATE = "This is an UPDATE. The query endpoint only runs SELECT, ASK, CONSTRUCT"
            + " and DESCRIBE; use the update tab for changes.";

    /** Keywords that never belong in a query, with the refusal each one gets. */
    private static final List<Map.Entry<String, String>> REFUSED_KEYWORDS = List.of(
            Map.entry("LOAD", "LOAD is not supported; queries cannot fetch data from other locations."),
            Map.entry("SERVICE", "SERVICE is not supported; queries cannot reach other endpoints."),
            Map.entry("FROM", "FROM and FROM NAMED are not supported; queries run against the project you selected."),
            Map.entry("INSERT", UPDATE), Map.entry("DELETE", UPDATE), Map.entry("CLEAR", UPDATE),
            Map.entry("DROP", UPDATE), Map.entry("CREATE", UPDATE), Map.entry("COPY", UPDATE),
            Map.entry("MOVE", UPDATE), Map.entry("ADD", UPDATE), Map.entry("WITH", UPDATE),
            Map.entry("USING", UPDATE));

    /** Namespaces of engine extensions (Jena ARQ and RDF4J/Sesame) and Java class loading. */
    private static final String[] EXTENSION_PREFIXES = {
            "java:", "http://jena.apache.org/", "http://jena.hpl.hp.com/",
            "http://rdf4j.org/schema/", "http://www.openrdf.org/schema/"};

    private SparqlQueryGuard() {}

    /**
     * Check a user's query against the graphs it may read.
     *
     * @throws SparqlQueryRejectedException with a message safe to return to the user
     */
    public static Checked check(String text, Set<String> graphs) {
        // A null query counts as empty. The keyword scan runs on the decoded text, so an escape
        // cannot hide a keyword that the parser would see.
        String decoded = decode(text == null ? "" : text);
        if (decoded.isBlank()) {
            throw new SparqlQueryRejectedException("The query is empty.");
        }
        // The first keyword found decides the message, so the list order sets which refusal a
        // query with several keywords gets.
        for (Map.Entry<String, String> refused : REFUSED_KEYWORDS) {
            if (SparqlText.hasKeyword(decoded, refused.getKey())) {
                throw new SparqlQueryRejectedException(refused.getValue());
            }
        }
        // The form comes from the parsed query, and the decoded text, not the input, is what the
        // caller runs.
        return new Checked(decoded, JenaQueryGuard.check(decoded, graphs));
    }

    /** An IRI as graphs are compared: trimmed, without angle brackets, scheme and host in lower case. */
    public static String normalizeIri(String iri) {
        String s = iri == null ? "" : iri.trim();
        if (s.startsWith("<") && s.endsWith(">")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        // Without a scheme the text is only trimmed and unbracketed, and no case is changed.
        int colon = s.indexOf(':');
        if (colon < 0) {
            return s;
        }
        int end = colon + 1;
        if (s.startsWith("//", end)) {
            end += 2;
            while (end < s.length() && "/?#".indexOf(s.charAt(end)) < 0) {
                end++;
            }
        }
        return s.substring(0, end).toLowerCase(Locale.ROOT) + s.substring(end);
    }

    /** The first line of a parser message, for the user. */
    public static String firstLine(String message) {
        if (message == null || message.isBlank()) {
            return "no details";
        }
        String trimmed = message.strip();
        int eol = trimmed.indexOf('\n');
        return (eol < 0 ? trimmed : trimmed.substring(0, eol)).strip();
    }

    /** Refusal for a {@code GRAPH} the query may not read. */
    public static String graphMessage(String iri) {
        return "GRAPH <" + iri + "> is not available; queries only read the project you selected"
                + " and your own draft when it is open.";
    }

    /** Whether the IRI names an engine extension (functions, property functions, Java classes). */
    public static boolean isExtensionIri(String iri) {
        // The prefixes are matched without regard to case, so "JAVA:" is refused as well.
        String lower = iri == null ? "" : iri.trim().toLowerCase(Locale.ROOT);
        for (String prefix : EXTENSION_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a function called by IRI may run: the XSD casts and XPath functions the query
     * engine implements, nothing else.
     */
    public static boolean functionAllowed(String iri) {
        // A null IRI is never allowed, and extension namespaces are refused before the namespace
        // and registry checks.
        return iri != null && !isExtensionIri(iri)
                && (iri.startsWith(XSD.NAMESPACE) || iri.startsWith(FN.NAMESPACE))
                && FunctionRegistry.getInstance().has(iri);
    }

    /** Decode codepoint escapes once; an escape that decodes into another escape is refused. */
    private static String decode(String text) {
        Matcher m = ESCAPE.matcher(text);
        // When there are no escapes, the input string itself is returned.
        if (!m.find()) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        do {
            // Eight hex digits can exceed the int range. For example, "FFFFFFFF" parses to -1,
            // which the check below rejects.
            int cp = Integer.parseUnsignedInt(m.group(1) != null ? m.group(1) : m.group(2), 16);
            if (!Character.isValidCodePoint(cp)) {
                throw new SparqlQueryRejectedException("The query has an invalid escape " + m.group() + ".");
            }
            // The decoded character may be '$' or '\', which appendReplacement would otherwise
            // treat as group syntax.
            m.appendReplacement(out, Matcher.quoteReplacement(Character.toString(cp)));
        } while (m.find());
        m.appendTail(out);
        if (ESCAPE.matcher(out).find()) {
            throw new SparqlQueryRejectedException("The query has an escape that decodes to another escape.");
        }
        return out.toString();
    }
}
