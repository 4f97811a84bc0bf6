package self.research.ontology.owlEditor.service.owlapi;

import org.semanticweb.owlapi.manchestersyntax.renderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDocumentFormat;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.PrefixManager;
import org.semanticweb.owlapi.util.DefaultPrefixManager;

/**
 * Renders OWL API objects for queries and listings.
 */
public final class OwlApiQuerySupport {

    private OwlApiQuerySupport() {}

    /**
     * {@code ce} in Manchester syntax on one line, entities named by the ontology document's
     * prefixes (the default prefix without its colon), or in full as {@code <iri>}.
     */
    public static String classExpressionToManchester(OWLOntology ontology, OWLClassExpression ce) {
        OWLDocumentFormat format = ontology.getFormat();
        PrefixManager prefixes = format != null && format.isPrefixOWLDocumentFormat()
                ? format.asPrefixOWLDocumentFormat()
                : new DefaultPrefixManager();
        ManchesterOWLSyntaxOWLObjectRendererImpl renderer = new ManchesterOWLSyntaxOWLObjectRendererImpl();
        renderer.setShortFormProvider(entity -> shortForm(prefixes, entity.getIRI()));
        return renderer.render(ce).replaceAll("\\s+", " ").trim();
    }

    private static String shortForm(PrefixManager prefixes, IRI iri) {
        String prefixed = prefixes.getPrefixIRI(iri);
        if (prefixed == null) {
            return "<" + iri + ">";
        }
        return prefixed.startsWith(":") ? prefixed.substring(1) : prefixed;
    }
}
