package self.research.ontology.owlEditor.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.semanticweb.owlapi.formats.RDFXMLDocumentFormat;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLImportsDeclaration;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary;

import self.research.ontology.owlEditor.service.delta.CanonicalGraph;
import self.research.ontology.owlEditor.service.delta.DeltaSparql;
import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * The exact difference between the ontology's axioms before and after an operation,
 * expressed as the triples to delete and the triples to insert.
 */
@Slf4j
final class AxiomDelta {

    /**
     * Snapshot of an ontology before an operation, held in fresh sets so later edits to the live
     * ontology leave it unchanged.
     */
    record Before(Set<OWLAxiom> axioms,
                  Set<String> entityIris,
                  Set<OWLAnnotation> annotations,
                  Set<String> imports) {}

    private static final String RDF_TYPE =
            "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

    /**
     * The entity kinds a declaration can assert.
     */
    private static final Set<String> DECLARED_TYPES = Set.of(
            OWLRDFVocabulary.OWL_CLASS.getIRI().toString(),
            OWLRDFVocabulary.OWL_OBJECT_PROPERTY.getIRI().toString(),
            OWLRDFVocabulary.OWL_DATA_PROPERTY.getIRI().toString(),
            OWLRDFVocabulary.OWL_ANNOTATION_PROPERTY.getIRI().toString(),
            OWLRDFVocabulary.OWL_NAMED_INDIVIDUAL.getIRI().toString(),
            OWLRDFVocabulary.RDFS_DATATYPE.getIRI().toString());

    private AxiomDelta() {}

    /**
     * Entity IRIs are kept as strings so they can be matched against parsed RDF subjects when
     * dropping declarations.
     */
    static Before capture(OWLOntology ontology) {
        Set<String> iris = new HashSet<>();
        for (OWLEntity entity : ontology.getSignature()) {
            iris.add(entity.getIRI().toString());
        }
        return new Before(new HashSet<>(ontology.getAxioms()), iris,
                new HashSet<>(ontology.getAnnotations()), importsOf(ontology));
    }

    private static Set<String> importsOf(OWLOntology ontology) {
        Set<String> imports = new HashSet<>();
        for (OWLImportsDeclaration declaration : ontology.getImportsDeclarations()) {
            imports.add(declaration.getIRI().toString());
        }
        return imports;
    }

