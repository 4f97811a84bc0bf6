/*
 * Deletes temporary merge project folders under the project storage root by handing
 * UploadStagingSweeper.sweep an age limit in milliseconds and a filter for names starting with
 * "merge-temp-". One sweep runs when the application is ready and then one runs hourly, both with
 * the TTL fixed at construction. discard makes the same call with 0 as the age limit and a filter
 * for one exact folder name.
 */
package self.research.ontology.owlEditor.service;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.upload.UploadStagingSweeper;

/**
 * Cleans up expired merge outputs from project storage.
 *
 * <p>Startup performs one full sweep. A scheduled sweep keeps enforcing
 * the TTL while the application runs.</p>
 */
@Component
public class MergeTempProjectSweeper {

    private static final Logger log = LoggerFactory.getLogger(MergeTempProjectSweeper.class);
    static final String PREFIX = "merge-temp-";

    private final StorageManager storageManager;
    private final long ttlHours;

    public MergeTempProjectSweeper(StorageManager storageManager,
                                   @Value("${ontocode.merge.temp-project-ttl-hours:24}") long ttlHours) {
        this.storageManager = storageManager;
        // Clamps the configured TTL to at least one hour, so a property value of 0 or less becomes
        // 1.
        this.ttlHours = Math.max(1L, ttlHours);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void sweepAtStartup() {
        int removed = sweep(storageManager.projectsRoot(), ttlHours);
        log.info("[MERGE] Startup sweep removed {} expired merge output folders", removed);
    }

    /**
     * The first periodic run comes one hour after startup, and each later run one hour after the
     * previous one finishes; the startup sweep covers the time before that.
     */
    @Scheduled(fixedDelay = 60 * 60 * 1000L, initialDelay = 60 * 60 * 1000L)
    public void sweepPeriodically() {
        int removed = sweep(storageManager.projectsRoot(), ttlHours);
        // Logs only when something was removed, so quiet hourly runs leave no trace.
        if (removed > 0) {
            log.info("[MERGE] Periodic sweep removed {} expired merge output folders", removed);
        }
    }

    public static int sweep(Path projectsRoot, long ttlHours) {
        // Converts hours to milliseconds (24 becomes 86,400,000); only children of projectsRoot
        // whose file name starts with PREFIX are offered to the sweep.
        return UploadStagingSweeper.sweep(
                projectsRoot, TimeUnit.HOURS.toMillis(ttlHours),
                child -> child.getFileName().toString().startsWith(PREFIX));
    }

    /** Removes one temporary merge project right away; other project ids are ignored. */
    public static void discard(Path projectsRoot, String projectId) {
        // Ids without the prefix return early, so the exact-name filter can only ever match a
        // merge-temp folder.
        if (projectId == null || !projectId.startsWith(PREFIX)) return;
        UploadStagingSweeper.sweep(
                projectsRoot, 0L,
                child -> child.getFileName().toString().equals(projectId));
    }
}
