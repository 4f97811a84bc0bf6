package self.research.ontology.common.disk;

/** Thrown when a write would leave the disk with less free space than the server keeps in reserve. */
public final class InsufficientDiskSpaceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param neededBytes bytes the write needs, reserve included
	 * @param usableBytes bytes free on the disk
	 */
	public InsufficientDiskSpaceException(final long neededBytes, final long usableBytes) {
		super("The server's disk is too full to save this: it needs about " + mb(neededBytes) + " MB and "
				+ mb(usableBytes) + " MB are free. Try again later or ask an administrator to free some space.");
	}

	private static long mb(final long bytes) {
		return (Math.max(0L, bytes) + 1024L * 1024L - 1) / (1024L * 1024L);
	}
}