    /**
     * @return the exact delta, or empty when nothing changed, the change cannot be rendered
     *         as SPARQL UPDATE, it takes more than {@code maxTriples}, or it could not be computed
     */
    static Optional<ExactDelta> between(OWLOntologyManager manager, Before before,
                                        OWLOntology after, int maxTriples) {
        Set<OWLAxiom> afterAxioms = new HashSet<>(after.getAxioms());

        Set<OWLAxiom> added = new HashSet<>(afterAxioms);
        added.removeAll(before.axioms());

        Set<OWLAxiom> removed = new HashSet<>(before.axioms());
        removed.removeAll(afterAxioms);

        // Ontology annotations and imports are not axioms, so header changes are compared separately.
        Set<OWLAnnotation> afterAnnotations = new HashSet<>(after.getAnnotations());
        Set<String> afterImports = importsOf(after);
        boolean headerChanged = !afterAnnotations.equals(before.annotations())
                || !afterImports.equals(before.imports());

        if (added.isEmpty() && removed.isEmpty() && !headerChanged) return Optional.empty();
        // Early bound on axiom count, summed as long to avoid int overflow. One axiom can render
        // to several triples, so the triple count is checked again below.
        if ((long) added.size() + removed.size() > maxTriples) return Optional.empty();

        // Declarations of entities that already exist on the other side are dropped when rendering.
        Set<String> afterIris = new HashSet<>();
        for (OWLEntity entity : after.getSignature()) {
            afterIris.add(entity.getIRI().toString());
        }

        try {
            // Declarations are filtered against the opposite side. An inserted declaration is
            // dropped if the entity existed before, and a deleted one is dropped if the entity
            // still exists after.
            Model inserted = render(manager, added, before.entityIris());
            Model deleted = render(manager, removed, afterIris);

            if (headerChanged) {
                // No named ontology IRI: the header cannot be expressed.
                if (after.getOntologyID().isAnonymous()) return Optional.empty();
                // The ID is not anonymous here, so the ontology IRI is present.
                String subject = after.getOntologyID().getOntologyIRI().get().toString();
                // Add only the annotations and imports that differ.
                if (!addHeader(inserted, subject,
                        minus(afterAnnotations, before.annotations()),
                        minus(afterImports, before.imports()))
                        || !addHeader(deleted, subject,
                        minus(before.annotations(), afterAnnotations),
                        minus(before.imports(), afterImports))) {
                    // An annotated annotation, or a value that is neither an IRI nor a literal.
                    return Optional.empty();
                }
            }

            // Second bound, on the triples actually produced.
            if (inserted.size() + deleted.size() > maxTriples
                    || !DeltaSparql.isRenderable(inserted)
                    || !DeltaSparql.isRenderable(deleted)) {
                return Optional.empty();
            }

            ExactDelta delta = new ExactDelta(
                    CanonicalGraph.canonicalise(deleted), CanonicalGraph.canonicalise(inserted));
            // Rendering can leave nothing, such as when the only changes were declarations
            // filtered out above.
            return delta.isEmpty() ? Optional.empty() : Optional.of(delta);
        } catch (Exception e) {
            log.warn("[UNDO] Could not work out the exact axiom changes: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Set difference on a copy; neither argument is modified.
     */
    private static <T> Set<T> minus(Set<T> all, Set<T> others) {
        Set<T> result = new HashSet<>(all);
        result.removeAll(others);
        return result;
    }

    /**
     * Adds the ontology header for one direction of the diff. Returns {@code false} for an
     * annotation that carries its own annotations or whose value is neither an IRI nor a literal.
     */
    private static boolean addHeader(Model model, String ontologyIri,
                                     Set<OWLAnnotation> annotations, Set<String> imports) {
        ValueFactory values = SimpleValueFactory.getInstance();
        org.eclipse.rdf4j.model.IRI subject = values.createIRI(ontologyIri);

        for (String imported : imports) {
            model.add(subject,
                    values.createIRI(OWLRDFVocabulary.OWL_IMPORTS.getIRI().toString()),
                    values.createIRI(imported));
        }
        for (OWLAnnotation annotation : annotations) {
            // Annotations on an annotation cannot be written as a single triple on the ontology
            // IRI.
            if (!annotation.getAnnotations().isEmpty()) return false;
            final Value value;
            if (annotation.getValue() instanceof IRI iri) {
                value = values.createIRI(iri.toString());
            } else if (annotation.getValue() instanceof OWLLiteral literal) {
                // A language-tagged literal carries its tag. Any other literal carries its
                // datatype IRI.
                value = literal.hasLang()
                        ? values.createLiteral(literal.getLiteral(), literal.getLang())
                        : values.createLiteral(literal.getLiteral(),
                                values.createIRI(literal.getDatatype().getIRI().toString()));
            } else {
                // An OWLAnonymousIndividual value has no IRI to carry it.
                return false;
            }
            model.add(subject, values.createIRI(annotation.getProperty().getIRI().toString()),
                    value);
        }
        return true;
    }

    /**
     * The triples a set of axioms asserts, rendered through a throw-away ontology that is
     * removed before returning. Ontology headers and declarations of existing entities are dropped.
     */
    private static Model render(OWLOntologyManager manager, Set<OWLAxiom> axioms,
                                Set<String> existingEntities) throws Exception {
        // An empty direction needs no serialisation.
        if (axioms.isEmpty()) return new LinkedHashModel();

        // Temporary ontology in the caller's manager. It is removed in finally, so it does not
        // stay registered even when saving or parsing throws.
        OWLOntology part = manager.createOntology(axioms);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            manager.saveOntology(part, new RDFXMLDocumentFormat(), out);
            Model parsed = Rio.parse(
                    new ByteArrayInputStream(out.toByteArray()), "", RDFFormat.RDFXML);
            Model kept = new LinkedHashModel();
            for (Statement statement : parsed) {
                // The header triple belongs to the throw-away ontology, not to the change.
                if (isHeader(statement)) continue;
                if (isDeclarationOfExisting(statement, existingEntities)) continue;
                kept.add(statement);
            }
            return kept;
        } finally {
            manager.removeOntology(part);
        }
    }

    private static boolean isHeader(Statement statement) {
        return RDF_TYPE.equals(statement.getPredicate().stringValue())
                && OWLRDFVocabulary.OWL_ONTOLOGY.getIRI().toString()
                        .equals(statement.getObject().stringValue());
    }

    /**
     * Is this a declaration of an entity that already existed, rather than a real change?
     * A blank-node subject is never treated as one.
     */
    private static boolean isDeclarationOfExisting(Statement statement, Set<String> existingEntities) {
        return RDF_TYPE.equals(statement.getPredicate().stringValue())
                && DECLARED_TYPES.contains(statement.getObject().stringValue())
                && statement.getSubject().isIRI()
                && existingEntities.contains(statement.getSubject().stringValue());
    }
}
