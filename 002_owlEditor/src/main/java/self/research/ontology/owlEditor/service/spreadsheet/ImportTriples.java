/*
 * Turns one ontology mutation op into the subject-predicate-object lines that express it in
 * N-Triples syntax. of() switches on the op's type string and appends lines to a fresh list, using
 * the helpers for labels, two-way links, IRI wrapping and literals. Every IRI passes through
 * iri(), so one IRI that fails AxiomGenerator.isSafeIri aborts the whole op with
 * IllegalArgumentException. The class keeps no state.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import self.research.ontology.owlEditor.service.OntologyMutationService;

/**
 * Serialises mutation ops into N-Triples lines.
 */
public final class ImportTriples {

    /**
     * RDF_TYPE and RDFS_LABEL are already bracketed terms used as they are, while RDFS and OWL are
     * bare namespaces that go through iri() once a local name is appended.
     */
    private static final String RDF_TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
    private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    private static final String OWL = "http://www.w3.org/2002/07/owl#";
    private static final String RDFS_LABEL = "<http://www.w3.org/2000/01/rdf-schema#label>";

    private ImportTriples() {
    }

    public static List<String> of(OntologyMutationService.MutationOp op) {
        final List<String> t = new ArrayList<>();
        // The subject is wrapped before the switch, so an unsafe op IRI throws even for an op type
        // the switch would ignore.
        final String s = iri(op.iri());
        switch (op.type()) {
            case "createClass" -> {
                t.add(s + " " + RDF_TYPE + " " + iri(OWL + "Class"));
                label(t, s, op.label());
                if (OntologyMutationService.isRealParentClass(op.parent())) {
                    t.add(s + " " + iri(RDFS + "subClassOf") + " " + iri(op.parent()));
                }
            }
            case "createIndividual" -> {
                t.add(s + " " + RDF_TYPE + " " + iri(OWL + "NamedIndividual"));
                label(t, s, op.label());
                t.add(s + " " + RDF_TYPE + " " + iri(op.classIri()));
            }
            case "createObjectProperty", "createDataProperty", "createAnnotationProperty" -> {
                // Maps the three property op types to their OWL class names, so createDataProperty
                // gives owl:DatatypeProperty.
                final String kind = switch (op.type()) {
                    case "createObjectProperty" -> "ObjectProperty";
                    case "createDataProperty" -> "DatatypeProperty";
                    default -> "AnnotationProperty";
                };
                t.add(s + " " + RDF_TYPE + " " + iri(OWL + kind));
                label(t, s, op.label());
                // No subPropertyOf line is written when the parent is null, empty or the top
                // object or data property.
                if (isRealParentProperty(op.parent())) {
                    t.add(s + " " + iri(RDFS + "subPropertyOf") + " " + iri(op.parent()));
                }
            }
            case "createDatatype" -> {
                t.add(s + " " + RDF_TYPE + " " + iri(RDFS + "Datatype"));
                label(t, s, op.label());
            }
            case "addClassAssertion" -> t.add(s + " " + RDF_TYPE + " " + iri(op.classIri()));
            case "addAnnotation", "addDataPropertyAssertion" -> {
                t.add(s + " " + iri(op.property()) + " "
                      + literal(op.value(), op.language(), op.datatype()));
            }
            case "addObjectPropertyAssertion" -> t.add(s + " " + iri(op.property()) + " " + iri(op.target()));
            case "addSubClassOf" -> t.add(s + " " + iri(RDFS + "subClassOf") + " " + iri(op.target()));
            case "addEquivalentClass" -> t.add(s + " " + iri(OWL + "equivalentClass") + " " + iri(op.target()));
            case "addDisjointWith" -> t.add(s + " " + iri(OWL + "disjointWith") + " " + iri(op.target()));
            case "addSubPropertyOf" -> t.add(s + " " + iri(RDFS + "subPropertyOf") + " " + iri(op.target()));
            case "addPropertyDomain" -> t.add(s + " " + iri(RDFS + "domain") + " " + iri(op.target()));
            case "addPropertyRange" -> t.add(s + " " + iri(RDFS + "range") + " " + iri(op.target()));
            // The target names the characteristic's class, so the line is another rdf:type
            // statement.
            case "addCharacteristic" -> t.add(s + " " + RDF_TYPE + " " + iri(op.target()));
            case "addSameIndividual" -> symmetric(t, op, OWL + "sameAs");
            case "addDifferentIndividual" -> symmetric(t, op, OWL + "differentFrom");
            case "addInverseProperty" -> symmetric(t, op, OWL + "inverseOf");
            // Unknown op types return an empty list instead of failing.
            default -> {
            }
        }
        return t;
    }

    /**
     * Writes the relation in both directions, so sameAs between A and B gives A sameAs B and B
     * sameAs A.
     */
    private static void symmetric(List<String> t, OntologyMutationService.MutationOp op, String predicate) {
        t.add(iri(op.iri()) + " " + iri(predicate) + " " + iri(op.target()));
        t.add(iri(op.target()) + " " + iri(predicate) + " " + iri(op.iri()));
    }

    private static void label(List<String> t, String subject, String label) {
        // A null or whitespace-only label adds no line.
        if (label != null && !label.isBlank()) {
            t.add(subject + " " + RDFS_LABEL + " " + literal(label, null, null));
        }
    }

    private static boolean isRealParentProperty(String parent) {
        return parent != null && !parent.isEmpty()
               && !parent.contains("topObjectProperty") && !parent.contains("topDataProperty");
    }

    private static String iri(String iri) {
        if (!AxiomGenerator.isSafeIri(iri)) {
            throw new IllegalArgumentException("Unsafe IRI in import: " + iri);
        }
        return "<" + iri + ">";
    }

    /**
     * A null value becomes the empty literal.
     */
    public static String literal(String value, String language, String datatype) {
        final String v = value == null ? "" : value;
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled; a"b becomes "a\"b".
        final String escaped = v.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        final String base = "\"" + escaped + "\"";
        // A language tag wins over a datatype, and the datatype is then dropped.
        if (language != null && !language.isBlank()) {
            if (!AxiomGenerator.LANGUAGE_TAG.matcher(language.trim()).matches()) {
                throw new IllegalArgumentException("Unsafe language tag in import: " + language);
            }
            // The tag is trimmed and lower-cased, so " EN " gives "@en".
            return base + "@" + language.trim().toLowerCase(Locale.ROOT);
        }
        if (datatype != null && !datatype.isBlank()) {
            // The datatype IRI gets the same safety check as any other IRI.
            return base + "^^" + iri(datatype);
        }
        return base;
    }
}
