/*
 * Turns an InsufficientDiskSpaceException thrown from any controller into an HTTP 507 JSON reply
 * whose body flags the failure and carries the exception message. The public static builder lets
 * other code produce the identical reply.
 */
package self.research.ontology.owlEditor.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import self.research.ontology.common.disk.InsufficientDiskSpaceException;

/**
 * Highest precedence means this advice is consulted before lower-ordered advice beans that could
 * also handle this exception.
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class DiskSpaceExceptionAdvice {
    @ExceptionHandler(InsufficientDiskSpaceException.class)
    public ResponseEntity<Map<String, Object>> handleDiskFull(InsufficientDiskSpaceException ex) {
        return response(ex);
    }

    public static ResponseEntity<Map<String, Object>> response(InsufficientDiskSpaceException ex) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        body.put("diskFull", true);
        // The message is written under both the error and message keys. LinkedHashMap keeps the
        // keys in insertion order in the JSON.
        body.put("error", ex.getMessage());
        body.put("message", ex.getMessage());
        return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }
}
