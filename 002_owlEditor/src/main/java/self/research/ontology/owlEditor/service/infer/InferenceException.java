/*
 * An unchecked failure that tells callers why no inferred view came out, through a reason code
 * such as the ones defined here, optionally with the time of a related snapshot.
 */
package self.research.ontology.owlEditor.service.infer;

import java.time.Instant;

/** Why no inferred view was produced; carries a stable reason code. */
public class InferenceException extends RuntimeException {

    public static final String NONE = "none";
    public static final String STALE = "stale";
    public static final String TOO_LARGE = "too_large";
    public static final String TIMEOUT = "timeout";
    public static final String BUSY = "busy";
    public static final String CHANGED = "changed_during_capture";

    private final String reason;
    /**
     * Null when the two-argument constructor is used.
     */
    private final Instant computedAt;

    public InferenceException(String reason, String message) {
        this(reason, message, null);
    }

    public InferenceException(String reason, String message, Instant computedAt) {
        super(message);
        this.reason = reason;
        this.computedAt = computedAt;
    }

    /** When the related snapshot was computed, or null. */
    public Instant computedAt() {
        return computedAt;
    }

    public String reason() {
        return reason;
    }
}
