package self.research.ontology.common.disk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Refuses a write up front when it would leave less than a reserve of free disk space. */
public final class DiskSpaceGate {

	/** The free space kept in reserve by {@link #defaults()}: 256 MiB. */
	public static final long DEFAULT_RESERVE_BYTES = 256L * 1024L * 1024L;

	private static final Logger log = LoggerFactory.getLogger(DiskSpaceGate.class);

	private static final DiskSpaceGate DEFAULTS = new DiskSpaceGate(DEFAULT_RESERVE_BYTES);

	private final long reserveBytes;

	/** A gate that keeps {@code reserveBytes} free. */
	public DiskSpaceGate(final long reserveBytes) {
		this.reserveBytes = Math.max(0L, reserveBytes);
	}

	/** A gate that keeps {@link #DEFAULT_RESERVE_BYTES} free. */
	public static DiskSpaceGate defaults() {
		return DEFAULTS;
	}

	/**
	 * Checks that {@code bytes} can be written under {@code dir} (or its nearest existing parent) and the
	 * reserve still be free. When the free space cannot be read the write is let through.
	 *
	 * @throws InsufficientDiskSpaceException when there is not enough room
	 */
	public void requireFree(final Path dir, final long bytes) {
		Path existing = dir.toAbsolutePath();
		while (existing != null && !Files.exists(existing)) {
			existing = existing.getParent();
		}
		if (existing == null) {
			return;
		}
		long usable;
		try {
			usable = Files.getFileStore(existing).getUsableSpace();
		}
		catch (IOException | RuntimeException e) {
			log.warn("[Disk] Free space under {} could not be read: {}", existing, e.getMessage());
			return;
		}
		long needed = Math.max(0L, bytes) > Long.MAX_VALUE - reserveBytes ? Long.MAX_VALUE
				: Math.max(0L, bytes) + reserveBytes;
		if (usable < needed) {
			log.warn("[Disk] Refused a write of {} bytes under {}: {} bytes free, {} kept in reserve", bytes, existing,
					usable, reserveBytes);
			throw new InsufficientDiskSpaceException(needed, usable);
		}
	}
}
