/*
 * Sends each rollback action to one of four runners chosen by its type string. Both applying an
 * action and checking whether it holds go through the same choice, so a check always asks the
 * runner that would apply that action. As the Spring primary bean, it is picked over the other
 * runners where one runner is injected.
 */
package self.research.ontology.owlEditor.service;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * The production {@link RollbackActionRunner}: dispatch on the action type to the
 * surface's own runner.
 */
@Primary
@Component
public class CompositeRollbackActions implements RollbackActionRunner {

    private final PrefixRollbackActions prefixActions;
    private final DocumentRollbackActions documentActions;
    private final StoredFileRollbackActions fileActions;
    private final MergeCheckpointRollbackActions mergeActions;

    public CompositeRollbackActions(
            PrefixRollbackActions prefixActions,
            DocumentRollbackActions documentActions,
            StoredFileRollbackActions fileActions,
            MergeCheckpointRollbackActions mergeActions) {
        this.prefixActions = prefixActions;
        this.documentActions = documentActions;
        this.fileActions = fileActions;
        this.mergeActions = mergeActions;
    }

    @Override
    public void run(String projectId, RollbackAction action, boolean draft, String draftOwnerId) {
        runnerFor(action).run(projectId, action, draft, draftOwnerId);
    }

    @Override
    public boolean holds(String projectId, RollbackAction action, boolean draft, String draftOwnerId) {
        return runnerFor(action).holds(projectId, action, draft, draftOwnerId);
    }

    private RollbackActionRunner runnerFor(RollbackAction action) {
        if ("merge.restore".equals(action.type())) {
            return mergeActions;
        }
        if ("file.sync".equals(action.type())) {
            return fileActions;
        }
        // Any type not matched above, including an unknown or null one, falls to the prefix
        // runner. A new action type therefore needs its own branch here, or it will be handled as
        // a prefix action.
        return "document.restore".equals(action.type())
                ? documentActions
                : prefixActions;
    }
}
