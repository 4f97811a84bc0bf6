package self.research.ontology.owlEditor.service;

/**
 * Thrown when a merge is too large to be applied inside a private draft. The
 * caller may publish or discard the draft, or merge in public mode instead.
 */
public class DraftMergeTooLargeException extends IllegalStateException {
    /**
     * The message names all three ways out, so the user can act on it directly.
     */
    public DraftMergeTooLargeException() {
        super("This merge is too large to apply inside a private draft. Publish or discard your draft, or merge in public mode.");
    }
}
