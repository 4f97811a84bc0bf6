package self.research.ontology.owlEditor.upload;

import java.io.IOException;

/**
 * Thrown when an upload body exceeds its configured per-endpoint limit.
 * Carries the limit in bytes.
 */
public class UploadLimitExceededException extends IOException {

    /**
     * As an IOException it can be thrown from stream reads and from getParts() without being
     * wrapped.
     */
    private final long limitBytes;

    public UploadLimitExceededException(String message, long limitBytes) {
        super(message);
        this.limitBytes = limitBytes;
    }

    public long getLimitBytes() {
        return limitBytes;
    }
}
