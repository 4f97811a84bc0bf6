package self.research.ontology.owlEditor.service.infer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.nativerdf.NativeStore;

/**
 * The default {@link SnapshotStoreFactory}: a small snapshot stays in memory, a large one goes to its own
 * temporary directory. Those directories live under a root named with {@link #ROOT_PREFIX}, so directories left
 * behind by a crashed process can be found and removed on the next start.
 */
public final class TieredSnapshotStores implements SnapshotStoreFactory {

  /** At or above this many triples an on-disk {@link NativeStore} is used instead of memory. */
  public static final long MEMORY_BELOW_TRIPLES = 100_000;

  /** Prefix of the snapshot root directories in the temp dir; used to find leftovers. */
  static final String ROOT_PREFIX = "ontocode-inference-";
  /**
   * The marker holds "pid:startMillis" and is read back by ownerAlive.
   */
  private static final String OWNER_FILE = ".owner";
  /** A snapshot dir without a readable owner marker that is older than this is treated as a leftover. */
  private static final long ORPHAN_GRACE_MS = 60L * 60L * 1000L;

  private final long memoryBelow;
  private final Path root;

  public TieredSnapshotStores() {
    this(MEMORY_BELOW_TRIPLES);
  }

  public TieredSnapshotStores(long memoryBelow) {
    this(memoryBelow, Path.of(System.getProperty("java.io.tmpdir")));
  }

  /**
   * @param tempBase base dir scanned for orphans and holding this instance's root
   */
  TieredSnapshotStores(long memoryBelow, Path tempBase) {
    this.memoryBelow = memoryBelow;
    // The sweep runs before this instance's root is named, so it can only remove roots left by
    // other processes. Roots with a live owner are kept.
    sweepOrphans(tempBase);
    this.root = tempBase.resolve(ROOT_PREFIX + UUID.randomUUID());
    // Best-effort cleanup on a normal JVM shutdown; a crash leaves the dir, swept on the next start.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
  }

  /**
   * Deletes snapshot dirs named with {@link #ROOT_PREFIX} whose owner is gone. Never throws.
   *
   * @return how many orphan dirs were deleted
   */
  static int sweepOrphans(Path tempBase) {
    int removed = 0;
    try (Stream<Path> children = Files.list(tempBase)) {
      for (Path dir : (Iterable<Path>) children
          .filter(p -> p.getFileName().toString().startsWith(ROOT_PREFIX))::iterator) {
        if (Files.isDirectory(dir) && !ownerAlive(dir)) {
          delete(dir);
          removed++;
        }
      }
    } catch (IOException | RuntimeException ignored) {
      // Best-effort housekeeping: never let a sweep failure break startup.
    }
    return removed;
  }

  /**
   * Whether this snapshot's recorded owner is still a live process. Since PIDs get reused, the recorded start
   * time must match too. With no readable marker, fall back to the dir's age.
   */
  private static boolean ownerAlive(Path dir) {
    try {
      // A marker without the ':' part fails at parts[1]. Like a missing or non-numeric marker, it
      // falls through to the age check below.
      String[] parts = Files.readString(dir.resolve(OWNER_FILE)).trim().split(":");
      ProcessHandle handle = ProcessHandle.of(Long.parseLong(parts[0])).orElse(null);
      if (handle == null || !handle.isAlive()) {
        return false;
      }
      long started = Long.parseLong(parts[1]);
      return handle.info().startInstant()
          .map(i -> i.toEpochMilli() == started)
          .orElse(true); // alive, but cannot compare its start time — assume it is the owner
    } catch (IOException | RuntimeException e) {
      try {
        // Without a readable marker, a dir modified within the last hour still counts as owned.
        // This covers the gap between creating a root and writing its marker.
        return System.currentTimeMillis() - Files.getLastModifiedTime(dir).toMillis() < ORPHAN_GRACE_MS;
      } catch (IOException ioException) {
        return true; // cannot even stat the dir — leave it alone
      }
    }
  }

  /**
   * Stamps this JVM as the owner of {@link #root}. Written only when something is actually spilled, so a run that
   * stays in memory creates no temp dir at all.
   */
  private void markOwner() throws IOException {
    Files.createDirectories(root);
    Path marker = root.resolve(OWNER_FILE);
    // Only the first spill writes the marker; later native stores reuse the same root.
    if (!Files.exists(marker)) {
      ProcessHandle current = ProcessHandle.current();
      long started = current.info().startInstant().map(i -> i.toEpochMilli()).orElse(0L);
      Files.writeString(marker, current.pid() + ":" + started);
    }
  }

  @Override
  public Repository create(long expectedTriples) {
    SailRepository repository;
    // With the default 100_000, a snapshot of 99_999 expected triples stays in memory and one of
    // 100_000 goes to disk.
    if (expectedTriples < memoryBelow) {
      repository = new SailRepository(new MemoryStore());
    } else {
      repository = nativeRepository();
    }
    // Both kinds are initialised here, so callers always receive a ready, writable store.
    repository.init();
    return repository;
  }

  private SailRepository nativeRepository() {
    try {
      markOwner();
      // Each native store gets its own UUID subdir, so concurrent snapshots never share files.
      Path dir = Files.createDirectories(root.resolve(UUID.randomUUID().toString()));
      return new SailRepository(new NativeStore(dir.toFile(), "spoc,posc,cspo") {
        @Override
        protected void shutDownInternal() throws SailException {
          try {
            super.shutDownInternal();
          } finally {
            delete(dir);
          }
        }
      });
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Whether a repository is disk-backed: a native store, or any repository that is not a {@link SailRepository}. */
  public static boolean isNative(Repository repository) {
    // Any repository that is not a SailRepository is treated as disk-backed. Only a SailRepository
    // over a non-native Sail reports false.
    return !(repository instanceof SailRepository s) || s.getSail() instanceof NativeStore;
  }

  private static void delete(Path dir) {
    if (!Files.exists(dir)) {
      return;
    }
    try (Stream<Path> walk = Files.walk(dir)) {
      // Reverse order visits children before their parent, so each directory is already empty when
      // it is deleted.
      walk.sorted(Comparator.reverseOrder())
          .forEach(p -> p.toFile().delete());
    } catch (IOException ignored) {
      // Fall back to deleting on JVM exit.
      dir.toFile().deleteOnExit();
    }
  }
}
