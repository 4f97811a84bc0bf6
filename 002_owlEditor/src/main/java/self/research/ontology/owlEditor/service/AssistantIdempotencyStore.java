package self.research.ontology.owlEditor.service;

import java.time.Instant;
import java.util.Optional;

import self.research.ontology.owlEditor.document.AssistantIdempotencyRecordDocument;

/**
 * CAS-style store for assistant request idempotency.
 */
public interface AssistantIdempotencyStore {

    /**
     * Insert a marker for the record's key. Returns {@code true} when this call won the insert,
     * {@code false} when a record with that key already exists.
     */
    boolean tryInsert(AssistantIdempotencyRecordDocument record);

    /**
     * Look up an existing record for {@code key}.
     */
    Optional<AssistantIdempotencyRecordDocument> find(String key);

    /**
     * Take over an existing marker for {@code key} by replacing it with {@code replacement}.
     * Returns {@code true} if the takeover succeeded.
     */
    boolean tryTakeOver(
            String key,
            Instant leaseExpiresAt,
            Instant staleBefore,
            AssistantIdempotencyRecordDocument replacement);

    /**
     * Persist the response onto the marker owned by {@code ownerToken}. Returns {@code true}
     * if the record was updated.
     */
    boolean complete(
            String key,
            String ownerToken,
            int httpStatus,
            String contentType,
            String body,
            Instant completedAt);

    /**
     * Drop the marker for {@code key} owned by {@code ownerToken}, freeing the slot for a retry.
     */
    void abandon(String key, String ownerToken);
}
