package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.modify.request.QuadAcc;
import org.apache.jena.sparql.modify.request.QuadDataAcc;
import org.apache.jena.sparql.modify.request.UpdateData;
import org.apache.jena.sparql.modify.request.UpdateDataDelete;
import org.apache.jena.sparql.modify.request.UpdateDataInsert;
import org.apache.jena.sparql.modify.request.UpdateDeleteWhere;
import org.apache.jena.sparql.modify.request.UpdateModify;
import org.apache.jena.update.Update;
import org.apache.jena.update.UpdateFactory;
import org.apache.jena.update.UpdateRequest;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.service.spreadsheet.ImportTriples;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetImportDesktopWriter;

/**
 * The write path of every edit: applies mutation ops and raw SPARQL updates to a project's main
 * graph or to a user's draft graph, records history with an exact delta, and moves the caches on.
 */
@Slf4j
@Service
public class OntologyMutationService {

    /**
     * One edit of an entity. {@code type} names the operation ({@code createClass},
     * {@code addAnnotation}, ...); the other parts are read as that operation needs them.
     */
    public record MutationOp(String type, String iri, String label, String parent, String property,
                             String value, String target, String classIri, String oldValue,
                             String oldLanguage, String oldDatatype, String ancestorIri,
                             String language, String datatype, String newIri) {}

    private final SparqlDatasetService datasetService;
    private final MainGraphRevisionService revisions;
    private final DraftSessionRepository sessions;
    private final RawUpdateHistory rawHistory;
    private final StorageManager storageManager;
    private final ProjectOntologyCache ontologyCache;
    private final ObjectProvider<SpreadsheetImportDesktopWriter> desktopWriter;
    private final ObjectProvider<DraftPublishMergeService> baselines;
    private final ObjectProvider<DesktopOwlApiMutationService> desktopModel;

    public OntologyMutationService(SparqlDatasetService datasetService,
                                   MainGraphRevisionService revisions,
                                   DraftSessionRepository sessions,
                                   RawUpdateHistory rawHistory,
                                   StorageManager storageManager,
                                   ProjectOntologyCache ontologyCache,
                                   ObjectProvider<SpreadsheetImportDesktopWriter> desktopWriter,
                                   ObjectProvider<DraftPublishMergeService> baselines,
                                   ObjectProvider<DesktopOwlApiMutationService> desktopModel) {
        this.datasetService = datasetService;
        this.revisions = revisions;
        this.sessions = sessions;
        this.rawHistory = rawHistory;
        this.storageManager = storageManager;
        this.ontologyCache = ontologyCache;
        this.desktopWriter = desktopWriter;
        this.baselines = baselines;
        this.desktopModel = desktopModel;
    }

    /** Applies {@code ops} to the project's main graph: the triples {@link ImportTriples} names. */
    public void apply(String projectId, List<MutationOp> ops) {
        applyRawUpdate(projectId, insertData(ops), false, null);
    }

    /** Applies {@code ops} to {@code userId}'s draft graph, making the draft copy first when there is none. */
    public void applyDraft(String projectId, String userId, List<MutationOp> ops) {
        applyRawUpdate(projectId, insertData(ops), true, userId);
    }

    /** Runs a SPARQL update on the main graph, or on {@code userId}'s draft graph. No history. */
    public void applyRawUpdate(String projectId, String sparqlUpdate, boolean draft, String userId) {
        if (draft) {
            readyDraft(projectId, userId);
        }
        write(projectId, sparqlUpdate, draft, userId);
    }

    public void applyRawUpdateWithHistory(String projectId, String sparqlUpdate, boolean draft, String userId,
                                          String username) {
        applyRawUpdateWithHistory(projectId, sparqlUpdate, draft, userId, username, null);
    }

    /** Runs a SPARQL update and records it as one history row carrying its exact delta. */
    public void applyRawUpdateWithHistory(String projectId, String sparqlUpdate, boolean draft, String userId,
                                          String username, ChangeOrigin origin) {
        if (draft) {
            readyDraft(projectId, userId);
        }
        var before = rawHistory.snapshot(projectId, draft, userId);
        write(projectId, sparqlUpdate, draft, userId);
        rawHistory.record(projectId, draft, userId, username, before, origin);
    }

    /** Runs the update on a ready draft, or on the main graph (or the desktop model) and moves it on. */
    private void write(String projectId, String sparqlUpdate, boolean draft, String userId) {
        if (draft) {
            update(inGraph(sparqlUpdate, datasetService.getDraftGraphUri(projectId, userId)));
            datasetService.markDraftWrite(projectId, userId);
            return;
        }
        SpreadsheetImportDesktopWriter desktop = desktopWriter.getIfAvailable();
        if (desktop != null && desktop.apply(projectId, List.of(sparqlUpdate))) {
            return;
        }
        update(inGraph(sparqlUpdate, SparqlDatasetService.mainGraphUri(projectId)));
        bumpMainGraphRevision(projectId);
        invalidateEntityCaches(projectId, null, false);
        invalidateReasonerCaches(projectId);
    }

