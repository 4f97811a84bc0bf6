/*
 * Mongo record, keyed by the request key, that holds which owner token took the request and until
 * when its lease runs, then the stored HTTP response.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** The marker and, once complete, the stored response of one idempotent assistant request. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "assistant_idempotency_records")
public class AssistantIdempotencyRecordDocument {

    @Id
    private String key;
    private String ownerToken;
    private Instant createdAt;
    private Instant leaseExpiresAt;
    /**
     * Integer, not int, so a record whose response is not yet stored can hold no status;
     * contentType, body and completedAt are likewise null until then.
     */
    private Integer httpStatus;
    private String contentType;
    private String body;
    private Instant completedAt;
}
