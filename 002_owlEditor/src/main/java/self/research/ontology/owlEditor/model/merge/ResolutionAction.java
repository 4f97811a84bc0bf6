package self.research.ontology.owlEditor.model.merge;

/** How one merge conflict is resolved. */
public enum ResolutionAction {
    /**
     * KEEP_SOURCE and KEEP_TARGET keep one side. MERGE combines both.
     */
    KEEP_SOURCE,
    KEEP_TARGET,
    MERGE
}
