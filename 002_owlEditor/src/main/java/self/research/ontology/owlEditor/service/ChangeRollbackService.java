package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.UndoIntentDocument;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.model.RollbackAudit;
import self.research.ontology.owlEditor.repository.RollbackAuditRepository;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetImportService;

/**
 * Takes history rows back (undo) and puts them in place again (redo): one row, a change set, or
 * the rows an earlier undo took back. Each row is checked first and skipped with its reason; a
 * real run writes the plan into the graph the row wrote into, runs its actions, marks the rows,
 * and records a {@link RollbackAudit} and a rollback row. A dry run only reports.
 */
@Slf4j
@Service
public class ChangeRollbackService {

    /** Who asks, and the client's operation id of the request (may be null). */
    public record Actor(String userId, String username, String opId) {}

    /** One undo or redo as {@link UndoOperations} keys and records it. */
    public record Request(String projectId, String direction, String level, String changeSetId,
                          String changeId, String subChangeId, String undoAuditId, Actor actor, boolean dryRun) {}

    /** A row that was (or would be) taken back or put back, or skipped with {@code reason}. */
    public record Item(String changeId, String entityIRI, String label, String reason) {}

    /**
     * status follows HTTP codes: 404 when nothing is in scope, 409 when a real run is blocked, and
     * 200 otherwise. ok is true only when rows were, or could be, applied, and auditId is set only
     * after a real run.
     */
    public record Result(int status, boolean ok, boolean dryRun, String direction, String scopeId,
                         List<Item> applied, List<Item> skipped, String auditId, String message) {}

    /**
     * ALREADY_UNDONE and NOT_UNDONE are the settled reasons: a row skipped for them does not block
     * the other rows, while any other reason blocks a real run.
     */
    static final String ALREADY_UNDONE = "Already undone";
    static final String NOT_UNDONE = "It hasn't been undone";
    static final String GONE = "It no longer exists";
    static final String CHANGED_SINCE_UNDO = "It was changed since it was undone";
    /**
     * Given in both directions when UndoOperationContext reports the row as blocked.
     */
    static final String NEEDS_A_LOOK = "An earlier undo of this change stopped part-way and needs a look first";

    private final HistorySyncService historySync;
    private final RollbackMutationPlanner planner;
    private final UndoPreconditions preconditions;
    private final RollbackGraphFacts facts;
    private final OntologyMutationService mutations;
    private final RollbackActionRunner actions;
    private final UndoOperations operations;
    private final ProjectWriteLockRegistry locks;
    private final RollbackAuditRepository audits;
    private final OntologyHistoryService historyService;
    private final SpreadsheetImportService spreadsheets;
    private final RedoGuard redoGuard;
    private final MongoTemplate mongo;

    public ChangeRollbackService(HistorySyncService historySync, RollbackMutationPlanner planner,
                                 UndoPreconditions preconditions, RollbackGraphFacts facts,
                                 OntologyMutationService mutations, RollbackActionRunner actions,
                                 UndoOperations operations, ProjectWriteLockRegistry locks,
                                 RollbackAuditRepository audits, OntologyHistoryService historyService,
                                 SpreadsheetImportService spreadsheets, RedoGuard redoGuard, MongoTemplate mongo) {
        this.historySync = historySync;
        this.planner = planner;
        this.preconditions = preconditions;
        this.facts = facts;
        this.mutations = mutations;
        this.actions = actions;
        this.operations = operations;
        this.locks = locks;
        this.audits = audits;
        this.historyService = historyService;
        this.spreadsheets = spreadsheets;
        this.redoGuard = redoGuard;
        this.mongo = mongo;
    }

    /** Takes one row back. */
    public Result undoEntry(String projectId, String changeId, Actor actor, boolean dryRun) {
        Request req = new Request(projectId, "UNDO", "ENTRY", null, changeId, null, null, actor, dryRun);
        return run(req, changeId, () -> {
            HistoryChange entry = historySync.getHistoryChange(changeId);
            // A row that belongs to another project counts as not found, so execute answers 404
            // instead of touching it.
            return entry == null || !projectId.equals(entry.getProjectId()) ? List.of() : List.of(entry);
        });
    }

    /** Takes every row of a change set back, newest first. */
    public Result undoChangeSet(String projectId, String changeSetId, Actor actor, boolean dryRun) {
        Request req = new Request(projectId, "UNDO", "CHANGE_SET", changeSetId, null, null, null, actor, dryRun);
        // Rollback rows can share the change set, and filtering them out keeps the run from taking
        // back a rollback itself.
        return run(req, changeSetId, () -> historySync.getChangeSet(projectId, changeSetId).stream()
                .filter(row -> !RollbackWorkSupport.isRollbackEntry(row)).toList());
    }

