package self.research.ontology.owlEditor.service;

/**
 * Applies a durable rollback action on behalf of a user.
 */
public interface RollbackActionRunner {
    void run(String userId, RollbackAction action, boolean undo, String changeId);

    /**
     * Whether the action may be applied for this user now.
     */
    boolean holds(String userId, RollbackAction action, boolean undo, String changeId);
}
