package self.research.ontology.owlEditor.service;

/**
 * Thrown when an import cannot be queued because the import queue is full; answered with
 * {@code 429} and a {@code Retry-After} header.
 */
public class ImportQueueFullException extends RuntimeException {

    /** The reason reported when none is given. */
    public static final String QUEUE_FULL = "import_queue_full";

    private final String reason;
    private final long retryAfterSeconds;

    public ImportQueueFullException(String message, long retryAfterSeconds) {
        this(QUEUE_FULL, message, retryAfterSeconds);
    }

    public ImportQueueFullException(String reason, String message, long retryAfterSeconds) {
        super(message != null ? message
                : "The server is busy with other imports. Please try again in a few seconds.");
        this.reason = reason != null ? reason : QUEUE_FULL;
        this.retryAfterSeconds = Math.max(1L, retryAfterSeconds);
    }

    /** A short machine-readable reason, for example {@value #QUEUE_FULL}. */
    public String getReason() {
        return reason;
    }

    /** Seconds to wait before trying again; at least 1. */
    public long getRetryAfterSeconds() {
        return retryAfterSeconds;
    }
}
