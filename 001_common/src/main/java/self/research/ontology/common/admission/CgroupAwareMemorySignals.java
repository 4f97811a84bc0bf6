/*
 * Reports container and JVM memory readings from a cgroup directory tree and the platform MXBeans.
 * Each container query detects the layout again through source(), preferring v2 files at the root
 * over the v1 memory subdirectory. It then reads and trims one file and turns its text into a
 * Metric; unreadable or malformed files become unavailable rather than exceptions. Adjusted usage
 * subtracts the inactive file count from memory.stat, while heap and buffer figures come from
 * MXBeans.
 */
package self.research.ontology.common.admission;

import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Implementation reading cgroup v1/v2 files and JVM MXBeans. */
public final class CgroupAwareMemorySignals implements MemorySignals {

	/** Default cgroup filesystem root on Linux. */
	public static final Path DEFAULT_ROOT = Path.of("/sys/fs/cgroup");

	/** In cgroup v1, limits at or above this value are treated as "no limit". */
	private static final long V1_UNLIMITED_THRESHOLD = 1L << 62;

	/**
	 * Every cgroup path resolves against this root, and v1 files sit under its memory
	 * subdirectory.
	 */
	private final Path root;

	/** Reads from the standard {@code /sys/fs/cgroup} root. */
	public CgroupAwareMemorySignals() {
		this(DEFAULT_ROOT);
	}

	/** Reads from the given root. */
	public CgroupAwareMemorySignals(Path root) {
		this.root = root;
	}

	private enum Source {
		V2, V1, NONE
	}

	/**
	 * Nothing is cached, so each public call probes the filesystem again. A tree holding both v2
	 * and v1 files is treated as v2.
	 */
	private Source source() {
		if (Files.exists(root.resolve("memory.max")) || Files.exists(root.resolve("memory.current"))) {
			return Source.V2;
		}
		if (Files.exists(root.resolve("memory").resolve("memory.limit_in_bytes"))
				|| Files.exists(root.resolve("memory").resolve("memory.usage_in_bytes"))) {
			return Source.V1;
		}
		return Source.NONE;
	}

	/** {@inheritDoc} */
	@Override
	public String containerSource() {
		return switch (source()) {
			case V2 -> "cgroup-v2";
			case V1 -> "cgroup-v1";
			case NONE -> "none";
		};
	}

	/** {@inheritDoc} */
	@Override
	public Metric containerLimit() {
		return switch (source()) {
			case V2 -> parseLimit(readTrimmed(root.resolve("memory.max")), false);
			case V1 -> parseLimit(readTrimmed(root.resolve("memory").resolve("memory.limit_in_bytes")), true);
			case NONE -> Metric.unavailable();
		};
	}

	/** {@inheritDoc} */
	@Override
	public Metric containerUsageRaw() {
		return switch (source()) {
			case V2 -> parseUsage(readTrimmed(root.resolve("memory.current")));
			case V1 -> parseUsage(readTrimmed(root.resolve("memory").resolve("memory.usage_in_bytes")));
			case NONE -> Metric.unavailable();
		};
	}

	/** {@inheritDoc} */
	@Override
	public Metric containerUsageAdjusted() {
		Metric raw = containerUsageRaw();
		if (!raw.isAvailable()) {
			return raw;
		}
		Source src = source();
		Path stat = src == Source.V1
				? root.resolve("memory").resolve("memory.stat")
				: root.resolve("memory.stat");
		// v1 and v2 name the inactive file counter differently in memory.stat.
		String key = src == Source.V1 ? "total_inactive_file" : "inactive_file";
		long inactive = readStatValue(stat, key);
		// A missing stat file, missing key or bad value falls back to unadjusted raw usage.
		if (inactive < 0) {
			return raw;
		}
		// Clamped at zero: for example, raw 100 MiB with 120 MiB inactive gives 0, not a negative
		// value.
		return Metric.available(Math.max(0L, raw.bytes() - inactive));
	}

	/** {@inheritDoc} */
	@Override
	public long heapMaxBytes() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
	}

	/** {@inheritDoc} */
	@Override
	public long heapUsedBytes() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
	}

	/** {@inheritDoc} */
	@Override
	public HeapAfterGc heapAfterGc() {
		long sum = 0;
		boolean any = false;
		List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean pool : pools) {
			if (pool.getType() != MemoryType.HEAP) {
				continue;
			}
			MemoryUsage usage = pool.getCollectionUsage();
			if (usage == null) {
				continue;
			}
			any = true;
			sum += Math.max(0L, usage.getUsed());
		}
		// The boolean records whether collection usage was summed; otherwise, when no heap pool
		// reports it or the sum is zero, current heap use is returned.
		if (any && sum > 0) {
			return new HeapAfterGc(sum, true);
		}
		return new HeapAfterGc(heapUsedBytes(), false);
	}

	/** {@inheritDoc} */
	@Override
	public Metric directBufferBytes() {
		return bufferPool("direct");
	}

	/** {@inheritDoc} */
	@Override
	public Metric mappedBufferBytes() {
		return bufferPool("mapped");
	}

	private static Metric bufferPool(final String name) {
		for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if (name.equals(pool.getName())) {
				long used = pool.getMemoryUsed();
				// A negative reading from the pool is reported as unavailable.
				return used < 0 ? Metric.unavailable() : Metric.available(used);
			}
		}
		return Metric.unavailable();
	}

	// ---- parsing helpers ----

	static Metric parseLimit(String text, boolean v1) {
		if (text == null || text.isEmpty()) {
			return Metric.unavailable();
		}
		// v2 writes the literal text max when there is no limit.
		if (text.equals("max")) {
			return Metric.unlimited();
		}
		Long value = parseLong(text);
		// Zero, negative or unparsable limits are unavailable, not unlimited.
		if (value == null || value <= 0) {
			return Metric.unavailable();
		}
		// Only v1 maps huge values to unlimited: a value of 2^62 read from v1 becomes unlimited,
		// while the same value from v2 stays a plain limit.
		if (v1 && value >= V1_UNLIMITED_THRESHOLD) {
			return Metric.unlimited();
		}
		return Metric.available(value);
	}

	static Metric parseUsage(String text) {
		Long value = parseLong(text);
		// Unlike limits, zero usage is valid; only negative or unparsable text is rejected.
		if (value == null || value < 0) {
			return Metric.unavailable();
		}
		return Metric.available(value);
	}

	private static Long parseLong(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			return Long.parseLong(text);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	private static String readTrimmed(final Path path) {
		try {
			return Files.readString(path).trim();
		}
		catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static long readStatValue(final Path stat, final String key) {
		String content = readTrimmed(stat);
		if (content == null) {
			return -1L;
		}
		// Only lines of exactly two whitespace-separated fields are considered; the first matching
		// key decides, and -1 means absent or invalid.
		for (String line : content.split("\n")) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2 && parts[0].equals(key)) {
				Long value = parseLong(parts[1]);
				return value != null && value >= 0 ? value : -1L;
			}
		}
		return -1L;
	}
}
