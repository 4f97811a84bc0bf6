package self.research.ontology.owlEditor.service.infer;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.semanticweb.owlapi.model.HasIRI;
import org.semanticweb.owlapi.model.OWLLiteral;

/** Converts OWLAPI entities and literals to RDF4J terms and holds the vocabulary IRIs used for them. */
final class RdfTerms {

    static final ValueFactory VF = SimpleValueFactory.getInstance();

    static final IRI TYPE = RDF.TYPE;

    static final IRI SUB_CLASS = RDFS.SUBCLASSOF;

    static final IRI SUB_PROPERTY = RDFS.SUBPROPERTYOF;

    static final IRI EQUIVALENT_CLASS = OWL.EQUIVALENTCLASS;

    static final IRI EQUIVALENT_PROPERTY = OWL.EQUIVALENTPROPERTY;

    static final IRI SAME_AS = OWL.SAMEAS;

    static final IRI DIFFERENT_FROM = OWL.DIFFERENTFROM;

    static final IRI THING = OWL.THING;

    static final IRI NOTHING = OWL.NOTHING;

    private RdfTerms() {}

    static IRI iri(HasIRI entity) {
        // The IRI string is passed through unchanged.
        return VF.createIRI(entity.getIRI().toString());
    }

    static Statement triple(IRI s, IRI p, Value o) {
        return VF.createStatement(s, p, o);
    }

    /**
     * Converts an OWLAPI literal to an RDF4J literal. Language-tagged literals keep their tag; an
     * {@code rdf:PlainLiteral} without a tag becomes an {@code xsd:string} literal; anything else keeps its
     * datatype.
     */
    static Value literal(OWLLiteral literal) {
        if (literal.hasLang()) {
            // A tagged literal keeps its lexical form and tag; no datatype is given.
            return VF.createLiteral(literal.getLiteral(), literal.getLang());
        }
        String datatype = literal.getDatatype().getIRI().toString();
        // rdf:PlainLiteral is an OWL datatype, while RDF stores untagged strings as xsd:string.
        // Mapping it lets these literals equal the asserted ones, so the store builder's duplicate
        // check finds them.
        if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral".equals(datatype)) {
            datatype = XSD.STRING.stringValue();
        }
        return VF.createLiteral(literal.getLiteral(), VF.createIRI(datatype));
    }
}
