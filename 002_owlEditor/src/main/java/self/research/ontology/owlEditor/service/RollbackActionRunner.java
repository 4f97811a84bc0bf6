package self.research.ontology.owlEditor.service;

/**
 * Applies a durable rollback action to a project, or to a user's draft of it.
 */
public interface RollbackActionRunner {
    /**
     * holds() takes the same arguments, so it answers for exactly what run() would apply.
     */
    void run(String projectId, RollbackAction action, boolean draft, String draftOwner);

    /**
     * Whether the action may be applied to this project or draft now.
     */
    boolean holds(String projectId, RollbackAction action, boolean draft, String draftOwner);
}
