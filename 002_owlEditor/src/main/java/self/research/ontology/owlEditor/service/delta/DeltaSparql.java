package self.research.ontology.owlEditor.service.delta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;

/**
 * Writes exact deltas as SPARQL UPDATE. Blank nodes are labels ({@code _:b0}) where data is
 * inserted, and variables ({@code ?b0}) where statements holding them are deleted, since
 * DELETE DATA may not name blank nodes.
 */
public final class DeltaSparql {

    private DeltaSparql() {
    }

    /** True when every statement can be written as SPARQL: IRIs and literals SPARQL can spell, no triple terms. */
    public static boolean isRenderable(Model model) {
        for (Statement st : model) {
            for (Value v : new Value[] {st.getSubject(), st.getPredicate(), st.getObject()}) {
                boolean ok = v instanceof BNode
                        || (v instanceof IRI iri && spellable(iri))
                        || (v instanceof Literal literal && spellable(literal.getDatatype()));
                if (!ok) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The update that undoes {@code delta}: a DELETE of the inserted statements without blank
     * nodes (each removed on its own, as DELETE DATA would), one DELETE WHERE per connected
     * blank-node structure inserted, then INSERT DATA of the deleted statements. Empty when the
     * delta is.
     */
    public static String reverse(ExactDelta delta) {
        Map<BNode, Model> structures = structures(delta.inserted());
        Model ground = structures.remove(null);
        List<String> operations = new ArrayList<>();
        if (ground != null) {
            // Not DELETE DATA: RDF4J then refuses blank nodes in a later INSERT DATA of the request.
            operations.add(block("DELETE", ground, false) + " WHERE {}");
        }
        structures.values().forEach(part -> operations.add(block("DELETE WHERE", part, true)));
        if (!delta.deleted().isEmpty()) {
            operations.add(block("INSERT DATA", delta.deleted(), false));
        }
        return String.join(";\n", operations);
    }

    /** The statements of each connected blank-node structure, and those without blank nodes under null. */
    public static Map<BNode, Model> structures(Model statements) {
        Map<BNode, BNode> structure = CanonicalGraph.structures(statements);
        Map<BNode, Model> structures = new LinkedHashMap<>();
        for (Statement st : statements) {
            BNode node = st.getSubject() instanceof BNode s ? s : st.getObject() instanceof BNode o ? o : null;
            structures.computeIfAbsent(node == null ? null : structure.get(node), k -> new LinkedHashModel()).add(st);
        }
        return structures;
    }

    /**
     * One operation, {@code keyword { ... }}, with one statement a line indented by two spaces;
     * blank nodes become {@code ?bN} variables when {@code variables} is set, else {@code _:bN}.
     */
    public static String block(String keyword, Model statements, boolean variables) {
        Map<BNode, String> names = new HashMap<>();
        StringBuilder out = new StringBuilder(keyword).append(" {\n");
        for (Statement st : statements) {
            out.append("  ").append(term(st.getSubject(), names, variables))
                    .append(' ').append(term(st.getPredicate(), names, variables))
                    .append(' ').append(term(st.getObject(), names, variables)).append(" .\n");
        }
        return out.append('}').toString();
    }

    private static String term(Value v, Map<BNode, String> names, boolean variables) {
        if (v instanceof BNode b) {
            return (variables ? "?" : "_:") + names.computeIfAbsent(b, k -> "b" + names.size());
        }
        if (v instanceof Literal literal) {
            String text = '"' + literal.getLabel().replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r") + '"';
            return literal.getLanguage().map(lang -> text + "@" + lang)
                    .orElseGet(() -> text + "^^<" + literal.getDatatype().stringValue() + ">");
        }
        return "<" + v.stringValue() + ">";
    }

    private static boolean spellable(IRI iri) {
        return iri.stringValue().chars().noneMatch(c -> c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0);
    }
}
