/*
 * Checks a batch of mutation operations before they are applied and returns a readable message for
 * the first problem found, or empty. firstProblem walks the operations in order. For each one it
 * runs the '#' check on the IRI of create operations, then a character check on every IRI-bearing
 * field, then checks the language tag and the datatype. It returns at the first problem, so later
 * operations are not examined.
 */
package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Checks the IRIs, language tags and datatypes of mutation operations
 * character by character before they are applied.
 */
public final class MutationIriGuard {

    /**
     * Characters rejected anywhere in an IRI, on top of the space and control characters at or
     * below 0x20.
     */
    private static final String FORBIDDEN = "<>\"{}|\\^`";

    /**
     * A letters-only first subtag of 1 to 8 characters, then any number of hyphenated alphanumeric
     * subtags of 1 to 8; "en-US" passes, while "en-" fails because of its empty subtag.
     */
    private static final Pattern LANGUAGE_TAG =
            Pattern.compile("[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*");
    /**
     * A prefixed name such as "xsd:string": a letter, then letters, digits, '_', '.' or '-', a
     * colon and a local part that may be empty.
     */
    private static final Pattern PREFIXED_NAME =
            Pattern.compile("[A-Za-z][A-Za-z0-9_.-]*:[A-Za-z0-9_.-]*");

    private MutationIriGuard() {}

    /**
     * The first problem of the whole batch, or empty when the operations may be
     * applied.
     */
    public static Optional<String> firstProblem(List<OntologyMutationService.MutationOp> ops) {
        if (ops == null) return Optional.empty();
        for (OntologyMutationService.MutationOp op : ops) {
            if (op == null) continue;
            // The '#' check applies only to create operations with a non-null IRI, since problem
            // dereferences its argument.
            if (op.type() != null && op.type().startsWith("create") && op.iri() != null) {
                Optional<String> problem = problem(op.iri());
                if (problem.isPresent()) return problem;
            }
            // Null entries among these fields pass, because forbiddenCharacter returns empty for
            // null.
            for (String iri : new String[]{op.iri(), op.parent(), op.property(),
                    op.target(), op.classIri(), op.ancestorIri()}) {
                Optional<String> problem = forbiddenCharacter(iri);
                if (problem.isPresent()) return problem;
            }
            // A blank tag is allowed. The tag is trimmed before matching, but the message quotes
            // the untrimmed value.
            if (op.language() != null && !op.language().isBlank()
                    && !LANGUAGE_TAG.matcher(op.language().trim()).matches()) {
                return Optional.of("The language tag \"" + op.language() + "\" is not valid.");
            }
            String datatype = op.datatype();
            if (datatype != null && !datatype.isBlank()) {
                // A datatype starting with "http" counts as a full IRI and only gets the character
                // check; anything else must match PREFIXED_NAME.
                Optional<String> problem = datatype.startsWith("http")
                        ? forbiddenCharacter(datatype)
                        : PREFIXED_NAME.matcher(datatype).matches()
                                ? Optional.empty()
                                : Optional.of("The datatype \"" + datatype + "\" is not valid.");
                if (problem.isPresent()) return problem;
            }
        }
        return Optional.empty();
    }

    static Optional<String> problem(String iri) {
        // indexOf and lastIndexOf differ only when two or more '#' occur: for "a#b#c" they give 1
        // and 3, while "a#b" gives 1 and 1 and passes.
        if (iri.indexOf('#') != iri.lastIndexOf('#')) {
            return Optional.of("The IRI \"" + iri + "\" contains more than one '#'. Use a "
                    + "single '#' between the ontology IRI and the name.");
        }
        return forbiddenCharacter(iri);
    }

    private static Optional<String> forbiddenCharacter(String iri) {
        if (iri == null) return Optional.empty();
        for (char c : iri.toCharArray()) {
            if (c <= 0x20 || FORBIDDEN.indexOf(c) >= 0) {
                return Optional.of("The IRI \"" + iri + "\" contains a character that is not allowed "
                        + "in an IRI (" + (c <= 0x20 ? "space or control character" : "'" + c + "'") + ").");
            }
        }
        return Optional.empty();
    }
}
