package self.research.ontology.owlEditor.util;

import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

import self.research.ontology.owlEditor.service.OwlApiModelSnapshot;
import self.research.ontology.owlEditor.service.delta.DeltaSparql;

/**
 * Writes OWL API axioms as SPARQL UPDATE through their RDF form: one triple a line, indented by
 * two spaces. Blank nodes are {@code _:bN} labels in INSERT DATA and {@code ?bN} variables in
 * DELETE WHERE.
 */
public final class OwlAxiomSparqlWriter {

    /** Types of a declaration, which DELETE WHERE leaves alone (other axioms may use the entity). */
    private static final Set<String> DECLARED = Set.of(
            OWL.CLASS.stringValue(), OWL.OBJECTPROPERTY.stringValue(), OWL.DATATYPEPROPERTY.stringValue(),
            OWL.ANNOTATIONPROPERTY.stringValue(), OWL.NAMEDINDIVIDUAL.stringValue(), RDFS.DATATYPE.stringValue(),
            "http://www.w3.org/2003/11/swrl#Variable");

    private OwlAxiomSparqlWriter() {
    }

    /** {@code INSERT DATA} of the axioms' triples, declarations included. */
    public static String toInsertData(Set<? extends OWLAxiom> axioms) {
        return DeltaSparql.block("INSERT DATA", triples(axioms, false), false);
    }

    /** {@code DELETE WHERE} of the axioms' triples, without the declarations of the IRIs they use. */
    public static String toDeleteWhere(Set<? extends OWLAxiom> axioms) {
        return DeltaSparql.block("DELETE WHERE", triples(axioms, true), true);
    }

    /** The axioms' triples as the OWL API writes them, less the ontology header. */
    private static Model triples(Set<? extends OWLAxiom> axioms, boolean withoutDeclarations) {
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        OWLOntology ontology;
        try {
            ontology = manager.createOntology();
        } catch (OWLOntologyCreationException e) {
            throw new IllegalStateException(e);
        }
        manager.addAxioms(ontology, axioms.stream());
        Model rendered = OwlApiModelSnapshot.of(manager, ontology)
                .orElseThrow(() -> new IllegalStateException("The axioms could not be written as RDF"));
        Model kept = new LinkedHashModel();
        for (Statement st : rendered) {
            boolean typed = RDF.TYPE.equals(st.getPredicate());
            boolean header = typed && OWL.ONTOLOGY.equals(st.getObject());
            boolean declaration = typed && st.getSubject() instanceof IRI
                    && DECLARED.contains(st.getObject().stringValue());
            if (!header && !(withoutDeclarations && declaration)) {
                kept.add(st);
            }
        }
        return kept;
    }
}