    /** Puts back, oldest first, what the undo with this audit took back. */
    public Result redoUndo(String projectId, String undoAuditId, Actor actor, boolean dryRun) {
        Request req = new Request(projectId, "REDO", "AUDIT", null, null, null, undoAuditId, actor, dryRun);
        return run(req, undoAuditId, () -> {
            // entriesForUndo sorts newest first, so reversing gives oldest first. For example,
            // rows made at 10:00 and 10:05 are put back 10:00 first.
            List<HistoryChange> rows = new ArrayList<>(entriesForUndo(projectId, undoAuditId));
            Collections.reverse(rows);
            return rows;
        });
    }

    /** Puts back, oldest first, the rows of a change set that undos took back, as a pull request applied again needs. */
    public Result redoChangeSetForPr(String projectId, String changeSetId, Actor actor, boolean dryRun) {
        // The level is CHANGE_SET, not AUDIT, so execute applies redoGuard.discardedRefusal, and
        // each row's own revertedAuditId names the undo to put back.
        Request req = new Request(projectId, "REDO", "CHANGE_SET", changeSetId, null, null, null, actor, dryRun);
        return run(req, changeSetId, () -> {
            List<HistoryChange> rows = new ArrayList<>(historySync.getChangeSet(projectId, changeSetId).stream()
                    .filter(row -> !RollbackWorkSupport.isRollbackEntry(row)).toList());
            // Reversed because the rows are put back oldest first, the opposite order to the
            // change set undo.
            Collections.reverse(rows);
            return rows;
        });
    }

    /** The rows (newest first) that the undo with this audit took back, wholly or in part. */
    public List<HistoryChange> entriesForUndo(String projectId, String auditId) {
        // In MongoDB a null match would also hit rows with no revertedAuditId, so a null audit
        // yields nothing.
        if (auditId == null) return List.of();
        // A row matches when the whole row, or any one of its sub-changes, was taken back by this
        // audit, which is how a partial undo is found too.
        return mongo.find(Query.query(Criteria.where("projectId").is(projectId).orOperator(
                        Criteria.where("revertedAuditId").is(auditId),
                        Criteria.where("subChanges.revertedAuditId").is(auditId)))
                .with(Sort.by(Sort.Direction.DESC, "timestamp")), HistoryChange.class);
    }

    /**
     * scope.get() runs inside locks.exclusive and operations.around, so the rows are read within
     * the same call that judges and writes them.
     */
    private Result run(Request req, String scopeId, Supplier<List<HistoryChange>> scope) {
        return locks.exclusive(req.projectId(),
                () -> operations.around(req, () -> execute(req, scopeId, scope.get())));
    }

