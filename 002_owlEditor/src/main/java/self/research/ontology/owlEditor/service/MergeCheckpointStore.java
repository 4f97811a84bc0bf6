package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import self.research.ontology.common.disk.DiskSpaceGate;

/**
 * Compressed before/after copies of the project file that let an ontology merge
 * be undone/redone as a unit. The copies live on the disk next to the other
 * project files.
 */
final class MergeCheckpointStore {

    /** Cap per project folder: oldest copies go first, the one in hand never. */
    static final long PROJECT_CAP_BYTES = 200L * 1024 * 1024;

    private static final String DIRECTORY = "merge-checkpoints";

    private final StorageManager storageManager;

    MergeCheckpointStore(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    void saveBefore(String projectId, String checkpointId, Path source) throws IOException {
        save(projectId, checkpointId, "before", source);
    }

    void saveAfter(String projectId, String checkpointId, Path source) throws IOException {
        save(projectId, checkpointId, "after", source);
    }

    /** True when the requested side's copy is still on the disk. */
    boolean exists(String projectId, String checkpointId, boolean undo) {
        return Files.isRegularFile(fileOf(projectId, checkpointId, undo ? "before" : "after"));
    }

    /** Restores a side's copy onto the target file via a temp file. */
    void restoreTo(String projectId, String checkpointId, boolean undo, Path target) throws IOException {
        Path source = fileOf(projectId, checkpointId, undo ? "before" : "after");
        // The temp file sits next to the target, so the final move stays within one directory.
        Path temp = target.resolveSibling(target.getFileName() + ".restore");
        try {
            try (InputStream in = new GZIPInputStream(Files.newInputStream(source))) {
                // The copy is fully decompressed before the target is touched. A corrupt or
                // missing copy therefore leaves the project file as it was.
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            // After a successful move the temp file is gone and the delete in finally does
            // nothing. On failure that delete removes the partial temp file.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private void save(String projectId, String checkpointId, String side, Path source) throws IOException {
        Path file = fileOf(projectId, checkpointId, side);
        Files.createDirectories(file.getParent());
        // Free space is checked against the uncompressed source size before anything is written.
        DiskSpaceGate.defaults().requireFree(file.getParent(), Files.size(source));
        boolean written = false;
        try {
            try (InputStream in = Files.newInputStream(source);
                 OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
                in.transferTo(out);
            }
            written = true;
        } finally {
            // A partly written copy is removed, so exists() never reports a broken file.
            if (!written) {
                Files.deleteIfExists(file);
            }
        }
        // The cap is applied after every save, so the folder can exceed it only by the copies
        // being kept.
        enforceCap(projectId, checkpointId);
    }

    /** Drops the oldest copies until the project folder fits the cap again. */
    private void enforceCap(String projectId, String keepCheckpointId) throws IOException {
        Path dir = directoryOf(projectId);
        List<Path> files;
        try (Stream<Path> listing = Files.list(dir)) {
            // Oldest modification time comes first. Files whose time cannot be read count as 0 and
            // are deleted first.
            files = listing.sorted(Comparator.comparingLong(MergeCheckpointStore::modified)).toList();
        }
        long total = 0;
        for (Path file : files) {
            total += Files.size(file);
        }
        for (Path file : files) {
            if (total <= PROJECT_CAP_BYTES) {
                return;
            }
            // Files whose name contains the checkpoint id are skipped, so the total may stay above
            // the cap.
            if (file.getFileName().toString().contains(keepCheckpointId)) {
                continue; // never the copies of the merge in hand
            }
            total -= Files.size(file);
            Files.deleteIfExists(file);
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    private Path directoryOf(String projectId) {
        return storageManager.projectDir(projectId).resolve(DIRECTORY);
    }

    private Path fileOf(String projectId, String checkpointId, String side) {
        // Everything except letters, digits and '-' is dropped. For example, "a/../b" becomes
        // "ab", so the id cannot add separators or dots to the path.
        String safeId = checkpointId.replaceAll("[^A-Za-z0-9-]", "");
        return directoryOf(projectId).resolve(side + "-" + safeId + ".owl.gz");
    }
}
