package self.research.ontology.owlEditor.service.infer;

/**
 * Signals that the ontology is inconsistent; carries an explanation of the contradiction.
 */
public class InconsistentOntologyException extends RuntimeException {

    private final String explanation;

    /**
     * The explanation is held apart from the message, and explanation() returns it unchanged.
     */
    public InconsistentOntologyException(String message, String explanation) {
        super(message);
        this.explanation = explanation;
    }

    /** The contradiction explanation. */
    public String explanation() {
        return explanation;
    }
}
