/*
 * Measures the temporary and chunk-upload staging directories under the data directory: byte
 * totals, file counts, chunk session directories and the age of the oldest file. Readings are
 * cached for 30 seconds. When a Micrometer registry is present, four gauges read from that cache,
 * so one disk walk serves them all. Missing or unreadable directories count as empty rather than
 * failing.
 */
package self.research.ontology.owlEditor.upload;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UploadStagingStats {

    private static final long CACHE_MS = 30_000;

    /**
     * One reading of the staging directories.
     *
     * @param oldestAgeMs age of the least-recently-touched staging file
     *     (0 when both directories are empty)
     */
    public record Snapshot(long tmpBytes, long tmpEntries, long chunkBytes, long chunkDirs, long oldestAgeMs) {}

    private final Path dataDir;
    private final ObjectProvider<MeterRegistry> registry;
    /**
     * Volatile so that gauge threads see the latest reading. Callers arriving together after
     * expiry may each measure, and the last write wins.
     */
    private volatile Snapshot cached;
    private volatile long cachedAt;

    public UploadStagingStats(@Value("${ontocode.data.dir:./data}") String dataDir,
                              ObjectProvider<MeterRegistry> registry) {
        // Resolved once to an absolute, normalized path; the default "./data" depends on the
        // working directory at startup.
        this.dataDir = Path.of(dataDir).toAbsolutePath().normalize();
        this.registry = registry;
    }

    public Path tmpDir() {
        return dataDir.resolve("tmp");
    }

    public Path chunkDir() {
        return dataDir.resolve("chunk-uploads");
    }

    /** Registers the staging gauges when a meter registry is available. */
    @PostConstruct
    void bind() {
        MeterRegistry meters = registry.getIfAvailable();
        // Gauges are optional; without a registry bean the stats are still available through
        // snapshot and measure.
        if (meters == null) return;
        Gauge.builder("upload.staging.tmp.bytes", this, s -> s.snapshot().tmpBytes()).register(meters);
        Gauge.builder("upload.staging.chunks.bytes", this, s -> s.snapshot().chunkBytes()).register(meters);
        Gauge.builder("upload.staging.chunks.dirs", this, s -> s.snapshot().chunkDirs()).register(meters);
        Gauge.builder("upload.staging.oldest.age.ms", this, s -> s.snapshot().oldestAgeMs()).register(meters);
    }

    /**
     * Cached reading; the disk is measured again at most once every {@code CACHE_MS}.
     */
    public Snapshot snapshot() {
        long now = System.currentTimeMillis();
        Snapshot s = cached;
        // Reuses the reading while it is under 30000 ms old. For example, one taken at t=0 is
        // served until t=29999 and replaced at t=30000.
        if (s != null && now - cachedAt < CACHE_MS) return s;
        s = measure();
        cached = s;
        cachedAt = now;
        return s;
    }

    public Snapshot measure() {
        long now = System.currentTimeMillis();
        long[] tmp = size(tmpDir(), now);
        long[] chunk = size(chunkDir(), now);

        long chunkDirs = 0L;
        // Counts only the direct subdirectories of the chunk directory, which are the chunk
        // sessions; loose files there are not counted.
        if (Files.isDirectory(chunkDir())) {
            try (Stream<Path> list = Files.list(chunkDir())) {
                chunkDirs = list.filter(f -> Files.isDirectory(f)).count();
            } catch (IOException ignored) { /* best effort */ }
        }
        // The age reported is the larger of the two trees' oldest file ages.
        return new Snapshot(tmp[0], tmp[1], chunk[0], chunkDirs, Math.max(tmp[2], chunk[2]));
    }

    /** {bytes, entries, oldestAgeMs} for one directory tree, best-effort. */
    private static long[] size(Path root, long now) {
        // An array holds the totals because the forEach lambda cannot assign local variables.
        // Slots are bytes, file count and the age of the oldest file.
        long[] out = new long[3];
        if (!Files.isDirectory(root)) return out;
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(f -> Files.isRegularFile(f)).forEach(p -> {
                try {
                    out[0] += Files.size(p);
                    out[1] += 1;
                    // Keeps the largest age. For example, files last modified 5000 ms and 90000 ms
                    // ago give 90000.
                    out[2] = Math.max(out[2], now - Files.getLastModifiedTime(p).toMillis());
                } catch (IOException ignored) { /* best effort */ }
            });
        } catch (IOException ignored) { /* unreadable dir reads as empty */ }
        return out;
    }
}
