package self.research.ontology.owlEditor.upload;

/**
 * Configurable caps for the archive expanders: expanded size, expansion ratio
 * and zip entry counts.
 */
public record ArchiveLimits(
        /** Hard cap on the expanded {@code .owx} payload (gzip/zlib). */
        long gzipMaxBytes,
        /** Max ratio of expanded size to compressed size. */
        long gzipMaxRatio,
        /** Max entries in a {@code .zip}. */
        int zipMaxEntries,
        /** Max total expanded bytes across a {@code .zip}. */
        long zipMaxTotalBytes,
        /** Max expanded bytes for any single {@code .zip} entry. */
        long zipMaxEntryBytes
) {
    public static final long RATIO_FLOOR_BYTES = 32L * 1024 * 1024;

    /**
     * These defaults match the fallbacks in UploadSettings.archiveLimits(): 4 GiB gzip cap, ratio
     * 200, 5,000 entries, 4 GiB zip total and 2 GiB per entry.
     */
    public static ArchiveLimits defaults() {
        long gib = 1024L * 1024 * 1024;
        return new ArchiveLimits(4 * gib, 200, 5_000, 4 * gib, 2 * gib);
    }
}
