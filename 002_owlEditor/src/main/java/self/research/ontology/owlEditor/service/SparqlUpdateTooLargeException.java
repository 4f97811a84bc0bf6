package self.research.ontology.owlEditor.service;

/** Update text over the size limit. */
public class SparqlUpdateTooLargeException extends SparqlQueryRejectedException {

	/**
	 * As a subclass it is also caught wherever SparqlQueryRejectedException is handled.
	 */
	public SparqlUpdateTooLargeException(String message) {

		super(message);

	}

}
