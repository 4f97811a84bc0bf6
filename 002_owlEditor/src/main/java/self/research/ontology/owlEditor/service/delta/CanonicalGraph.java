package self.research.ontology.owlEditor.service.delta;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

import self.research.ontology.owlEditor.service.Limit;

/**
 * Canonical blank-node labels: every blank node is renamed after a hash of its structure, so two
 * graphs that differ only in blank-node labels come out equal, statement for statement.
 *
 * <p>Labels are refined round by round ({@link Limit#CANONICAL_ROUNDS} at most) from the
 * statements around each blank node, one structure at a time; blank nodes still alike afterwards
 * are told apart one at a time and refined again, and copies of a structure are numbered apart.
 * Each label also hashes its whole structure (the blank nodes joined to it), so any change to a
 * structure relabels all of it, and only it.</p>
 */
public final class CanonicalGraph {

    private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

    private CanonicalGraph() {
    }

    /** A copy of {@code model} (contexts dropped) with canonical blank-node labels. */
    public static Model canonicalise(Model model) {
        Map<BNode, Model> parts = DeltaSparql.structures(model);
        parts.remove(null);
        // Each structure is labelled on its own, so a change in one never relabels another.
        Map<BNode, String> colour = new HashMap<>();
        Map<BNode, BNode> structure = new HashMap<>();
        // A change anywhere in a structure relabels all of it, so deltas hold whole structures.
        Map<BNode, List<String>> members = new HashMap<>();
        parts.forEach((root, part) -> colours(part).forEach((b, c) -> {
            colour.put(b, c);
            structure.put(b, root);
            members.computeIfAbsent(root, k -> new ArrayList<>()).add(c);
        }));
        Map<BNode, String> whole = new HashMap<>();
        Map<String, Integer> copies = new HashMap<>();
        members.forEach((root, all) -> {
            all.sort(null);
            String hashed = hash(String.join(",", all));
            // Copies of one structure are numbered apart.
            int copy = copies.merge(hashed, 1, Integer::sum) - 1;
            whole.put(root, copy == 0 ? hashed : hash(hashed + "*" + copy));
        });
        Map<BNode, String> label = new HashMap<>();
        colour.forEach((b, c) -> label.put(b, "c" + hash(c + "|" + whole.get(structure.get(b))).substring(0, 32)));
        Model out = new LinkedHashModel();
        for (Statement st : model) {
            out.add((Resource) relabel(st.getSubject(), label), st.getPredicate(), relabel(st.getObject(), label));
        }
        return out;
    }

    /** Labels of one structure's blank nodes: refined, then alike nodes told apart one at a time. */
    private static Map<BNode, String> colours(Iterable<Statement> blank) {
        Map<BNode, String> colour = new HashMap<>();
        for (Statement st : blank) {
            for (Value v : new Value[] {st.getSubject(), st.getObject()}) {
                if (v instanceof BNode b) {
                    colour.put(b, "");
                }
            }
        }
        colour = refine(blank, colour);
        for (List<BNode> tied = tied(colour); tied != null; tied = tied(colour)) {
            colour.put(tied.get(0), hash(colour.get(tied.get(0)) + "*0"));
            colour = refine(blank, colour);
        }
        return colour;
    }

    /** Each blank node's structure (blank nodes joined by statements), named by one of its nodes. */
    static Map<BNode, BNode> structures(Iterable<Statement> statements) {
        Map<BNode, BNode> parent = new HashMap<>();
        for (Statement st : statements) {
            if (st.getSubject() instanceof BNode s) {
                parent.putIfAbsent(s, s);
            }
            if (st.getObject() instanceof BNode o) {
                parent.putIfAbsent(o, o);
                if (st.getSubject() instanceof BNode s) {
                    parent.put(find(o, parent), find(s, parent));
                }
            }
        }
        Map<BNode, BNode> structure = new HashMap<>();
        parent.keySet().forEach(b -> structure.put(b, find(b, parent)));
        return structure;
    }

    private static BNode find(BNode node, Map<BNode, BNode> parent) {
        while (!parent.get(node).equals(node)) {
            parent.put(node, parent.get(parent.get(node)));
            node = parent.get(node);
        }
        return node;
    }

    /** Rounds of refinement until the number of distinct labels stops growing. */
    private static Map<BNode, String> refine(Iterable<Statement> blank, Map<BNode, String> colour) {
        int classes = new HashSet<>(colour.values()).size();
        for (int round = 0; round < Limit.CANONICAL_ROUNDS.value(); round++) {
            Map<BNode, List<String>> around = new HashMap<>();
            for (Statement st : blank) {
                String p = st.getPredicate().stringValue();
                if (st.getSubject() instanceof BNode s) {
                    around.computeIfAbsent(s, k -> new ArrayList<>()).add("+" + p + " " + term(st.getObject(), colour));
                }
                if (st.getObject() instanceof BNode o) {
                    around.computeIfAbsent(o, k -> new ArrayList<>()).add("-" + p + " " + term(st.getSubject(), colour));
                }
            }
            Map<BNode, String> next = new HashMap<>();
            for (Map.Entry<BNode, String> e : colour.entrySet()) {
                List<String> parts = around.getOrDefault(e.getKey(), new ArrayList<>());
                parts.sort(null);
                next.put(e.getKey(), hash(e.getValue() + "|" + String.join("\n", parts)));
            }
            colour = next;
            int now = new HashSet<>(colour.values()).size();
            if (now == classes) {
                break;
            }
            classes = now;
        }
        return colour;
    }

    /** The blank nodes of the smallest label shared by several, or null when all labels differ. */
    private static List<BNode> tied(Map<BNode, String> colour) {
        Map<String, List<BNode>> byColour = new TreeMap<>();
        colour.forEach((b, c) -> byColour.computeIfAbsent(c, k -> new ArrayList<>()).add(b));
        return byColour.values().stream().filter(l -> l.size() > 1).findFirst().orElse(null);
    }

    private static String term(Value v, Map<BNode, String> colour) {
        return v instanceof BNode b ? "_:" + colour.get(b) : v.toString();
    }

    private static Value relabel(Value v, Map<BNode, String> label) {
        return v instanceof BNode b ? VF.createBNode(label.get(b)) : v;
    }

    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