    public long bumpMainGraphRevision(String projectId) {
        return revisions.bump(projectId);
    }

    /** Drops what was read from the main graph before it changed; the in-memory authority stays. */
    public void invalidateEntityCaches(String projectId, String entityIri, boolean draft) {
        if (draft) {
            return;
        }
        storageManager.clearCodeViewCache(projectId);
        DesktopOwlApiMutationService desktop = desktopModel.getIfAvailable();
        if (desktop == null || !desktop.isAuthoritative(projectId)) {
            ontologyCache.invalidate(projectId);
        }
    }

    /**
     * Reasoning results are kept by the version stamps of what they read (the main-graph revision,
     * a draft's write stamp), which every write here moves on; nothing else is held to drop.
     */
    public void invalidateReasonerCaches(String projectId) {
        log.debug("[MUTATION] Reasoning results of project {} are stale", projectId);
    }

    /** {@code true} for a parent class that is worth a subClassOf triple: not blank, not owl:Thing. */
    public static boolean isRealParentClass(String parent) {
        return parent != null && !parent.isBlank() && !parent.equals("http://www.w3.org/2002/07/owl#Thing")
               && !parent.equals("owl:Thing");
    }

    /** The user's draft session, copied from the main graph first when there is none. */
    DraftSession readyDraft(String projectId, String userId) {
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("A draft edit needs a user");
        }
        DraftSession session = sessions.findByProjectIdAndUserId(projectId, userId).orElse(null);
        if (session == null) {
            session = startDraft(projectId, userId);
        }
        if (session.getCopyStatus() != DraftCopyStatus.READY) {
            throw new DraftNotReadyException("Your draft of this project is "
                    + (session.getCopyStatus() == DraftCopyStatus.FAILED ? "not available: its copy failed"
                    : "still being prepared; try again in a moment"));
        }
        return session;
    }

    private DraftSession startDraft(String projectId, String userId) {
        DraftSession session = new DraftSession(projectId, userId, revisions.getRevision(projectId), 0);
        session.setBaselineAt(LocalDateTime.now());
        session.setCopyStatus(DraftCopyStatus.PENDING);
        session = sessions.save(session);
        try {
            String main = datasetService.exportNamedGraph(projectId, SparqlDatasetService.mainGraphUri(projectId),
                    RDFFormat.RDFXML);
            datasetService.copyDraftGraph(projectId, null, userId);
            DraftPublishMergeService merge = baselines.getIfAvailable();
            if (merge != null) {
                session.setBaselineSnapshotPath(merge.writeBaselineFor(projectId, userId, main));
            }
            session.setCopyStatus(DraftCopyStatus.READY);
        } catch (RuntimeException e) {
            log.warn("[DRAFT] Could not copy project {} into the draft of {}: {}", projectId, userId, e.getMessage());
            session.setCopyStatus(DraftCopyStatus.FAILED);
        }
        return sessions.save(session);
    }

    private static String insertData(List<MutationOp> ops) {
        StringBuilder sparql = new StringBuilder("INSERT DATA {\n");
        ops.forEach(op -> ImportTriples.of(op).forEach(triple -> sparql.append("  ").append(triple).append(" .\n")));
        return sparql.append("}").toString();
    }

    /** {@code sparqlUpdate} with its graphless parts aimed at {@code graph}. */
    static String inGraph(String sparqlUpdate, String graph) {
        UpdateRequest request = UpdateFactory.create(sparqlUpdate);
        UpdateRequest scoped = new UpdateRequest();
        scoped.setPrefixMapping(request.getPrefixMapping());
        Node target = NodeFactory.createURI(graph);
        UnaryOperator<Quad> aim = q -> q.isDefaultGraph() ? Quad.create(target, q.asTriple()) : q;
        for (Update op : request.getOperations()) {
            if (op instanceof UpdateData data) {
                QuadDataAcc quads = new QuadDataAcc();
                data.getQuads().forEach(q -> quads.addQuad(aim.apply(q)));
                scoped.add(op instanceof UpdateDataInsert ? new UpdateDataInsert(quads) : new UpdateDataDelete(quads));
            } else if (op instanceof UpdateDeleteWhere deleteWhere) {
                // Kept as DELETE WHERE in a GRAPH: Jena would print a WHERE's one-cell list as ( ?b ), leaving ?b unbound.
                QuadAcc quads = new QuadAcc();
                deleteWhere.getQuads().forEach(q -> quads.addQuad(aim.apply(q)));
                scoped.add(new UpdateDeleteWhere(quads));
            } else if (op instanceof UpdateModify modify && modify.getWithIRI() == null) {
                modify.setWithIRI(target);
                scoped.add(modify);
            } else {
                scoped.add(op);
            }
        }
        return scoped.toString();
    }

    private void update(String sparql) {
        try (RepositoryConnection connection = datasetService.getRepository().getConnection()) {
            connection.prepareUpdate(sparql).execute();
        }
    }
}
