/*
 * Works out, for a batch of mutation operations, which node IRIs they touch and whether any of
 * them needs the whole graph instead. Callers can filter operations by IRI, test for whole-graph
 * operations, and collect seed IRIs from each operation's IRI-bearing fields, including a hashed
 * IRI for negative property assertions. All methods are static, and every returned set keeps
 * first-seen order without duplicates.
 */
package self.research.ontology.owlEditor.service.delta;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import self.research.ontology.owlEditor.service.OntologyMutationService;

public final class ExactSeeds {

    /**
     * A create and a delete for each of six entity kinds; needsWholeGraph uses only the delete
     * half.
     */
    private static final Set<String> ENTITY_LEVEL = Set.of(
            "createClass", "deleteClass", "createObjectProperty", "deleteObjectProperty",
            "createDataProperty", "deleteDataProperty", "createAnnotationProperty",
            "deleteAnnotationProperty", "createDatatype", "deleteDatatype",
            "createIndividual", "deleteIndividual");

    private ExactSeeds() {
    }

    public static boolean isEntityLevel(String type) {
        return type != null && ENTITY_LEVEL.contains(type);
    }

    public static List<OntologyMutationService.MutationOp> eligible(List<OntologyMutationService.MutationOp> ops) {
        List<OntologyMutationService.MutationOp> eligible = new ArrayList<>();
        for (OntologyMutationService.MutationOp op : ops) {
            if (op.iri() != null && !op.iri().isBlank()) {
                eligible.add(op);
            }
        }
        return eligible;
    }

    /**
     * Returns true at the first entity delete or renameEntity, for example deleteIndividual;
     * createClass, a null type or an empty list give false.
     */
    public static boolean needsWholeGraph(List<OntologyMutationService.MutationOp> ops) {
        for (OntologyMutationService.MutationOp op : ops) {
            if ((isEntityLevel(op.type()) && op.type().startsWith("delete"))
                    || "renameEntity".equals(op.type())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks seven candidates per operation; addIfIri drops nulls and values that are not IRIs,
     * such as literals.
     */
    public static Set<String> seeds(List<OntologyMutationService.MutationOp> ops) {
        Set<String> seeds = new LinkedHashSet<>();
        for (OntologyMutationService.MutationOp op : ops) {
            addIfIri(seeds, op.iri());
            addIfIri(seeds, op.target());
            addIfIri(seeds, op.classIri());
            addIfIri(seeds, op.ancestorIri());
            addIfIri(seeds, op.value());
            addIfIri(seeds, op.oldValue());
            addIfIri(seeds, negativeAssertionIri(op));
        }
        return seeds;
    }

    /**
     * Only operations whose type starts with addGCA, or is deleteAxiom, count, and only through
     * their own IRI field.
     */
    public static Set<String> incomingSeeds(List<OntologyMutationService.MutationOp> ops) {
        Set<String> seeds = new LinkedHashSet<>();
        for (OntologyMutationService.MutationOp op : ops) {
            if (op.type() != null && (op.type().startsWith("addGCA") || "deleteAxiom".equals(op.type()))) {
                addIfIri(seeds, op.iri());
            }
        }
        return seeds;
    }

    /**
     * Returns null unless the type names a negative object or data property assertion. Otherwise
     * subject, property and target or value are joined by '|' and hashed, so equal assertions give
     * equal IRIs.
     */
    static String negativeAssertionIri(OntologyMutationService.MutationOp op) {
        String type = op.type();
        if (type == null
                || (!type.contains("NegativeObjectPropertyAssertion")
                && !type.contains("NegativeDataPropertyAssertion"))) {
            return null;
        }
        String last = type.contains("NegativeObjectPropertyAssertion") ? op.target() : op.value();
        return "http://ontology-editor.example/axiom/negativePropertyAssertion/"
                + sha256Hex(op.iri() + "|" + op.property() + "|" + last);
    }

    /** Lower-case hex SHA-256 of the UTF-8 bytes of {@code input}. */
    private static String sha256Hex(String input) {
        try {
            // The 32 digest bytes give 64 hex characters; SHA-256 is a required platform
            // algorithm, so the catch only wraps the checked exception.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike eligible, blank IRIs are kept; only nulls are skipped.
     */
    public static Set<String> groupIris(List<OntologyMutationService.MutationOp> ops) {
        Set<String> iris = new LinkedHashSet<>();
        for (OntologyMutationService.MutationOp op : ops) {
            if (op.iri() != null) {
                iris.add(op.iri());
            }
        }
        return iris;
    }

    private static void addIfIri(Set<String> seeds, String candidate) {
        if (candidate != null
                && (candidate.startsWith("http://") || candidate.startsWith("https://") || candidate.startsWith("urn:"))) {
            seeds.add(candidate);
        }
    }
}
