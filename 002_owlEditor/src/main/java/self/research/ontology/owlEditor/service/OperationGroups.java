/*
 * Tags a user's recent history entries in MongoDB with one operation id and, before an undo,
 * builds a notice when other projects changed by the same operation still have their changes. tag
 * sets operationGroupId in one multi-document update. warning later reads that id from each entry
 * and queries the group's entries that are not reverted. Both paths catch runtime failures, so the
 * grouping or the notice can be missing while the calling edit or undo goes on.
 */
package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;

@Component
public class OperationGroups {

    private static final Logger log = LoggerFactory.getLogger(OperationGroups.class);

    private final MongoTemplate mongoTemplate;

    public OperationGroups(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Marks the user's ungrouped non-draft changes since {@code since} as one operation.
     *
     * <p>Best-effort: a failure is logged and otherwise ignored.</p>
     */
    public void tag(String projectId, String userId, LocalDateTime since, String groupId) {
        try {
            // Only entries whose operationGroupId is still null match, so entries tagged earlier
            // keep their group; the timestamp bound includes since itself.
            mongoTemplate.updateMulti(
                    Query.query(Criteria.where("projectId").is(projectId)
                            .and("userId").is(userId)
                            .and("draft").is(false)
                            .and("timestamp").gte(since)
                            .and("operationGroupId").is(null)),
                    new Update().set("operationGroupId", groupId),
                    HistoryChange.class);
        } catch (RuntimeException e) {
            // Only the exception message is logged, not the stack trace.
            log.warn("[UNDO] Could not group the changes of project {}: {}",
                    projectId, e.getMessage());
        }
    }

    /**
     * One-line notice shown before undoing {@code history}, or {@code null} when
     * no other project of the same operation still has its change in place.
     */
    public String warning(List<HistoryChange> history) {
        // The insertion-ordered set drops duplicate notes, so a project related to several undone
        // entries is named once.
        Set<String> notes = new LinkedHashSet<>();
        for (HistoryChange entry : history) {
            // An entry without a group id has no related changes to report.
            if (entry.getOperationGroupId() == null) continue;
            try {
                notes.addAll(notesFor(entry));
            } catch (RuntimeException e) {
                // A failed lookup only drops the notice.
                log.debug("[UNDO] Could not look up the related changes of {}: {}",
                        entry.getId(), e.getMessage());
            }
        }
        // Notes are joined with ". ", so two projects give "Project A … in place. Project B … in
        // place" with no final period.
        return notes.isEmpty() ? null : String.join(". ", notes);
    }

    private Set<String> notesFor(HistoryChange entry) {
        Set<String> notes = new LinkedHashSet<>();
        // Returns every entry of the group that is not reverted, across all projects and users;
        // the loop below does the filtering.
        List<HistoryChange> group = mongoTemplate.find(
                Query.query(Criteria.where("operationGroupId").is(entry.getOperationGroupId())
                        .and("reverted").is(false)),
                HistoryChange.class);
        for (HistoryChange related : group) {
            // Skips the undone entry itself and any entry without an id.
            if (related.getId() == null || related.getId().equals(entry.getId())) continue;
            // Changes in the same project are skipped because the notice only covers other
            // projects. A null project id on the entry throws here, and warning catches it,
            // dropping that entry's notes.
            if (entry.getProjectId().equals(related.getProjectId())) continue;
            notes.add("Project " + related.getProjectId()
                    + " was changed together with this edit and still has its own change in place");
        }
        return notes;
    }
}
