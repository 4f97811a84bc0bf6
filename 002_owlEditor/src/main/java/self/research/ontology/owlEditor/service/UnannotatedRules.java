/*
 * Gives SWRL rules identities that ignore their annotations. hashId derives a stable id from the
 * text of the annotation-free axiom. shape builds a normalized string so rules can be compared
 * regardless of atom order and variable names.
 */
package self.research.ontology.owlEditor.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import org.semanticweb.owlapi.model.SWRLRule;

public final class UnannotatedRules {

    private UnannotatedRules() {}

    public static String hashId(SWRLRule rule) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(rule.getAxiomWithoutAnnotations().toString()
                    .getBytes(StandardCharsets.UTF_8));
            // Only the first 8 digest bytes are used, so the id is "rule-" followed by 16 hex
            // digits.
            return "rule-" + HexFormat.of().formatHex(bytes, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String shape(SWRLRule rule) {
        SWRLRule bare = rule.getAxiomWithoutAnnotations();
        // Sorting the body and head atoms separately makes the shape independent of atom order,
        // while still keeping body and head apart around "->".
        List<String> body = bare.body().map(Object::toString).map(UnannotatedRules::flatten).sorted().toList();
        List<String> head = bare.head().map(Object::toString).map(UnannotatedRules::flatten).sorted().toList();
        return String.join(",", body) + "->" + String.join(",", head);
    }

    private static String flatten(String atom) {
        // Every variable IRI collapses to "?v", so rules that differ only in variable names get
        // the same shape. Runs of whitespace become single spaces.
        return atom.replaceAll("Variable\\(<[^>]*>\\)", "?v").replaceAll("\\s+", " ");
    }
}
