package self.research.ontology.owlEditor.service;

import org.springframework.stereotype.Component;

/**
 * Restores of stored documents. The only document store, the saved SWRL rules, is retired: rules
 * live inside the ontology now, so their changes are undone as graph changes and a document
 * restore is never run.
 */
@Component
public class DocumentRollbackActions implements RollbackActionRunner {

    static final String RETIRED = "Saved rules moved into the ontology; undo from the rule list";

    /** Whether the action restores a document of a retired store. */
    public static boolean isRetired(RollbackAction action) {
        return RollbackAction.RESTORE_DOCUMENT.equals(action.type());
    }

    @Override
    public void run(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        throw new IllegalStateException(isRetired(action) ? RETIRED : "Unknown rollback action " + action.type());
    }

    /** A retired store holds nothing to compare with. */
    @Override
    public boolean holds(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        return false;
    }
}
