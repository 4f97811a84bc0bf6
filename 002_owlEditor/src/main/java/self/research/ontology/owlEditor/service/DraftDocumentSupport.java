package self.research.ontology.owlEditor.service;

/**
 * A store of per-user draft rows kept beside the draft graph: publishing the draft folds the
 * user's rows into the shared set, discarding it drops them.
 */
public interface DraftDocumentSupport {

    /** Folds {@code userId}'s draft rows of the project into the shared set. */
    void promote(String projectId, String userId);

    /** Drops {@code userId}'s draft rows of the project. */
    void discard(String projectId, String userId);
}
