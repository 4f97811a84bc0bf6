package self.research.ontology.owlEditor.service;

/** A user's SPARQL refused before it runs; the message is safe to return to the user. */
public class SparqlQueryRejectedException extends RuntimeException {

    public SparqlQueryRejectedException(String message) {
        super(message);
    }
}
