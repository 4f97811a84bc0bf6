/*
 * Turns an uploaded spreadsheet plus user rules into ontology changes, and can preview them,
 * commit them, undo them or show what they added. generate parses the file and runs AxiomGenerator
 * against the project's dataset. commit runs that generation again, rejects errors, empty output
 * and oversized imports, and drops triples already in the store through batched SPARQL queries. It
 * then applies the ops directly or as a draft and saves a SpreadsheetImportRecord listing only the
 * new triples, plus a history entry. If recording fails it takes the write back. rollback and
 * rollbackUpdates rebuild DELETE or INSERT updates from that stored list, and the item views read
 * the same list through a small cache.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.rdf4j.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import self.research.ontology.common.admission.CacheAccount;
import self.research.ontology.common.admission.ReservationLedger;
import self.research.ontology.owlEditor.model.SpreadsheetImportRecord;
import self.research.ontology.owlEditor.repository.SpreadsheetImportRecordRepository;
import self.research.ontology.owlEditor.service.DraftTrackingService;
import self.research.ontology.owlEditor.service.OntologyHistoryService;
import self.research.ontology.owlEditor.service.OntologyIndexService;
import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.ProjectImportService;
import self.research.ontology.owlEditor.service.ProjectMetadataService;
import self.research.ontology.owlEditor.service.RetainedMemory;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleSpec;

/**
 * 通用电子表格导入：解析电子表格，按用户规则生成 OWL 轴公理并提交。
 *
 * <p>
 * 上限：一次导入 ≤ {@value #MAX_COMMIT_TRIPLES} 个三元组。每次提交前用 SPARQL 把「已经存在的三元组」过滤掉，只
 * 把真正新增的记在 {@link SpreadsheetImportRecord}（撤销 = 删掉这份新增列表），因此撤销不会删除导入前就存在的三元组。
 */
@Service
public class SpreadsheetImportService {
    private static final Logger log = LoggerFactory.getLogger(SpreadsheetImportService.class);

    /**
     * 历史记录中表格导入的操作类型。
     */
    public static final String OPERATION_TYPE = "SPREADSHEET_IMPORT";

    /**
     * 导入条目实体 IRI 前缀，后接导入记录 id。
     */
    public static final String ENTITY_IRI_PREFIX = "urn:ontocode:spreadsheet-import:";

    /**
     * 单次导入的三元组上限。
     */
    static final int MAX_COMMIT_TRIPLES = 80000;
    /**
     * 查询已存在三元组时每批的三元组数。
     */
    private static final int EXISTS_BATCH = 100;
    /**
     * 单条 DELETE DATA / INSERT DATA 的三元组数上限。
     */
    private static final int UPDATE_BATCH = 2000;
    /**
     * 桌面模式固定用户身份。
     */
    private static final String DESKTOP_USER_ID = "desktop-user-local";

    /**
     * Required collaborators set once by the constructor; every other dependency below is optional
     * and may stay null.
     */
    private final SpreadsheetParserService parser;
    private final SparqlDatasetService dataset;
    private final OntologyMutationService mutationService;
    private final DraftTrackingService draftTrackingService;
    private final OntologyHistoryService historyService;
    private final ProjectMetadataService metadataService;
    private final SpreadsheetImportRecordRepository records;

    /**
     * When true, commit always records the local desktop user and skips the owner check that
     * forces drafts, and refreshPublicSummary does nothing.
     */
    @Value("${ontocode.desktop.mode:false}")
    private boolean desktopMode;

    /**
     * 可选：草稿变更支持，未注册时为 null。
     */
    private SpreadsheetImportDraftSupport draftSupport;

    /**
     * Optional setter injection: with no bean registered the field stays null, so takeBack and
     * markUndone check it before removing or restoring draft changes.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setDraftSupport(SpreadsheetImportDraftSupport draftSupport) {
        this.draftSupport = draftSupport;
    }

    /**
     * 可选：桌面写入端口，未注册时为 null。
     */
    private SpreadsheetImportDesktopWriter desktopWriter;

