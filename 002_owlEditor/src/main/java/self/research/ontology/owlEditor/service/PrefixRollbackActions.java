/*
 * Applies prefix rollback actions through the ontology metadata service and checks whether each
 * action's expected starting state still holds. holds compares the prefix's current namespace,
 * read in Main or in the draft owner's context, with what the action expects; run dispatches on
 * the action type. While run works, a thread-local flag lets code on the same thread see through
 * historySuppressed that the change comes from a rollback.
 */
package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/** Applies prefix rollback actions through the ordinary prefix persistence methods and
 *  checks the prefix-specific preconditions for them. */
@Component
public class PrefixRollbackActions implements RollbackActionRunner {

    private final OntologyMetadataService metadataService;

    @Autowired
    public PrefixRollbackActions(@Lazy OntologyMetadataService metadataService) {
        this.metadataService = metadataService;
    }

    @Override
    public void run(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        // Set before the dispatch so the metadata calls below see it on this thread; the finally
        // removes it even when a call or the unknown-type branch throws, so a pooled thread is not
        // left flagged.
        SUPPRESS_HISTORY.set(true);
        try {
            switch (action.type()) {
                case RollbackAction.SET_PREFIX -> metadataService.updatePrefix(
                        projectId, action.prefix(), action.namespace(), action.oldPrefix(),
                        draft, draftOwner, draftOwner, draftOwner);
                case "prefix.delete" -> metadataService.deletePrefix(
                        projectId, action.prefix(), draft, draftOwner, draftOwner, draftOwner);
                // Only a Main rollback refreshes the ontology metadata.
                case "ontology.refresh" -> { if (!draft) metadataService.refreshOntologyMetadata(projectId); }
                default -> throw new IllegalArgumentException(
                        "Unknown rollback action " + action.type());
            }
        } finally {
            SUPPRESS_HISTORY.remove();
        }
    }

    @Override
    public boolean holds(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        // A refresh has no precondition, and in a draft an expected-absent action passes without
        // reading the current namespace.
        if ("ontology.refresh".equals(action.type()) || (draft && action.expectAbsent())) {
            return true;
        }
        String current = draft ? currentDraftNamespace(projectId, action, draftOwner)
                : currentNamespace(projectId, action);
        if (action.expectAbsent()) {
            // Absent, or back at its standard namespace, counts as absent.
            return current == null
                    || current.equals(OntologyMetadataService.STANDARD_PREFIXES.get(action.prefix()));
        }
        // Deleting a prefix that is already gone holds whatever namespace was expected.
        if ("prefix.delete".equals(action.type()) && current == null) {
            return true;
        }
        // A null expected namespace accepts any current value, including absence.
        return action.expectedNamespace() == null || action.expectedNamespace().equals(current);
    }

    /** The current namespace as seen in {@code draftOwner}'s draft context. */
    private String currentDraftNamespace(String projectId, RollbackAction action, String draftOwner) {
        // The previous user id is restored in finally, so the caller's query context survives a
        // failing read.
        String previous = SparqlQueryContext.getUserId();
        SparqlQueryContext.setUserId(draftOwner);
        try {
            return currentNamespace(projectId, action);
        } finally {
            SparqlQueryContext.setUserId(previous);
        }
    }

    private String currentNamespace(String projectId, RollbackAction action) {
        List<Map<String, String>> prefixes = metadataService.getPrefixes(projectId);
        // For a rename, the prefix currently stored is the old one.
        String lookup = RollbackAction.SET_PREFIX.equals(action.type()) && action.oldPrefix() != null
                && action.expectedNamespace() != null ? action.oldPrefix() : action.prefix();
        // Entries are maps with prefix and namespace keys; the first match wins, and null is
        // returned when none matches, which holds reads as absent.
        for (Map<String, String> entry : prefixes) {
            if (lookup.equals(entry.get("prefix"))) {
                return entry.get("namespace");
            }
        }
        return null;
    }

    /** Set on the current thread while a rollback action runs; read through
     *  {@link #historySuppressed()}. */
    private static final ThreadLocal<Boolean> SUPPRESS_HISTORY = new ThreadLocal<>();

    /**
     * True only on a thread currently inside run, between setting and removing the flag.
     */
    public static boolean historySuppressed() {
        return Boolean.TRUE.equals(SUPPRESS_HISTORY.get());
    }
}
