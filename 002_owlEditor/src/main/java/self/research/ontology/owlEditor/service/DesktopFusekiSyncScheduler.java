/*
 * Every call to scheduleAfterMutation replaces the project's pending push with one due delayMillis
 * later, so only the last edit of a burst fires a push. All pushes run one at a time on a single
 * daemon thread. A push is skipped when the project is no longer marked as pending, and a failed
 * push is only logged.
 */
package self.research.ontology.owlEditor.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Desktop, OWL API first: pushes a project's in-memory model to Fuseki once its edits pause, so
 * a burst of edits costs one push.
 */
@Service
@ConditionalOnProperty(name = {"ontocode.desktop.mode", "ontocode.desktop.owlapi-first"}, havingValue = "true")
@Slf4j
public class DesktopFusekiSyncScheduler {

    private final ProjectImportService imports;
    private final long delayMillis;
    // One thread runs every push in turn, and as a daemon it does not keep the process alive.
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "desktop-fuseki-sync");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

    public DesktopFusekiSyncScheduler(ProjectImportService imports,
                                      @Value("${ontocode.desktop.fuseki-sync-delay-ms:2000}") long delayMillis) {
        this.imports = imports;
        this.delayMillis = delayMillis;
    }

    /** (Re)starts the project's wait; the push runs when no further edit came in meanwhile. */
    public void scheduleAfterMutation(String projectId) {
        // compute runs atomically for a key, so two racing edits cannot both leave a live task,
        // and cancel(false) lets a push that has already started finish. For example, edits at 0
        // ms and 1500 ms with the 2000 ms default push once, at 3500 ms.
        scheduled.compute(projectId, (id, previous) -> {
            if (previous != null) {
                previous.cancel(false);
            }
            return timer.schedule(() -> sync(id), delayMillis, TimeUnit.MILLISECONDS);
        });
    }

    private void sync(String projectId) {
        try {
            if (imports.isFusekiSyncPending(projectId)) {
                imports.syncProjectToFuseki(projectId);
            }
        } catch (RuntimeException e) {
            log.warn("[DESKTOP] Could not push project {} to Fuseki: {}", projectId, e.getMessage());
        }
    }

    @PreDestroy
    void shutDown() {
        timer.shutdownNow();
    }
}
