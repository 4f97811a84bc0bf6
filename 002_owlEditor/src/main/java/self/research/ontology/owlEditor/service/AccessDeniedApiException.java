package self.research.ontology.owlEditor.service;

/**
 * Thrown when a request is refused. Carries the full {@link AccessDenial} — status and
 * message — so the response can be rendered from it.
 */
public class AccessDeniedApiException extends RuntimeException {

    /**
     * Transient since AccessDenial is not Serializable; a deserialized copy returns null from
     * denial().
     */
    private final transient AccessDenial denial;

    public AccessDeniedApiException(AccessDenial denial) {
        super(denial.message());
        this.denial = denial;
    }

    public AccessDenial denial() {
        return denial;
    }
}
