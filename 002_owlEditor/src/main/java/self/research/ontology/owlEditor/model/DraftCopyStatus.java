package self.research.ontology.owlEditor.model;

/** How far the copy of the main graph into a user's draft has got. */
public enum DraftCopyStatus {
    /**
     * Only READY drafts are read. PENDING and FAILED fall back to the main graph.
     */
    PENDING,
    READY,
    FAILED
}
