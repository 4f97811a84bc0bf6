package self.research.ontology.common.admission;

/**
 * A memory reading in bytes that may be unavailable (nothing to read) or unlimited (no limit set).
 */
public final class Metric {

	private static final Metric UNAVAILABLE = new Metric(-1L, false);
	private static final Metric UNLIMITED = new Metric(-1L, true);

	private final long bytes;
	private final boolean unlimited;

	private Metric(final long bytes, final boolean unlimited) {
		this.bytes = bytes;
		this.unlimited = unlimited;
	}

	/** A reading of {@code bytes}. */
	public static Metric available(final long bytes) {
		return new Metric(bytes, false);
	}

	/** A reading of {@code bytes}, or {@linkplain #unavailable() unavailable} when null. */
	public static Metric available(final Long bytes) {
		return bytes == null ? UNAVAILABLE : available(bytes.longValue());
	}

	/** Nothing could be read. */
	public static Metric unavailable() {
		return UNAVAILABLE;
	}

	/** A limit that is explicitly not set. */
	public static Metric unlimited() {
		return UNLIMITED;
	}

	/** Whether {@link #bytes()} holds a real reading; false when unavailable or unlimited. */
	public boolean isAvailable() {
		return bytes >= 0;
	}

	/** The reading in bytes; -1 unless {@linkplain #isAvailable() available}. */
	public long bytes() {
		return bytes;
	}

	/** Renders {@code unavailable}, {@code unlimited} or the size in MiB. */
	@Override
	public String toString() {
		return unlimited ? "unlimited" : isAvailable() ? mib(bytes) : "unavailable";
	}

	/** A byte count as a readable MiB figure. */
	static String mib(final long bytes) {
		return bytes == Long.MAX_VALUE ? "unbounded" : (bytes / (1024L * 1024L)) + " MiB";
	}
}
