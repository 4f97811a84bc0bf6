package self.research.ontology.owlEditor.util;

import java.util.regex.Pattern;

/**
 * Checks values before they are written into SPARQL text.
 */
public final class SparqlSafety {

    /** An absolute IRI: a scheme, then nothing that may not stand between {@code <} and {@code >}. */
    private static final Pattern SAFE_IRI =
            Pattern.compile("[A-Za-z][A-Za-z0-9+.\\-]*:[^<>\"{}|^`\\\\\\x00-\\x20]*");

    private SparqlSafety() {}

    /**
     * The IRI itself when it may be written between {@code <} and {@code >}.
     *
     * @throws IllegalArgumentException when it is blank, relative, or holds a character an IRI
     *         reference may not hold (spaces, controls, {@code <>"{}|^`\})
     */
    public static String safeIri(String iri) {
        // The null test comes first so null is refused with the same exception. matches() needs
        // the whole string to fit, so one bad character anywhere refuses it.
        if (iri == null || !SAFE_IRI.matcher(iri).matches()) {
            throw new IllegalArgumentException("Not a safe IRI: " + iri);
        }
        return iri;
    }
}