    private Result execute(Request req, String scopeId, List<HistoryChange> scope) {
        boolean undo = "UNDO".equals(req.direction());
        // The scope is empty when the row was not found, or a redo found nothing the undo took
        // back. Both give 404 with a message for the direction.
        if (scope.isEmpty()) {
            return new Result(404, false, req.dryRun(), req.direction(), scopeId, List.of(), List.of(), null,
                    undo ? "That change was not found" : "Nothing to redo");
        }
        UserUndoService.Identity who = UserUndoService.Identity.of(req.actor().userId());
        // A pull request applied again puts back what its own revert took back; a user's redo may not.
        Optional<String> guard = undo ? Optional.empty() : "AUDIT".equals(req.level())
                ? redoGuard.refusal(req.projectId(), scope) : redoGuard.discardedRefusal(scope);
        List<HistoryChange> todo = new ArrayList<>();
        List<Item> applied = new ArrayList<>();
        List<Item> skipped = new ArrayList<>();
        for (HistoryChange entry : scope) {
            // When the guard holds a reason, orElseGet never runs the per-row check, and every row
            // is skipped with that one reason. For example, an AUDIT redo that redoGuard refuses
            // skips all three of its rows alike.
            String reason = guard.orElseGet(() -> undo ? undoRefusal(req.projectId(), entry, who)
                    : redoRefusal(req.projectId(), entry, undoAuditOf(req, entry)));
            if (reason == null) {
                todo.add(entry);
                applied.add(item(entry, null));
            } else {
                skipped.add(item(entry, reason));
            }
        }
        String settled = undo ? ALREADY_UNDONE : NOT_UNDONE;
        // Only the first unsettled refusal in scope order is named. For example, rows skipped for
        // ALREADY_UNDONE and then GONE give "Nothing was undone: It no longer exists".
        Optional<Item> blocking = skipped.stream().filter(s -> !settled.equals(s.reason())).findFirst();
        String verb = undo ? "undone" : "redone";
        // A dry run reports every refusal and leaves judging them to its caller.
        if (blocking.isPresent() && !req.dryRun()) {
            // A real run is all or nothing: applied comes back empty even though some rows passed.
            return new Result(409, false, req.dryRun(), req.direction(), scopeId, List.of(), skipped, null,
                    "Nothing was " + verb + ": " + blocking.get().reason());
        }
        // Every row was settled, for example all already undone, so the answer is 200 with ok
        // false and nothing is written.
        if (todo.isEmpty()) {
            return new Result(200, false, req.dryRun(), req.direction(), scopeId, List.of(), skipped, null,
                    "Nothing to " + (undo ? "undo" : "redo") + ": " + settled);
        }
        // A dry run stops before any audit id or context exists. It returns ok true whenever at
        // least one row passed, even with blocking refusals in skipped.
        if (req.dryRun()) {
            return new Result(200, true, true, req.direction(), scopeId, applied, skipped, null,
                    todo.size() + " change" + (todo.size() == 1 ? "" : "s") + " can be " + verb);
        }
        // The id is made before any write, so the context, the revert marks, the audit and the
        // rollback row all carry the same id.
        String auditId = UUID.randomUUID().toString();
        // The rows and the audit are recorded in UndoOperationContext before the first graph
        // write. Its stage is then set to GRAPH_APPLIED, DOCUMENTS_APPLIED and HISTORY_MARKED as
        // each phase ends.
        UndoOperationContext.entries(todo, req.undoAuditId());
        UndoOperationContext.audit(auditId);
        List<RollbackMutationPlanner.Plan> plans = new ArrayList<>();
        for (HistoryChange entry : todo) {
            // Undo plans from RollbackMutationPlanner.active(entry). Redo plans from the parts
            // taken back by the audit undoAuditOf picks, the same audit the checks used.
            RollbackMutationPlanner.Plan plan = undo
                    ? planner.planUndo(entry, RollbackMutationPlanner.active(entry))
                    : planner.planRedo(entry, RollbackMutationPlanner.revertedBy(entry, undoAuditOf(req, entry)));
            plans.add(plan);
            writeGraph(req.projectId(), entry, plan, undo);
        }
        UndoOperationContext.stage(UndoIntentDocument.Stage.GRAPH_APPLIED);
        // Each action gets its row's own draft flag and user, not the caller's.
        for (int i = 0; i < todo.size(); i++) {
            HistoryChange entry = todo.get(i);
            plans.get(i).actions().forEach(action ->
                    actions.run(req.projectId(), action, entry.isDraft(), entry.getUserId()));
        }
        UndoOperationContext.stage(UndoIntentDocument.Stage.DOCUMENTS_APPLIED);
        for (int i = 0; i < todo.size(); i++) {
            HistoryChange entry = todo.get(i);
            // Only the sub-changes the plan handled are marked. An undo stores the new audit id,
            // while a redo passes false with a null audit id.
            historySync.setSubChangesReverted(entry.getId(), plans.get(i).handledSubChangeIds(), undo,
                    undo ? auditId : null);
            historySync.setEntryReverted(entry.getId(), undo, undo ? auditId : null);
            // Import rows also set their spreadsheet import's undone flag in the run's direction.
            if (SpreadsheetImportService.isImportEntry(entry.getOperationType())) {
                spreadsheets.markUndone(req.projectId(), entry.getEntityIRI(), undo, req.actor().userId());
            }
        }
        HistoryChange first = todo.get(0);
        // The audit's change set is the requested one, or else the first row's.
        String changeSetId = req.changeSetId() != null ? req.changeSetId() : first.getChangeSetId();
        audits.save(RollbackAudit.builder().id(auditId).projectId(req.projectId()).changeSetId(changeSetId)
                .direction(req.direction()).revertedByUserId(req.actor().userId())
                .revertedAt(LocalDateTime.now()).build());
        // One row uses its own label, and several use a count such as "3 changes". The label
        // serves both the rollback row and the message.
        String label = todo.size() == 1 ? UserUndoService.labelOf(first) : todo.size() + " changes";
        // The rollback row's type is ROLLBACK_ or REDO_ put before the first row's type, and it
        // follows the first row's draft flag and entity. ChangeOrigin.rollback links it to the
        // change set and the audit.
        historyService.recordEdit(req.projectId(), req.actor().userId(), req.actor().username(),
                (undo ? "ROLLBACK_" : "REDO_") + first.getOperationType(), first.getEntityIRI(), label,
                null, null, (undo ? "Undid " : "Redid ") + label, null, null, first.isDraft(),
                ChangeOrigin.rollback(changeSetId, auditId));
        // Set only after both the audit and the rollback row are saved.
        UndoOperationContext.stage(UndoIntentDocument.Stage.HISTORY_MARKED);
        log.info("[UNDO] {} {} in project {} by {} (audit {})", undo ? "Undid" : "Redid", label,
                req.projectId(), req.actor().userId(), auditId);
        return new Result(200, true, false, req.direction(), scopeId, applied, skipped, auditId,
                (undo ? "Undid " : "Redid ") + label);
    }

