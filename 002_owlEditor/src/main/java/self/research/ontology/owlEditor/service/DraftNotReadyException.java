package self.research.ontology.owlEditor.service;

/**
 * The user's draft copy of the project is still being made (or failed), so a draft edit cannot be
 * applied yet. Unchecked; the controllers answer it with a "try again shortly".
 */
public class DraftNotReadyException extends RuntimeException {

    public DraftNotReadyException(String message) {
        super(message);
    }
}
