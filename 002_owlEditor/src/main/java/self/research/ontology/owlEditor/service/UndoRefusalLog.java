/*
 * Writes one info-level log line for each refused undo or redo request, giving the direction,
 * project, the requester's aliases, the target change and the reason.
 */
package self.research.ontology.owlEditor.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs refused undo and redo requests for operators.
 */
public final class UndoRefusalLog {

    private static final Logger log = LoggerFactory.getLogger(UndoRefusalLog.class);

    /**
     * The private constructor leaves only the static method for use.
     */
    private UndoRefusalLog() {}

    public static void record(String projectId, UserUndoService.Identity who,
                              String direction, String targetChangeId, String reason) {
        // A null identity is logged as "unknown user" and a null target as "none", so callers may
        // pass either.
        log.info("[Undo] Refused {} in project {} for {} (target {}): {}",
                direction, projectId,
                who == null ? "unknown user" : who.aliases(),
                targetChangeId == null ? "none" : targetChangeId,
                reason);
    }
}