    /** Runs the plan's graph part where the row wrote: its author's draft, or the main graph. */
    private void writeGraph(String projectId, HistoryChange entry, RollbackMutationPlanner.Plan plan, boolean undo) {
        boolean draft = entry.isDraft();
        // The plan's raw updates are copied, so spreadsheet updates can be appended without
        // changing the plan.
        List<String> updates = new ArrayList<>(plan.rawUpdates());
        if (SpreadsheetImportService.isImportEntry(entry.getOperationType())) {
            // The refusal checks already made this same call and skipped the row when it returned
            // null.
            updates.addAll(spreadsheets.rollbackUpdates(projectId, entry.getEntityIRI(), undo));
        }
        for (String update : updates) {
            // Updates run in order against the row's draft, owned by its userId, or against the
            // main graph.
            mutations.applyRawUpdate(projectId, update, draft, entry.getUserId());
        }
    }

    /** Why the row can't be taken back now, or null. */
    private String undoRefusal(String projectId, HistoryChange entry, UserUndoService.Identity who) {
        // The first failing check gives the reason. Only ALREADY_UNDONE is settled; every later
        // reason blocks a real run.
        if (entry.isReverted()) return ALREADY_UNDONE;
        if (UndoOperationContext.blocked(entry.getId())) return NEEDS_A_LOOK;
        if (entry.isDraftDiscarded()) return "That draft was discarded, so this change can't be undone";
        if (SpreadsheetImportService.isImportEntry(entry.getOperationType())
                && spreadsheets.rollbackUpdates(projectId, entry.getEntityIRI(), true) == null) {
            return GONE;
        }
        // The preconditions get a one-row list and the caller's identity, and an empty result lets
        // the undo go ahead.
        return preconditions.violation(projectId, List.of(entry), who).orElse(null);
    }

    /** Why the row can't be put back now, or null. */
    private String redoRefusal(String projectId, HistoryChange entry, String undoAuditId) {
        // The row counts as undone by this audit when the whole row carries the audit, or else
        // when any sub-change was taken back by it. Otherwise it gets NOT_UNDONE, which is
        // settled.
        boolean undone = entry.isReverted() && undoAuditId != null && undoAuditId.equals(entry.getRevertedAuditId());
        if (!undone && RollbackMutationPlanner.revertedBy(entry, undoAuditId).isEmpty()) return NOT_UNDONE;
        if (UndoOperationContext.blocked(entry.getId())) return NEEDS_A_LOOK;
        RollbackMutationPlanner.Kind kind = RollbackMutationPlanner.kindOf(entry);
        // Import rows are judged only by whether their spreadsheet updates still exist, so the
        // delta and presence checks below do not run for them.
        if (kind == RollbackMutationPlanner.Kind.IMPORT) {
            return spreadsheets.rollbackUpdates(projectId, entry.getEntityIRI(), false) == null ? GONE : null;
        }
        // Any unsupported part of the redo plan refuses the whole row.
        if (!planner.planRedo(entry, RollbackMutationPlanner.revertedBy(entry, undoAuditId)).unsupported().isEmpty()) {
            return "This kind of change can't be redone yet";
        }
        // When an exact delta no longer holds, the reason is GONE if facts.deletedGone reports it,
        // else CHANGED_SINCE_UNDO.
        if (entry.carriesExactDelta() && !facts.deltaHolds(projectId, entry, false)) {
            return facts.deletedGone(projectId, entry) ? GONE : CHANGED_SINCE_UNDO;
        }
        // REQUIRED means the entity must exist, and any other non-IGNORED value means it must be
        // absent. For example, REQUIRED with no entity gives false != true, so CHANGED_SINCE_UNDO.
        RollbackWorkSupport.Presence presence = RollbackWorkSupport.presence(entry, kind, false);
        if (presence != RollbackWorkSupport.Presence.IGNORED) {
            boolean exists = facts.entityExists(projectId, entry.getEntityIRI(), entry.isDraft(), entry.getUserId());
            if (exists != (presence == RollbackWorkSupport.Presence.REQUIRED)) return CHANGED_SINCE_UNDO;
        }
        return null;
    }

    /** The undo a redo puts back: the one asked for, else the one that took this row back. */
    private static String undoAuditOf(Request req, HistoryChange entry) {
        return req.undoAuditId() != null ? req.undoAuditId() : entry.getRevertedAuditId();
    }

    /**
     * A null reason marks the item as applied rather than skipped.
     */
    private static Item item(HistoryChange entry, String reason) {
        return new Item(entry.getId(), entry.getEntityIRI(), UserUndoService.labelOf(entry), reason);
    }
}
