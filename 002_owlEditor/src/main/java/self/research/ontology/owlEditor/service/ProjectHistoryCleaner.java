/*
 * Removes a project's stored change history, rollback audits and undo intents through three
 * repositories, in that order. A runtime failure is only logged as a warning and never reaches the
 * caller.
 */
package self.research.ontology.owlEditor.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.repository.RollbackAuditRepository;
import self.research.ontology.owlEditor.repository.UndoIntentRepository;

/**
 * Deletes a project's {@code HistoryChange}s, its rollback audits, and its undo intents. If a purge
 * fails it is logged and otherwise ignored.
 */
@Slf4j
@Service
public class ProjectHistoryCleaner {

    private final HistoryChangeRepository history;
    private final RollbackAuditRepository audits;
    private final UndoIntentRepository intents;

    public ProjectHistoryCleaner(HistoryChangeRepository history, RollbackAuditRepository audits,
                                 UndoIntentRepository intents) {
        this.history = history;
        this.audits = audits;
        this.intents = intents;
    }

    public void purge(String projectId) {
        // One try covers all three deletes, so a failure stops the ones after it. For example, if
        // the history delete throws, the audits and intents are left in place.
        try {
            history.deleteByProjectId(projectId);
            audits.deleteByProjectId(projectId);
            intents.deleteByProjectId(projectId);
        } catch (RuntimeException e) {
            // Only the exception message is logged, not the stack trace.
            log.warn("[ProjectLoadController] Failed to delete change history for {}: {}", projectId, e.getMessage());
        }
    }
}
