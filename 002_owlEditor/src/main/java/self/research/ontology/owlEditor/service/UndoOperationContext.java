package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Set;

import self.research.ontology.owlEditor.document.UndoIntentDocument;
import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Carries the in-flight undo's record and its blocked entry ids on the current thread, so code
 * deeper in the call can update the record without it being passed along.
 */
final class UndoOperationContext {

    private record Holder(UndoIntentService intents, UndoIntentDocument intent, Set<String> blocked) {}

    /**
     * One holder per thread. start replaces any open one, so undos do not nest.
     */
    private static final ThreadLocal<Holder> CURRENT = new ThreadLocal<>();

    private UndoOperationContext() {}

    static void start(UndoIntentService intents, UndoIntentDocument intent, Set<String> blocked) {
        CURRENT.set(new Holder(intents, intent, blocked));
    }

    /**
     * Must run after each undo, for example in finally. Otherwise a later task on a pooled thread
     * sees the old record.
     */
    static void end() {
        CURRENT.remove();
    }

    /** Records a stage on the in-flight undo, when one is open on this thread. */
    static void stage(UndoIntentDocument.Stage stage) {
        Holder holder = CURRENT.get();
        // Does nothing when no undo is open on this thread.
        if (holder != null) holder.intents().advance(holder.intent(), stage);
    }

    /** Binds the entries the in-flight undo resolved, when one is open on this thread. */
    static void entries(List<HistoryChange> entries, String undoAuditId) {
        Holder holder = CURRENT.get();
        if (holder != null) holder.intents().attach(holder.intent(), entries, undoAuditId);
    }

    /** Stores the in-flight undo's audit id, when one is open on this thread. */
    static void audit(String auditId) {
        Holder holder = CURRENT.get();
        if (holder != null) holder.intents().attachAudit(holder.intent(), auditId);
    }

    /** Whether the entry is among the blocked ones of this thread's undo. */
    static boolean blocked(String entryId) {
        Holder holder = CURRENT.get();
        // A null id gives false. The blocked set passed to start must not be null.
        return holder != null && entryId != null && holder.blocked().contains(entryId);
    }
}