    /**
     * Stays null without a bean; generate then skips the pre-read sync, applyOnDesktop returns
     * false, and takeBack goes straight to mutationService.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setDesktopWriter(SpreadsheetImportDesktopWriter desktopWriter) {
        this.desktopWriter = desktopWriter;
    }

    // 解析后条目视图的缓存容量账户。
    private volatile CacheAccount parsedItemsAccount = RetainedMemory.detachedAccount("spreadsheetParsedItems");

    /**
     * Swaps the detached default for a ledger-backed account; the field is volatile, so the cache
     * loader in parsedItems reads whichever account was last set.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setCapacityLedger(ReservationLedger ledger) {
        this.parsedItemsAccount = ledger.cacheAccount("spreadsheetParsedItems");
    }

    /**
     * 导入 id → 解析产物 的缓存：连续翻页同一导入时只解析一次（最多 50 个，访问后 15 分钟过期）。
     */
    private final Cache<String, ImportItemsSummary.Parsed> parsedItems = Caffeine.newBuilder().maximumSize(50)
            .expireAfterAccess(Duration.ofMinutes(15)).build();

    /**
     * 可选：摘要刷新后通知项目导入服务。
     */
    private org.springframework.beans.factory.ObjectProvider<ProjectImportService> projectImports;

    /**
     * 可选：用于重算本体摘要的索引服务。
     */
    private OntologyIndexService indexService;

