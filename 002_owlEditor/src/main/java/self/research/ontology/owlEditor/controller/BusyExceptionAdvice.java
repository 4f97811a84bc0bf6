package self.research.ontology.owlEditor.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import self.research.ontology.owlEditor.service.BusyException;

/**
 * Maps a {@link BusyException} to <code>429 Too Many Requests</code> with a <b>JSON</b> body carrying
 * the <code>busy</code> flag, reason, retry delay and message, plus a <code>Retry-After</code> header
 * when the delay is positive.
 *
 * <p>{@code @Order(HIGHEST_PRECEDENCE)} so this advice takes precedence over other controller advice.
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class BusyExceptionAdvice {

    @ExceptionHandler(BusyException.class)
    public ResponseEntity<Map<String, Object>> handleBusy(BusyException ex) {
        // Insertion order fixes the JSON key order: busy, reason, retryAfterSeconds, message.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("busy", true);
        // A null reason still emits the key, with a JSON null value.
        body.put("reason", ex.reason() == null ? null : ex.reason().name());
        // Always in the body, even when it is zero or negative.
        body.put("retryAfterSeconds", ex.retryAfterSeconds());
        body.put("message", ex.getMessage());

        ResponseEntity.BodyBuilder response = ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                .contentType(MediaType.APPLICATION_JSON);
        // The header is left out for a delay of zero or less.
        if (ex.retryAfterSeconds() > 0) {
            // Whole seconds, the delta-seconds form of Retry-After.
            response.header(HttpHeaders.RETRY_AFTER, Long.toString(ex.retryAfterSeconds()));
        }
        return response.body(body);
    }
}
