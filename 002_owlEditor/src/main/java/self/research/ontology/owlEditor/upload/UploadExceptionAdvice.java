package self.research.ontology.owlEditor.upload;

import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MultipartException;

import self.research.ontology.owlEditor.service.ImportQueueFullException;

/**
 * Maps the upload exceptions to their HTTP responses.
 *
 * <ul>
 *   <li>{@link UploadLimitExceededException} → {@code 413}.</li>
 *   <li>{@link MultipartException} → {@code 413} when a limit rejection is in its
 *       cause chain; otherwise it is rethrown.</li>
 *   <li>{@link ImportQueueFullException} → {@code 429} ({@code busy:true} JSON plus
 *       {@code Retry-After}).</li>
 * </ul>
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class UploadExceptionAdvice {

    @ExceptionHandler(UploadLimitExceededException.class)
    public ResponseEntity<Map<String, Object>> tooLarge(UploadLimitExceededException ex) {
        return body(ex);
    }

    /**
     * A limit rejection anywhere in the cause chain gives the same 413 body. Otherwise the
     * exception is rethrown unchanged.
     */
    @ExceptionHandler(MultipartException.class)
    public ResponseEntity<Map<String, Object>> multipart(MultipartException ex) throws MultipartException {
        UploadLimitExceededException u = find(ex);
        if (u != null) return body(u);
        throw ex;
    }

    @ExceptionHandler(ImportQueueFullException.class)
    public ResponseEntity<Map<String, Object>> queueFull(ImportQueueFullException ex) {
        return busy(ex);
    }

    /**
     * {@code 429} with {@code busy:true} JSON plus a {@code Retry-After} header.
     */
    public static ResponseEntity<Map<String, Object>> busy(ImportQueueFullException ex) {
        // Map.of rejects null values, so getReason() and getMessage() must return non-null here or
        // building the body fails.
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                .header(HttpHeaders.RETRY_AFTER, String.valueOf(ex.getRetryAfterSeconds()))
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of(
                        "success", false,
                        "busy", true,
                        "reason", ex.getReason(),
                        "retryAfterSeconds", ex.getRetryAfterSeconds(),
                        "message", ex.getMessage()));
    }

    /** The limit rejection anywhere in the cause chain, or null. */
    public static UploadLimitExceededException find(Throwable t) {
        // The cap of 12 causes also guarantees the loop ends on a cyclic cause chain.
        for (int i = 0; t != null && i < 12; i++, t = t.getCause()) {
            if (t instanceof UploadLimitExceededException u) return u;
        }
        return null;
    }

    /** The 413 body shape for an upload limit rejection. */
    public static ResponseEntity<Map<String, Object>> body(UploadLimitExceededException ex) {
        // Uses the same keys as the filter's own 413 body (success, error, limitBytes). Map.of
        // needs a non-null message.
        return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE)
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("success", false,
                        "error", ex.getMessage(),
                        "limitBytes", ex.getLimitBytes()));
    }
}
