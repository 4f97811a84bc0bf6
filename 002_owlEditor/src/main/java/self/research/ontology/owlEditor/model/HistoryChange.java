package self.research.ontology.owlEditor.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/** One recorded edit of a project's ontology (or of its draft), with what undo needs. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "history_changes")
public class HistoryChange {

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    @Id
    private String id;
    private String projectId;
    private String userId;
    private String username;
    private LocalDateTime timestamp;
    private String operationType;
    @Field("entityIRI")
    private String entityIRI;
    private String entityLabel;
    private String entityType;
    private String annotationProperty;
    private String oldValue;
    private String newValue;
    private String description;
    /** MANUAL, AI, TOOL or ROLLBACK (see ChangeOrigin). */
    private String source;
    private AiInfo ai;
    private String toolSource;
    private String toolLabel;
    private String changeSetId;
    private String editId;
    private String operationGroupId;
    private String revertsChangeSetId;
    private String rollbackAuditId;

    private boolean draft;
    private String draftSessionId;
    private boolean draftDiscarded;
    private String publishedPrId;

    private boolean reverted;
    private String revertedAuditId;
    private String undoBlockedReason;

    /** Exact delta (serialised triples) carried by one entry of a change set; others point at it. */
    private String exactDeleted;
    private String exactInserted;
    private int exactCovers;
    private String coveredBy;

    /** Document edits: the store, the document and its before/after content. */
    private String documentStore;
    private String documentId;
    private String documentBefore;
    private String documentAfter;

    /** Free entries, e.g. importId, importFileHash, importResult of a rule import. */
    private Map<String, String> metadata;

    @Builder.Default
    private List<SubChange> subChanges = new ArrayList<>();

    /** True when this entry carries exact delta triples (either side). */
    public boolean carriesExactDelta() {
        return exactDeleted != null || exactInserted != null;
    }

    /** The timestamp as a UTC ISO-8601 string with milliseconds, or null. */
    public String getTimestampIso() {
        return timestamp == null ? null : ISO.format(timestamp.atZone(ZoneId.systemDefault()));
    }

    /** One statement-level part of a change. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SubChange {
        private String id;
        private String predicate;
        private String annotationProperty;
        private String oldValue;
        private String newValue;
        private boolean addition;
        private boolean reverted;
        private String revertedAuditId;
    }

    /** The model behind an AI edit. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AiInfo {
        private String provider;
        private String model;
        private String sessionId;
        private String groupId;
        private String summary;
    }
}
