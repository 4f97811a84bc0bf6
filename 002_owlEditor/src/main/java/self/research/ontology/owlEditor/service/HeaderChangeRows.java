package self.research.ontology.owlEditor.service;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLImportsDeclaration;

/**
 * Plain-text values of the ontology header rows of the draft publish diff.
 */
final class HeaderChangeRows {

    private HeaderChangeRows() {
    }

    /** The IRI as text, or null when the field is unset. */
    static String text(IRI value) {
        return value == null ? null : value.toString();
    }

    /** The name a header field key is shown under. */
    static String label(String key) {
        return OntologyHeaderMerge.VERSION_IRI.equals(key) ? "Version IRI" : "Ontology IRI";
    }

    /** The IRI as shown in a conflict row, {@code (none)} when unset. */
    static String shown(IRI value) {
        return value == null ? "(none)" : value.toString();
    }

    /** The imported ontology's IRI. */
    static String importText(OWLImportsDeclaration declaration) {
        return declaration.getIRI().toString();
    }

    /** One line per entry, sorted. */
    static <T> String joined(Set<T> entries, Function<T, String> text) {
        return entries.stream().map(text).sorted().collect(Collectors.joining("\n"));
    }
}
