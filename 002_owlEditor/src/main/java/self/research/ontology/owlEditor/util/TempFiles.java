/*
 * Copies multipart uploads into new temporary files and deletes them on a best-effort basis.
 * saveUpload creates the file in the default temp directory or a given one, then transfers the
 * upload and discards the file if the copy fails. The returned path is the caller's to delete, for
 * example with discard.
 */
package self.research.ontology.owlEditor.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public final class TempFiles {

    private static final Logger log = LoggerFactory.getLogger(TempFiles.class);

    private TempFiles() {
    }

    public static Path saveUpload(MultipartFile upload, String prefix, String suffix) throws IOException {
        return saveUpload(upload, null, prefix, suffix);
    }

    public static Path saveUpload(MultipartFile upload, Path directory, String prefix, String suffix)
            throws IOException {
        Path file;
        if (directory == null) {
            file = Files.createTempFile(prefix, suffix);
        } else {
            // Missing parent directories are created first.
            Files.createDirectories(directory);
            file = Files.createTempFile(directory, prefix, suffix);
        }
        try {
            upload.transferTo(file.toFile());
            return file;
        } catch (IOException | RuntimeException e) {
            discard(file);
            throw e;
        }
    }

    // Deletes the file, or defers deletion to JVM exit when it cannot be deleted now; never throws.
    public static void discard(Path file) {
        if (file == null) {
            return;
        }
        try {
            if (!Files.deleteIfExists(file)) {
                // A false result means the file was already absent; deletion at exit is still
                // registered.
                file.toFile().deleteOnExit();
            }
        } catch (IOException | RuntimeException e) {
            file.toFile().deleteOnExit();
            log.debug("Temp file {} is locked, it will be removed on exit", file);
        }
    }
}
