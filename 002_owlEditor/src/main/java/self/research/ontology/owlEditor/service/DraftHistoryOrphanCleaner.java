package self.research.ontology.owlEditor.service;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;

/**
 * Removes the history rows of drafts whose draft session no longer exists: draft rows stamped
 * with a session id ({@link HistoryDraftSessionStamper}) that names no session.
 */
@Slf4j
@Service
public class DraftHistoryOrphanCleaner {

    private final MongoTemplate mongo;
    private final DraftSessionRepository sessions;

    public DraftHistoryOrphanCleaner(MongoTemplate mongo, DraftSessionRepository sessions) {
        this.mongo = mongo;
        this.sessions = sessions;
    }

    /**
     * Finds the orphaned rows and, unless {@code dryRun}, deletes them.
     *
     * @return a summary: the missing sessions, the orphaned rows and the rows removed
     */
    public Map<String, Object> run(boolean dryRun) {
        List<String> sessionIds = mongo.findDistinct(
                Query.query(Criteria.where("draft").is(true).and("draftSessionId").ne(null)),
                "draftSessionId", HistoryChange.class, String.class);
        Set<String> live = new HashSet<>();
        sessions.findAllById(sessionIds).forEach(session -> live.add(session.getId()));
        List<String> gone = sessionIds.stream().filter(id -> !live.contains(id)).toList();
        Query orphans = Query.query(Criteria.where("draft").is(true).and("draftSessionId").in(gone));
        long rows = gone.isEmpty() ? 0 : mongo.count(orphans, HistoryChange.class);
        long removed = dryRun || rows == 0 ? 0 : mongo.remove(orphans, HistoryChange.class).getDeletedCount();
        log.info("[DRAFT-HISTORY] dryRun={} sessions={} rows={} removed={}", dryRun, gone.size(), rows, removed);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("dryRun", dryRun);
        result.put("sessions", gone.size());
        result.put("rows", rows);
        result.put("removed", removed);
        return result;
    }
}
