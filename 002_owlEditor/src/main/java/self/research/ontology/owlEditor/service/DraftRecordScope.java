package self.research.ontology.owlEditor.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Collects the change-set ids of history writes made while a draft operation runs.
 *
 * <p>The scope is thread-local. A draft entry point collects the change-sets written
 * by its child work so that one described parent change-set can be recorded for the
 * whole user action.
 */
public final class DraftRecordScope {

    /**
     * Each thread has its own scope; work run on another thread does not see it.
     */
    private static final ThreadLocal<DraftRecordScope> CURRENT = new ThreadLocal<>();

    private final Set<String> changeSetIds = new LinkedHashSet<>();
    private boolean observed;

    private DraftRecordScope() {
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * Records the result of one history write. The write is marked as observed even
     * when it produced no change-set id.
     */
    public static void observed(String changeSetId, boolean changed) {
        DraftRecordScope scope = CURRENT.get();
        if (scope == null) {
            return;
        }
        // Set even for a write with no change-set, so Outcome can tell "wrote nothing new" from
        // "never wrote".
        scope.observed = true;
        if (changed && changeSetId != null) {
            scope.changeSetIds.add(changeSetId);
        }
    }

    /** Marks a successful history write that produced an undoable change-set. */
    public static void link(String changeSetId) {
        observed(changeSetId, true);
    }

    /**
     * Runs work inside a fresh scope. Afterwards the previous scope is restored and
     * receives the nested observations, whether or not the work succeeded.
     */
    public static <T> Outcome<T> collect(Callable<T> work) throws Exception {
        DraftRecordScope previous = CURRENT.get();
        DraftRecordScope current = new DraftRecordScope();
        CURRENT.set(current);
        T value;
        try {
            value = work.call();
        } finally {
            // Removing the value, rather than setting null, leaves no entry on a pooled thread.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
                // Merged in finally, so an enclosing scope sees nested writes even when the work
                // threw.
                previous.changeSetIds.addAll(current.changeSetIds);
                previous.observed |= current.observed;
            }
        }
        return new Outcome<>(value, List.copyOf(current.changeSetIds), current.observed);
    }

    /**
     * The work's value and collected change-set ids. It counts as changed when no
     * history write was observed or at least one change-set was produced.
     */
    public record Outcome<T>(T value, List<String> changeSetIds, boolean observed) {
        public boolean changed() {
            // With no observed write, a change cannot be ruled out, so it counts as changed.
            // Observed writes with no change-set ids count as unchanged.
            return !observed || !changeSetIds.isEmpty();
        }
    }
}
