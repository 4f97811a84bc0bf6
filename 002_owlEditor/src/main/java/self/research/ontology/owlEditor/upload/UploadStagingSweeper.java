package self.research.ontology.owlEditor.upload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Deletes staging entries untouched for longer than staleAgeMs, which defaults to 2 h.
 */
@Component
public class UploadStagingSweeper {

    private static final Logger log = LoggerFactory.getLogger(UploadStagingSweeper.class);

    private final UploadStagingStats stats;
    private final UploadSettings settings;

    public UploadStagingSweeper(UploadStagingStats stats, UploadSettings settings) {
        this.stats = stats;
        this.settings = settings;
    }

    /**
     * Removes stale entries left in the temp and chunk staging directories by a
     * previous run.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void sweepAtStartup() {
        // At startup both directories are swept. The periodic sweep below covers only the tmp dir.
        int tmp = sweep(stats.tmpDir(), settings.staleAgeMs());
        int chunks = sweep(stats.chunkDir(), settings.staleAgeMs());
        log.info("[Upload] Startup sweep removed {} stale staging entries", tmp + chunks);
    }

    /**
     * Runs every 30 min (1,800,000 ms), counted from the end of the previous run, with the first
     * run 30 min after start.
     */
    @Scheduled(fixedDelay = 30 * 60 * 1000L, initialDelay = 30 * 60 * 1000L)
    public void sweepPeriodically() {
        int removed = sweep(stats.tmpDir(), settings.staleAgeMs());
        if (removed > 0) {
            log.info("[Upload] Periodic sweep removed {} stale temp entries", removed);
        }
    }

    /**
     * Deletes staging entries whose newest file has not been touched within
     * {@code maxAgeMs}.
     */
    public static int sweep(Path root, long maxAgeMs) {
        return sweep(root, maxAgeMs, child -> true);
    }

    /**
     * Like {@link #sweep(Path, long)} but only touches direct children
     * {@code eligible} accepts.
     */
    public static int sweep(Path root, long maxAgeMs, Predicate<Path> eligible) {
        if (!Files.isDirectory(root)) return 0;

        int removed = 0;
        long now = System.currentTimeMillis();
        List<Path> children;
        try (Stream<Path> list = Files.list(root)) {
            // The listing is collected before deleting, so removals do not disturb the open
            // directory stream.
            children = list.toList();
        } catch (IOException e) {
            log.warn("[Upload] Cannot list {}: {}", root, e.getMessage());
            return 0;
        }

        for (Path child : children) {
            // The predicate only sees direct children. An accepted directory is judged and deleted
            // as a whole.
            if (!eligible.test(child)) continue;
            try {
                // The entry is kept if anything in it changed within maxAgeMs. With a 2 h limit, a
                // session last written 1 h ago stays.
                if (newestModified(child) > now - maxAgeMs) continue;
                deleteTree(child);
                removed++;
            } catch (IOException | java.io.UncheckedIOException e) {
                log.warn("[Upload] Could not sweep {}: {}", child, e.getMessage());
            }
        }
        return removed;
    }

    private static long newestModified(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            return Files.getLastModifiedTime(path).toMillis();
        }
        // newestModified of a directory is the newest anything inside it was
        // written — a slow upload keeps its session directory fresh even while
        // the directory's own mtime has stopped moving.
        long newest = Files.getLastModifiedTime(path).toMillis();
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
            }
        }
        return newest;
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            // Tolerates an entry that is already gone.
            Files.deleteIfExists(path);
            return;
        }
        // Children before parents, or the directories will not be empty when
        // their turn comes.
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