    /**
     * Without this service, refreshPublicSummary returns at once and project summaries are never
     * recomputed after an import.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setIndexService(OntologyIndexService indexService) {
        this.indexService = indexService;
    }

    /**
     * The provider is stored rather than the service, so the notifier is looked up only when a
     * refresh finishes.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setProjectImports(org.springframework.beans.factory.ObjectProvider<ProjectImportService> projectImports) {
        this.projectImports = projectImports;
    }

    /**
     * 非桌面模式下异步重算并保存项目的本体摘要，完成后通知项目导入服务。
     */
    private void refreshPublicSummary(String projectId) {
        if (desktopMode || indexService == null) {
            return;
        }
        // The current service is copied into a local, so the async task keeps the instance seen at
        // submission.
        OntologyIndexService index = indexService;
        // runAsync without an executor uses the common fork-join pool; callers return at once and
        // never see the outcome.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            long start = System.nanoTime();
            try {
                Map<String, Object> meta = index.computeMetadata(projectId);
                metadataService.writeMeta(projectId, meta);
                log.info("[SpreadsheetImport] Refreshed the ontology summary for project {} in {} ms", projectId,
                        (System.nanoTime() - start) / 1_000_000);
                // getIfAvailable yields null when no ProjectImportService bean exists, so a
                // missing provider and a missing bean are handled the same way.
                ProjectImportService notifier = projectImports == null ? null : projectImports.getIfAvailable();
                if (notifier != null) {
                    notifier.notifyMetadataReady(projectId);
                }
            } catch (RuntimeException e) {
                log.warn("[SpreadsheetImport] Could not refresh the ontology summary for project {}: {}", projectId,
                        e.getMessage());
            }
        });
    }

    /**
     * 把已生成的 SPARQL 更新交给桌面写入端口。@return 未注册写入端口或写入未成功时 false
     */
    public boolean applyOnDesktop(String projectId, List<String> updates) {
        // Short-circuits to false without calling anything when no writer is registered.
        return desktopWriter != null && desktopWriter.apply(projectId, updates);
    }

    public SpreadsheetImportService(SpreadsheetParserService parser, SparqlDatasetService dataset,
            OntologyMutationService mutationService, DraftTrackingService draftTrackingService,
            OntologyHistoryService historyService, ProjectMetadataService metadataService,
            SpreadsheetImportRecordRepository records) {
        this.parser = parser;
        this.dataset = dataset;
        this.mutationService = mutationService;
        this.draftTrackingService = draftTrackingService;
        this.historyService = historyService;
        this.metadataService = metadataService;
        this.records = records;
    }

    /**
     * 无新内容时的拒绝提示。
     */
    static final String NOTHING_NEW = "Everything this file would add is already in the ontology. Nothing to import.";

    /**
     * 预览：解析文件并跑规则生成轴公理（不写入知识库）。
     */
    public GenerationResult generate(String projectId, InputStream file, String fileName, List<RuleSpec> rules) {
        // 读取本体前先让桌面写入端口同步。
        if (desktopWriter != null) {
            desktopWriter.syncBeforeRead(projectId);
        }
        long start = System.nanoTime();
        // Parsing and generation both run here and write nothing; commit calls this same method
        // again, so a preview result is never reused.
        SpreadsheetWorkbook workbook = parser.parse(file, fileName);
        // The lookup is bound to this project's dataset, so generation sees the ontology as it
        // stands when this call runs.
        GenerationResult result = AxiomGenerator.generate(workbook, rules,
                new SparqlOntologyLookup(dataset, projectId));
        log.info(
                "[SpreadsheetImport] Generated {} axioms ({} ops, {} issues) from '{}' for project {} in {} ms",
                result.axioms().size(), result.ops().size(), result.issues().size(), fileName, projectId,
                (System.nanoTime() - start) / 1_000_000);
        return result;
    }

    /**
     * 拒绝导入时抛出，附带生成结果。
     */
    public static class ImportRejectedException extends RuntimeException {
        /**
         * Carries the full generation result so a caller can show its issues next to the rejection
         * message.
         */
        private final GenerationResult result;

        public ImportRejectedException(String message, GenerationResult result) {
            super(message);
            this.result = result;
        }

        public GenerationResult result() {
            return result;
        }
    }

    /**
     * 提交结果：轴公理数 + 实际写入的新增三元组数 + 已存在的三元组数。
     */
    public record CommitResult(String importId, int axiomCount, int triplesAdded, int alreadyPresent, boolean draft) {
    }

    /**
     * 重新生成 → 去重过滤 → 写入知识库 → 登记撤销记录；登记失败时撤回已写入的内容。
     */
    public CommitResult commit(String projectId, InputStream file, String fileName, List<RuleSpec> rules,
            boolean draft, String userId, String username) {
        // 提交时在服务端重新生成，不使用预览结果。
        GenerationResult result = generate(projectId, file, fileName, rules);
        // Any error rejects the whole import before any triple is counted or written.
        if (result.hasErrors()) {
            throw new ImportRejectedException("The import has errors. Fix them and preview again before importing.",
                    result);
        }
        if (result.ops().isEmpty()) {
            throw new ImportRejectedException("The rules did not produce anything to import.", result);
        }
        // Null or blank ids fall back to "anonymous"/"Anonymous"; in desktop mode the actor is
        // replaced right after.
        String actor = userId == null || userId.isBlank() ? "anonymous" : userId;
        String actorName = username == null || username.isBlank() ? "Anonymous" : username;
        // 项目要求成员走草稿时，非所有者的直写改为草稿；桌面模式不做此判断。
        boolean toDraft = draft;
        if (desktopMode) {
            // 桌面模式下记录恒为本机用户。
            actor = DESKTOP_USER_ID;
        } else if (!toDraft && metadataService.isRequireDraftForMembers(projectId)) {
            // A project with no owner gives null here, and actor.equals(null) is false, so every
            // member write becomes a draft; the same happens to "anonymous".
            String owner = metadataService.getOwnerEmail(projectId).orElse(null);
            if (!actor.equals(owner)) {
                toDraft = true;
            }
        }

        // The limit applies to unique triples: two ops that produce the same triple count it once.
        Set<String> triples = triplesOf(result);

        // 80000 unique triples pass; 80001 are rejected before the store is queried.
        if (triples.size() > MAX_COMMIT_TRIPLES) {
            throw new ImportRejectedException("This import would add " + triples.size()
                    + " triples; the limit for one import is " + MAX_COMMIT_TRIPLES
                    + ". Split the file and import it in parts.", result);
        }

        // 只把真正新增的记入撤销记录：提交前过滤掉已存在的。
        Set<String> alreadyPresent = existing(projectId, triples);
        // Order follows the LinkedHashSet, so the saved list keeps first-seen order;
        // alreadyPresent is measured before the write, so undo never removes pre-existing triples.
        List<String> added = triples.stream().filter(t -> !alreadyPresent.contains(t)).toList();
        // All triples already present: nothing is applied and no record is created.
        if (added.isEmpty()) {
            throw new ImportRejectedException(NOTHING_NEW, result);
        }

        long start = System.nanoTime();
        // 草稿导入使用独立的草稿会话 id。
        String draftSessionId = null;
        if (toDraft) {
            mutationService.applyDraft(projectId, actor, result.ops());
            // The draft session id is made only after applyDraft succeeds; a main-store import
            // keeps it null, which also tells takeBack not to touch draft changes.
            draftSessionId = "spreadsheet-import-" + UUID.randomUUID();
        } else {
            mutationService.apply(projectId, result.ops());
        }

        // 以下登记任一步失败，即撤回已写入的三元组。
        SpreadsheetImportRecord record = new SpreadsheetImportRecord();
        record.setProjectId(projectId);
        record.setUserId(actor);
        record.setUsername(actorName);
        record.setFileName(fileName);
        record.setDraft(toDraft);
        record.setDraftSessionId(draftSessionId);
        record.setCreatedAt(Instant.now());
        record.setAxiomCount(result.axioms().size());
        record.setAlreadyPresentCount(alreadyPresent.size());
        // Stream.toList yields an unmodifiable list, so the record gets its own ArrayList copy.
        record.setAddedTriples(new java.util.ArrayList<>(added));
        // Stays null until the save returns an id, so takeBack deletes a record only if one was
        // actually stored.
        String savedId = null;
        try {
            if (draftSessionId != null) {
                draftTrackingService.recordDrafts(projectId, actor, actorName, result.ops(), draftSessionId);
            }
            record = records.save(record);
            savedId = record.getId();
            // 表格导入记入历史时间线。
            String description = "Imported " + result.axioms().size() + " axiom"
                    + (result.axioms().size() == 1 ? "" : "s") + " from " + fileName + " ("
                    + result.rowsProcessed() + " row" + (result.rowsProcessed() == 1 ? "" : "s") + ")";
            // The entity IRI is the prefix plus the saved id; findRecord strips that prefix later
            // to find this record again.
            historyService.recordEdit(projectId, actor, actorName, OPERATION_TYPE,
                    ENTITY_IRI_PREFIX + record.getId(), fileName, null, null, description, null, null, toDraft);
        } catch (RuntimeException e) {
            // takeBack logs its own failures instead of throwing, so the caller always gets this
            // IllegalStateException wrapping the original cause.
            takeBack(projectId, added, toDraft, actor, draftSessionId, savedId);
            throw new IllegalStateException("The import could not be recorded, so it was taken back and nothing was changed (" + e.getMessage() + ")", e);
        }
        log.info(
                "[SpreadsheetImport] Committed import {} to project {} ({}): {} axioms, {} triples added, {} already present, {} ms",
                record.getId(), projectId, toDraft ? "draft" : "main", result.axioms().size(), added.size(),
                alreadyPresent.size(), (System.nanoTime() - start) / 1_000_000);
        // Draft imports leave the main store unchanged, so only direct imports trigger a summary
        // refresh.
        if (!toDraft) {
            refreshPublicSummary(projectId);
        }
        return new CommitResult(record.getId(), result.axioms().size(), added.size(), alreadyPresent.size(), toDraft);
    }

    /**
     * 只读新增度量：生成的三元组数与其中已存在的数。
     */
    public record Novelty(int triples, int alreadyPresent) {
        /**
         * 有三元组且全部已存在。
         */
        public boolean nothingNew() {
            // Zero triples count as "something new", so an empty result never reads as
            // nothing-new; 5 of 5 present gives true, 4 of 5 gives false.
            return triples > 0 && alreadyPresent >= triples;
        }
    }

    /**
     * 只读：统计生成结果中已存在的三元组，不写入。
     */
    public Novelty novelty(String projectId, GenerationResult result) {
        Set<String> triples = triplesOf(result);
        // Above the limit the store is not queried and alreadyPresent is reported as 0; commit
        // would reject such an import by size anyway.
        if (triples.isEmpty() || triples.size() > MAX_COMMIT_TRIPLES) {
            // 空或超出上限时不查询。
            return new Novelty(triples.size(), 0);
        }
        return new Novelty(triples.size(), existing(projectId, triples).size());
    }

    /**
     * 生成结果涉及的全部三元组（去重，保持顺序）。
     */
    private static Set<String> triplesOf(GenerationResult result) {
        // Keeps first-seen order across ops, which fixes the batch layout in existing and the
        // order of the saved list.
        Set<String> triples = new java.util.LinkedHashSet<>();
        for (OntologyMutationService.MutationOp op : result.ops()) {
            triples.addAll(ImportTriples.of(op));
        }
        return triples;
    }

    /**
     * 分批查询"此刻已在知识库中存在"的三元组，供提交前过滤。
     */
    private Set<String> existing(String projectId, Set<String> triples) {
        // Each batch becomes one SELECT: every triple is a UNION branch that binds its position in
        // the batch to ?i, and each returned index maps back to the triple that matched. For
        // example, 250 triples give three queries of 100, 100 and 50.
        Set<String> found = new HashSet<>();
        List<String> list = new ArrayList<>(triples);
        for (int from = 0; from < list.size(); from += EXISTS_BATCH) {
            List<String> batch = list.subList(from, Math.min(from + EXISTS_BATCH, list.size()));
            StringBuilder q = new StringBuilder("SELECT DISTINCT ?i WHERE {\n");
            for (int i = 0; i < batch.size(); i++) {
                if (i > 0) {
                    q.append("  UNION\n");
                }
                // Triple strings are inserted verbatim as graph patterns, so each must already be
                // valid SPARQL triple syntax.
                q.append("  { ").append(batch.get(i)).append(" . BIND(").append(i).append(" AS ?i) }\n");
            }
            q.append("}");
            // try-with-resources closes the query result even if parsing an index throws.
            try (TupleQueryResult rs = dataset.execSelect(projectId, q.toString())) {
                while (rs.hasNext()) {
                    found.add(batch.get(Integer.parseInt(rs.next().getValue("i").stringValue())));
                }
            }
        }
        return found;
    }

    /**
     * triplesRemoved is the recorded count of added triples; it is 0 when the import was already
     * undone.
     */
    public record RollbackResult(String fileName, int triplesRemoved, int axiomCount) {
    }

    /**
     * 历史操作类型是否为表格导入。
     */
    public static boolean isImportEntry(String operationType) {
        // Lets history code tell spreadsheet-import entries apart from other operation types.
        return OPERATION_TYPE.equals(operationType);
    }

    /**
     * 撤销材料（无副作用）：撤销=删掉记录里的新增三元组；反向=把它们插回去。
     *
     * @return 更新列表 / 记录不存在时 null
     */
    public List<String> rollbackUpdates(String projectId, String entityIri, boolean undo) {
        // A foreign IRI, an unknown id or a record from another project all give null rather than
        // an empty list.
        Optional<SpreadsheetImportRecord> record = findRecord(projectId, entityIri);
        if (record.isEmpty()) {
            return null;
        }
        // undo=true gives DELETE DATA batches that remove the added triples; false gives INSERT
        // DATA batches that put them back.
        return updates(record.get().getAddedTriples(), undo);
    }

    /**
     * 三元组列表拆成批量 SPARQL UPDATE（delete 为 true 时 DELETE DATA，否则 INSERT DATA）。
     */
    private static List<String> updates(List<String> triples, boolean delete) {
        // Each batch becomes one update, with " ." between triples and after the last one. 4500
        // triples give updates of 2000, 2000 and 500, and an empty list gives none.
        List<String> updates = new ArrayList<>();
        for (int from = 0; from < triples.size(); from += UPDATE_BATCH) {
            List<String> batch = triples.subList(from, Math.min(from + UPDATE_BATCH, triples.size()));
            updates.add((delete ? "DELETE DATA {\n" : "INSERT DATA {\n") + String.join(" .\n", batch) + " .\n}");
        }
        return updates;
    }

    /**
     * 登记失败时撤回已写入的三元组、草稿变更和已保存的记录；撤回失败只记日志。
     */
    private void takeBack(String projectId, List<String> added, boolean toDraft, String actor, String draftSessionId, String savedId) {
        // Undoes in reverse order of commit: triples first, then draft changes, then the saved
        // record.
        try {
            List<String> deletes = updates(added, true);
            // For main-store imports the desktop writer is tried first; drafts, a missing writer
            // or a false return fall back to applying each batch through mutationService.
            if (toDraft || desktopWriter == null || !desktopWriter.apply(projectId, deletes)) {
                for (String sparql : deletes) {
                    mutationService.applyRawUpdate(projectId, sparql, toDraft, actor);
                }
            }
            if (draftSessionId != null && draftSupport != null) {
                draftSupport.removeDraftChanges(projectId, actor, draftSessionId);
            }
            if (savedId != null) {
                records.deleteById(savedId);
            }
            // Logged only when all undo steps finished without throwing.
            log.warn("[SpreadsheetImport] Import into project {} could not be recorded; its {} triples were taken back", projectId, added.size());
        } catch (RuntimeException e) {
            log.error("[SpreadsheetImport] Import into project {} could not be recorded and taking it back failed", projectId, e);
        }
    }

    /**
     * 把导入标记为已撤销/已重做，记下操作者与时刻，并同步草稿变更或刷新摘要。
     */
    public void markUndone(String projectId, String entityIri, boolean undone, String actingUser) {
        // An unknown record is ignored without error, so nothing is saved or refreshed.
        findRecord(projectId, entityIri).ifPresent(record -> {
            record.setRolledBack(undone);
            // 记谁/何时撤销；重做(undone=false)时清空
            record.setRolledBackAt(undone ? Instant.now() : null);
            record.setRolledBackBy(undone ? actingUser : null);
            records.save(record);
            log.info("[SpreadsheetImport] Import {} in project {} marked {}", record.getId(), projectId,
                    undone ? "undone" : "redone");
            // Draft imports hide or bring back their draft changes under the importer's id and
            // session, not the acting user's.
            if (record.isDraft() && draftSupport != null) {
                if (undone) {
                    draftSupport.discardDraftChanges(projectId, record.getUserId(), record.getDraftSessionId());
                } else {
                    draftSupport.restoreDraftChanges(projectId, record.getUserId(), record.getDraftSessionId());
                }
            }
            // 非草稿导入改变了主库，刷新摘要。
            if (!record.isDraft()) {
                refreshPublicSummary(projectId);
            }
        });
    }

    /**
     * 撤销导入：删除本次新增的三元组并标记为已撤销；已撤销过时不再删除。
     */
    public RollbackResult rollback(String projectId, String entityIri, String actingUser) {
        // Unlike rollbackUpdates, a missing record is an error here.
        SpreadsheetImportRecord record = findRecord(projectId, entityIri).orElseThrow(() -> new IllegalArgumentException("The record of this import was not found, so it cannot be rolled back"));
        // A second rollback deletes nothing and reports 0 removed, so repeated calls are harmless.
        if (record.isRolledBack()) {
            return new RollbackResult(record.getFileName(), 0, record.getAxiomCount());
        }

        for (String sparql : rollbackUpdates(projectId, entityIri, true)) {
            // Updates run as the importer and in the import's own draft or main mode, not as
            // actingUser.
            mutationService.applyRawUpdate(projectId, sparql, record.isDraft(), record.getUserId());
        }
        // markUndone looks the record up again, saves the flag and refreshes or discards the draft
        // changes.
        markUndone(projectId, entityIri, true, actingUser);
        return new RollbackResult(record.getFileName(), record.getAddedTriples().size(), record.getAxiomCount());
    }

    /**
     * 导入新增三元组的分组汇总。
     */
    public record ImportedItems(String fileName, int axiomCount, boolean draft, boolean rolledBack,
            java.util.Map<String, ImportItemsSummary.Group> groups) {
    }

    /**
     * 按 id 取导入的条目视图。草稿导入只对导入者本人可见。
     *
     * @return 记录不存在、不属于该项目或不可见时为空
     */
    public Optional<ImportedItems> importedItems(String projectId, String importId, String callerUserId, int limit) {
        // && binds tighter than ||: non-draft imports are visible to everyone, and drafts only
        // when the caller id equals the importer's; a null caller sees only non-draft imports.
        return findRecord(projectId, ENTITY_IRI_PREFIX + importId)
                .filter(r -> !r.isDraft() || callerUserId != null && callerUserId.equals(r.getUserId()))
                .map(r -> new ImportedItems(r.getFileName(), r.getAxiomCount(), r.isDraft(), r.isRolledBack(),
                        parsedItems(r).summary(limit)));
    }

    /**
     * 某分组的一页条目，可见性规则同 {@link #importedItems}。
     *
     * @return 记录不存在、不属于该项目或不可见时为空
     */
    public Optional<ImportItemsSummary.Group> importedItemsPage(String projectId, String importId, String callerUserId,
                                                                  String group, int offset, int limit) {
        // Same visibility filter as importedItems; paging reuses the cached parse, so later pages
        // never parse the triple list again.
        return findRecord(projectId, ENTITY_IRI_PREFIX + importId)
                .filter(r -> !r.isDraft() || callerUserId != null && callerUserId.equals(r.getUserId()))
                .map(r -> parsedItems(r).pageOf(group, offset, limit));
    }

    private ImportItemsSummary.Parsed parsedItems(SpreadsheetImportRecord record) {
        // The loader runs only on a cache miss for this record id; later calls within 15 minutes
        // of the last access reuse the result.
        return parsedItems.get(record.getId(), id -> {
            List<String> addedTriples = record.getAddedTriples();
            var parsed = ImportItemsSummary.parse(addedTriples);
            // A null triple list counts as 0 lines for the memory estimate.
            int lines = addedTriples == null ? 0 : addedTriples.size();
            // Charges about 200 bytes per triple to the account, for example 200000 for 1000
            // triples, held until the parsed object is collected.
            RetainedMemory.retainUntilCollected(parsedItemsAccount, parsed, lines * 200L);
            return parsed;
        });
    }

    /**
     * 由条目 IRI 解析记录 id 并查找，只返回属于该项目的记录。
     */
    private Optional<SpreadsheetImportRecord> findRecord(String projectId, String entityIri) {
        // "urn:ontocode:spreadsheet-import:abc" yields id "abc"; a null or foreign IRI yields no
        // id, and the repository is not called.
        String id = entityIri != null && entityIri.startsWith(ENTITY_IRI_PREFIX)
                ? entityIri.substring(ENTITY_IRI_PREFIX.length()) : null;
        Optional<SpreadsheetImportRecord> found = id == null ? Optional.<SpreadsheetImportRecord>empty()
                : records.findById(id);
        // Records from another project are filtered out, so an id alone never exposes another
        // project's import.
        return found.filter(r -> projectId.equals(r.getProjectId()));
    }

}
