package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Writes the history rows of ontology edits. Each row gets its provenance from a
 * {@link ChangeOrigin}: change set, source, AI/tool/rollback details, batch entries and, when
 * the origin carries one, the exact-undo stamp of its {@link ExactCarrier}. Draft rows are linked
 * to the user's draft session by {@link HistoryDraftSessionStamper} when they are saved.
 */
@Service
public class OntologyHistoryService {

    private final HistoryChangeRepository repository;
    private final ExactCoverService exactCovers;

    public OntologyHistoryService(HistoryChangeRepository repository, ExactCoverService exactCovers) {
        this.repository = repository;
        this.exactCovers = exactCovers;
    }

    /** {@link #recordEdit(String, String, String, String, String, String, String, String, String,
     *  String, List, boolean, ChangeOrigin)} as a manual edit in a change set of its own. */
    public HistoryChange recordEdit(String projectId, String userId, String username, String operationType,
                                    String entityIri, String entityLabel, String oldValue, String newValue,
                                    String description, String annotationProperty,
                                    List<HistoryChange.SubChange> subChanges, boolean draft) {
        return recordEdit(projectId, userId, username, operationType, entityIri, entityLabel, oldValue,
                newValue, description, annotationProperty, subChanges, draft, null);
    }

    /**
     * Records one edit and returns the saved row. A null origin is a manual edit with a new
     * change set; a rule note on the origin replaces the description.
     */
    public HistoryChange recordEdit(String projectId, String userId, String username, String operationType,
                                    String entityIri, String entityLabel, String oldValue, String newValue,
                                    String description, String annotationProperty,
                                    List<HistoryChange.SubChange> subChanges, boolean draft,
                                    ChangeOrigin origin) {
        ChangeOrigin from = origin == null ? ChangeOrigin.manual() : origin;
        HistoryChange change = row(projectId, userId, username, operationType, draft, from);
        change.setEntityIRI(entityIri);
        change.setEntityLabel(entityLabel);
        change.setOldValue(oldValue);
        change.setNewValue(newValue);
        change.setDescription(from.ruleNote() != null ? from.ruleNote().description() : description);
        change.setAnnotationProperty(annotationProperty);
        if (subChanges != null) {
            change.setSubChanges(new ArrayList<>(subChanges));
        }
        HistoryChange saved = repository.save(change);
        if (from.exact() != null) {
            exactCovers.record(projectId, from.exact());
        }
        return saved;
    }

    /** {@link #recordGroupedMutations(String, String, String, List, boolean, ChangeOrigin)} as a manual edit. */
    public String recordGroupedMutations(String projectId, String userId, String username,
                                         List<OntologyMutationService.MutationOp> ops, boolean draft) {
        return recordGroupedMutations(projectId, userId, username, ops, draft, null);
    }

    /**
     * Records one row per op, all in the origin's change set (a new one for a null origin), and
     * returns that change-set id; null when there are no ops.
     */
    public String recordGroupedMutations(String projectId, String userId, String username,
                                         List<OntologyMutationService.MutationOp> ops, boolean draft,
                                         ChangeOrigin origin) {
        if (ops == null || ops.isEmpty()) {
            return null;
        }
        ChangeOrigin from = origin == null ? ChangeOrigin.manual() : origin;
        List<HistoryChange> rows = new ArrayList<>();
        for (OntologyMutationService.MutationOp op : ops) {
            HistoryChange change = row(projectId, userId, username, op.type(), draft, from);
            change.setEntityIRI(op.iri());
            change.setEntityLabel(op.label());
            change.setAnnotationProperty(op.property());
            change.setOldValue(op.oldValue() != null ? op.oldValue() : op.newIri() != null ? op.iri() : null);
            change.setNewValue(firstNonNull(op.newIri(), op.value(), op.target(), op.parent(), op.classIri()));
            if (from.ruleNote() != null) {
                change.setDescription(from.ruleNote().description());
            }
            change.setSubChanges(subChanges(op));
            rows.add(change);
        }
        repository.saveAll(rows);
        if (from.exact() != null) {
            exactCovers.record(projectId, from.exact());
        }
        return from.changeSetId();
    }

    /** A row with the ids, actor, time, classification and provenance of {@code origin}. */
    private static HistoryChange row(String projectId, String userId, String username, String operationType,
                                     boolean draft, ChangeOrigin origin) {
        String editId = UUID.randomUUID().toString();
        HistoryChange change = new HistoryChange();
        change.setId(editId);
        change.setEditId(editId);
        change.setProjectId(projectId);
        change.setUserId(userId);
        change.setUsername(username);
        change.setTimestamp(LocalDateTime.now());
        change.setOperationType(operationType);
        change.setEntityType(HistoryClassification.entityType(operationType));
        change.setDraft(draft);
        change.setChangeSetId(origin.changeSetId());
        change.setSource(origin.source());
        change.setAi(origin.ai());
        change.setToolSource(origin.toolSource());
        change.setToolLabel(origin.toolLabel());
        change.setRevertsChangeSetId(origin.revertsChangeSetId());
        change.setRollbackAuditId(origin.rollbackAuditId());
        if (origin.batch() != null) {
            change.setMetadata(new LinkedHashMap<>(origin.batch()));
        }
        if (origin.exact() != null) {
            stamp(change, origin.exact());
        }
        return change;
    }

    /** Copies what the carrier stamps (exact delta or cover, document content) onto the row. */
    private static void stamp(HistoryChange change, ExactCarrier carrier) {
        Map<String, Object> data = new HashMap<>();
        carrier.stamp(data, change.getEditId());
        change.setExactDeleted((String) data.get("exactDeleted"));
        change.setExactInserted((String) data.get("exactInserted"));
        change.setCoveredBy((String) data.get("coveredBy"));
        change.setDocumentStore((String) data.get("documentStore"));
        change.setDocumentId((String) data.get("documentId"));
        change.setDocumentBefore((String) data.get("documentBefore"));
        change.setDocumentAfter((String) data.get("documentAfter"));
    }

    /**
     * The statements an op changes on its property: the old value removed, and the value added
     * (or removed, for a delete/remove op). None for an op without a property.
     */
    private static List<HistoryChange.SubChange> subChanges(OntologyMutationService.MutationOp op) {
        List<HistoryChange.SubChange> subs = new ArrayList<>();
        if (op.property() == null) {
            return subs;
        }
        boolean removal = op.type() != null && (op.type().startsWith("delete") || op.type().startsWith("remove"));
        if (op.oldValue() != null) {
            subs.add(sub(op.property(), op.oldValue(), null, false));
        }
        if (op.value() != null) {
            subs.add(removal ? sub(op.property(), op.value(), null, false) : sub(op.property(), null, op.value(), true));
        }
        return subs;
    }

    private static HistoryChange.SubChange sub(String property, String oldValue, String newValue, boolean addition) {
        return HistoryChange.SubChange.builder()
                .id(UUID.randomUUID().toString())
                .predicate(property)
                .annotationProperty(property)
                .oldValue(oldValue)
                .newValue(newValue)
                .addition(addition)
                .build();
    }

    private static String firstNonNull(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
