package self.research.ontology.owlEditor.service;

import self.research.ontology.common.admission.AdmissionResult;
import self.research.ontology.common.admission.RefusalReason;

/**
 * Unchecked carrier for an admission refusal, with its {@link RefusalReason} and retry delay.
 */
public class BusyException extends RuntimeException {

    private final RefusalReason reason;
    private final long retryAfterMillis;

    public BusyException(RefusalReason reason, String message, long retryAfterMillis) {
        super(message);
        this.reason = reason;
        this.retryAfterMillis = retryAfterMillis;
    }

    public BusyException(AdmissionResult refusal) {
        this(refusal.reason(), refusal.message(), refusal.retryAfterMillis());
    }

    public RefusalReason reason() {
        return reason;
    }

    public long retryAfterMillis() {
        return retryAfterMillis;
    }

    /** Retry delay in whole seconds, rounded up (at least 1 when a delay is known). */
    public long retryAfterSeconds() {
        // Ceiling division: 1 ms and 1000 ms give 1 s, 1001 ms gives 2 s. Zero or negative means
        // no known delay and yields 0.
        return retryAfterMillis <= 0 ? 0 : Math.max(1, (retryAfterMillis + 999) / 1000);
    }
}
