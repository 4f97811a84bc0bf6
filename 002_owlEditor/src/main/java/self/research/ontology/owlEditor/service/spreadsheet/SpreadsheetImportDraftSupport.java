package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.model.SpreadsheetImportRecord;
import self.research.ontology.owlEditor.repository.SpreadsheetImportRecordRepository;

/**
 * Publishes, parks and restores spreadsheet-import drafts.
 *
 * <p>The pending {@link DraftChange} entries of an undone import session are not dropped but
 * moved to the {@linkplain #PARKED_COLLECTION parked collection}, and moved back on redo.</p>
 */
@Component
public class SpreadsheetImportDraftSupport {

    private static final Logger log = LoggerFactory.getLogger(SpreadsheetImportDraftSupport.class);

    /**
     * Only session ids with this prefix are parked, restored or removed; all other sessions are
     * ignored.
     */
    public static final String SESSION_PREFIX = "spreadsheet-import-";

    private final SpreadsheetImportRecordRepository records;
    private final MongoTemplate mongo;

    /** Mongo collection for parked import changes (same schema as {@link DraftChange}). */
    static final String PARKED_COLLECTION = "spreadsheet_import_parked_drafts";

    public SpreadsheetImportDraftSupport(SpreadsheetImportRecordRepository records, MongoTemplate mongo) {
        this.records = records;
        this.mongo = mongo;
    }

    public static boolean isImportSession(String sessionId) {
        return sessionId != null && sessionId.startsWith(SESSION_PREFIX);
    }

    /**
     * Publish the draft import records of a user together with their draft history changes.
     */
    public void promoteDraftImports(String projectId, String userId) {
        List<SpreadsheetImportRecord> drafts =
                records.findByProjectIdAndUserIdAndDraftTrue(projectId, userId);
        for (SpreadsheetImportRecord record : drafts) {
            // Each record is published before its history changes are flipped.
            record.setDraft(false);
            records.save(record);
            // History changes are matched by an IRI built from the record id: id "abc" gives
            // "urn:ontocode:spreadsheet-import:abc". Only changes still marked draft are touched.
            mongo.updateMulti(
                    Query.query(Criteria.where("projectId").is(projectId)
                            .and("entityIRI").is(entityIri(record))
                            .and("draft").is(true)),
                    new Update().set("draft", false), HistoryChange.class);
        }
        if (!drafts.isEmpty()) {
            log.info("[SpreadsheetImport] Published {} draft import(s) for user {} in project {}",
                    drafts.size(), userId, projectId);
        }
    }

    /**
     * Park the pending {@link DraftChange} entries of an import session: they are moved to the
     * parked collection instead of being dropped.
     */
    public void discardDraftChanges(String projectId, String userId, String sessionId) {
        if (!isImportSession(sessionId)) {
            return;
        }
        Query pending = pendingQuery(projectId, userId, sessionId);
        List<DraftChange> changes = mongo.find(pending, DraftChange.class);
        // Copies are inserted before the originals are removed. If the remove fails, the changes
        // exist in both collections, never in neither.
        if (!changes.isEmpty()) {
            mongo.insert(changes, PARKED_COLLECTION);
            mongo.remove(pending, DraftChange.class);
        }
        // Logged even when nothing was parked.
        log.info("[SpreadsheetImport] Parked {} pending draft changes of undone import session {}",
                changes.size(), sessionId);
    }

    /** Drop the pending {@link DraftChange} entries of an import session. */
    public void removeDraftChanges(String projectId, String userId, String sessionId) {
        if (isImportSession(sessionId)) {
            // Dropped without parking, so a later restoreDraftChanges finds nothing from these
            // changes.
            mongo.remove(pendingQuery(projectId, userId, sessionId), DraftChange.class);
        }
    }

    /**
     * Move the changes parked by {@link #discardDraftChanges} for a session back into the live
     * collection.
     */
    public void restoreDraftChanges(String projectId, String userId, String sessionId) {
        if (!isImportSession(sessionId)) {
            return;
        }
        Query parked = pendingQuery(projectId, userId, sessionId);
        // The same query runs against the parked collection, which shares the DraftChange schema.
        List<DraftChange> changes = mongo.find(parked, DraftChange.class, PARKED_COLLECTION);
        if (!changes.isEmpty()) {
            // Insert-before-remove ordering, as when parking.
            mongo.insert(changes, DraftChange.class);
            mongo.remove(parked, DraftChange.class, PARKED_COLLECTION);
        }
        log.info("[SpreadsheetImport] Restored {} draft changes of redone import session {}",
                changes.size(), sessionId);
    }

    /**
     * Only changes not yet applied are pending. Applied ones are never parked, restored or
     * removed.
     */
    private static Query pendingQuery(String projectId, String userId, String sessionId) {
        return Query.query(Criteria.where("projectId").is(projectId)
                .and("userId").is(userId)
                .and("sessionId").is(sessionId)
                .and("applied").is(false));
    }

    private static String entityIri(SpreadsheetImportRecord record) {
        return "urn:ontocode:spreadsheet-import:" + record.getId();
    }
}
