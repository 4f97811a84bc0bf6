package self.research.ontology.owlEditor.service;

import org.semanticweb.owlapi.manchestersyntax.renderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLObject;

/**
 * Axioms and annotations as one line of Manchester syntax, entities named by their short
 * names, for the draft publish diff.
 */
final class AxiomPlainText {

    private AxiomPlainText() {
    }

    /** The part of an IRI after its last '#' or '/'. */
    static String shortName(String iri) {
        return MergeDraftSummary.shortName(iri);
    }

    /** An axiom of {@code entity}, without the entity's own name in front: {@code SubClassOf Animal}. */
    static String describe(OWLAxiom axiom, IRI entity) {
        String line = render(axiom);
        String own = shortName(entity.toString()) + " ";
        return line.startsWith(own) ? line.substring(own.length()) : line;
    }

    /** An ontology annotation: {@code comment "..."}. */
    static String describe(OWLAnnotation annotation) {
        return render(annotation);
    }

    /** An axiom no named entity owns, in full. */
    static String describeOther(OWLAxiom axiom) {
        return render(axiom);
    }

    private static String render(OWLObject object) {
        ManchesterOWLSyntaxOWLObjectRendererImpl renderer = new ManchesterOWLSyntaxOWLObjectRendererImpl();
        renderer.setShortFormProvider(entity -> shortName(entity.getIRI().toString()));
        return renderer.render(object).replaceAll("\\s+", " ").trim();
    }
}
