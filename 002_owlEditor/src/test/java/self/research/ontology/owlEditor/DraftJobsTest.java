/*
 * Covers draft and pull-request housekeeping against the service's shared Mongo and Fuseki stores.
 * Maintenance endpoints are called through MockMvc in dry-run and real modes. The startup jobs are
 * triggered directly on their beans after history rows, sessions, pull requests and files are
 * planted. The last two tests drive DraftMergeApplier with an ExactDelta of removed and added
 * triples, then read back the draft graph, the main graph, the history rows and the DraftChange
 * record. Each test uses its own project id because the stores outlive a single test.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.DraftPullRequestRepository;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.service.DraftMergeApplier;
import self.research.ontology.owlEditor.service.DraftNotReadyException;
import self.research.ontology.owlEditor.service.MergeTempProjectSweeper;
import self.research.ontology.owlEditor.service.PrEntries;
import self.research.ontology.owlEditor.service.PrHistoryBackfill;
import self.research.ontology.owlEditor.service.PrSnapshotService;
import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.delta.ExactDelta;

/** Drafts and pull requests: maintenance endpoints, the startup sweeps and merging a delta into a draft. */
class DraftJobsTest extends IntegrationTestBase {

    /**
     * Prefix header that turtle() puts before every body; ask() declares only ex, so its patterns
     * use "a" rather than owl terms.
     */
    private static final String EX = "@prefix ex: <http://example.org/m#> . @prefix owl: <http://www.w3.org/2002/07/owl#> .\n";

    @Autowired HistoryChangeRepository history;
    @Autowired DraftSessionRepository sessions;
    @Autowired DraftPullRequestRepository prs;
    @Autowired MongoTemplate mongo;
    @Autowired SparqlDatasetService store;
    @Autowired DraftMergeApplier applier;
    @Autowired PrHistoryBackfill backfill;
    @Autowired PrSnapshotService snapshots;
    @Autowired MergeTempProjectSweeper mergeSweeper;

    @Test
    void cleanupCountsOrphanedDraftRowsThenRemovesThem() throws Exception {
        // The row tied to this live session must survive. The two bob rows below point at a
        // session id that no saved session has, so they are this test's orphans.
        DraftSession live = sessions.save(new DraftSession("orphans", "alice", 0, 0));
        HistoryChange kept = history.save(row("orphans", "alice", live.getId()));
        history.saveAll(List.of(row("orphans", "bob", "0123456789abcdef01234567"), row("orphans", "bob", "0123456789abcdef01234567")));

        // Other tests may leave orphans too (StoreJobsTest drops every session): counts are at least ours.
        String dry = cleanup(true).andExpect(jsonPath("$.dryRun").value(true)).andExpect(jsonPath("$.removed").value(0))
                .andReturn().getResponse().getContentAsString();
        // The dry run may also count orphans left by other classes in the shared Mongo, so the
        // count is read from the reply and reused for the real run.
        int rows = com.jayway.jsonpath.JsonPath.read(dry, "$.rows");
        assertThat(rows).isGreaterThanOrEqualTo(2);
        // All three rows of this project are still stored, so the dry run deleted nothing.
        assertThat(mongo.count(Query.query(Criteria.where("projectId").is("orphans")), HistoryChange.class)).isEqualTo(3);
        // The real run must remove exactly as many rows as the dry run counted, as long as nothing
        // adds orphans in between.
        cleanup(false).andExpect(jsonPath("$.rows").value(rows)).andExpect(jsonPath("$.removed").value(rows));
        assertThat(mongo.find(Query.query(Criteria.where("projectId").is("orphans")), HistoryChange.class))
                .extracting(HistoryChange::getId).containsExactly(kept.getId());
    }

    @Test
    void backfillCountsThenStartupTagsTheRowsOfAMergedPr() throws Exception {
        // An approved PR whose publishedChangeSetIds lists cs-bf. Each history row below ties to
        // it either through the PR's entity IRI or through that change set id.
        prs.save(DraftPullRequest.builder().id("pr-bf").projectId("bf").authorId("bob").title("Two people")
                .status(DraftPullRequest.Status.APPROVED).publishedChangeSetIds(List.of("cs-bf")).build());
        // The publication row marks the PR itself through PrEntries.iriOf and the publishDraft
        // operation. The edit row carries cs-bf and is the one expected to be tagged.
        HistoryChange publication = row("bf", "alice", null);
        publication.setDraft(false);
        publication.setEntityIRI(PrEntries.iriOf("pr-bf"));
        publication.setOperationType("publishDraft");
        HistoryChange edit = row("bf", "alice", null);
        edit.setDraft(false);
        edit.setChangeSetId("cs-bf");
        history.saveAll(List.of(publication, edit));

        // With no dryRun parameter the endpoint answers as a dry run. It reports one row for
        // pr-bf, the edit row, and leaves publishedPrId unset, as the next line checks.
        mvc.perform(post("/internal/maintenance/pr-history/backfill"))
                .andExpect(jsonPath("$.dryRun").value(true))
                .andExpect(jsonPath("$.touched[?(@.prId=='pr-bf')].rows").value(1));
        assertThat(history.findById(edit.getId()).orElseThrow().getPublishedPrId()).isNull();
        // Calling the ready hook directly runs the backfill for real, which writes pr-bf into the
        // edit row.
        backfill.onApplicationReady();
        assertThat(history.findById(edit.getId()).orElseThrow().getPublishedPrId()).isEqualTo("pr-bf");
    }

    @Test
    void startupSweepsDropClosedPrCopiesAndExpiredMergeOutputs() throws Exception {
        Path baseline = Files.writeString(Files.createTempFile(DATA_DIR, "baseline", ".owl"), "<rdf/>");
        // PR snapshot sessions are stored with PrSnapshotService.keyFor(prId) in the userId field.
        // The rejected PR's session also points at a baseline file on disk, which must be deleted
        // along with it.
        DraftSession closed = new DraftSession("snap", PrSnapshotService.keyFor("pr-closed"), 0, 0);
        closed.setBaselineSnapshotPath(baseline.toString());
        sessions.saveAll(List.of(closed, new DraftSession("snap", PrSnapshotService.keyFor("pr-open"), 0, 0)));
        prs.saveAll(List.of(
                DraftPullRequest.builder().id("pr-closed").projectId("snap").status(DraftPullRequest.Status.REJECTED)
                        .snapshotKey(PrSnapshotService.keyFor("pr-closed")).build(),
                DraftPullRequest.builder().id("pr-open").projectId("snap").status(DraftPullRequest.Status.OPEN)
                        .snapshotKey(PrSnapshotService.keyFor("pr-open")).build()));
        // Two merge output directories: the expired one is dated 48 hours back, file and directory
        // alike, and the fresh one keeps the current time and must survive.
        Path expired = Files.createDirectories(DATA_DIR.resolve("projects/merge-temp-old"));
        Path fresh = Files.createDirectories(DATA_DIR.resolve("projects/merge-temp-new"));
        FileTime old = FileTime.from(Instant.now().minusSeconds(48 * 3600));
        Files.setLastModifiedTime(Files.writeString(expired.resolve("out.owl"), "x"), old);
        Files.setLastModifiedTime(expired, old);

        // The snapshot hook must drop only the rejected PR's session, and the merge sweep must
        // drop only the expired directory.
        snapshots.onApplicationReady();
        mergeSweeper.sweepAtStartup();

        assertThat(sessions.findByProjectId("snap")).extracting(DraftSession::getUserId)
                .containsExactly(PrSnapshotService.keyFor("pr-open"));
        assertThat(baseline).doesNotExist();
        assertThat(expired).doesNotExist();
        assertThat(fresh).exists();
    }

    @Test
    void aDeltaLandsInTheDraftAsOneDraftEdit() throws Exception {
        // The main graph holds ex:old. The delta removes that single triple and adds two triples,
        // the type and the name of ex:new.
        seedProject("merge", EX + "ex:Person a owl:Class . ex:old a ex:Person .");
        applier.apply("merge", "bob", "Bob", new ExactDelta(turtle("ex:old a ex:Person ."),
                turtle("ex:new a ex:Person ; ex:name \"New\" .")), "Restored changes from PR: People");

        String draft = store.getDraftGraphUri("merge", "bob");
        assertThat(ask(draft, "ex:new a ex:Person ; ex:name \"New\"")).isTrue();
        assertThat(ask(draft, "ex:old a ex:Person")).isFalse();
        // Applying touches only bob's draft graph; the main graph still holds ex:old.
        assertThat(ask(SparqlDatasetService.mainGraphUri("merge"), "ex:old a ex:Person")).isTrue();
        // Every draft history row of the project belongs to bob, the user the delta was applied
        // for.
        assertThat(history.findByProjectIdAndDraftOrderByTimestampDesc("merge", true, org.springframework.data.domain.Pageable.unpaged()))
                .isNotEmpty().allSatisfy(row -> assertThat(row.getUserId()).isEqualTo("bob"));
        DraftChange change = mongo.findOne(Query.query(Criteria.where("projectId").is("merge")), DraftChange.class);
        assertThat(change.getOperationType()).isEqualTo("mergeIntoDraft");
        // The counts follow the delta, 2 added and 1 removed, and are stored with the label under
        // exactly one change set id.
        assertThat(change.getOperationData()).containsEntry("label", "Restored changes from PR: People")
                .containsEntry("added", 2).containsEntry("removed", 1);
        assertThat((List<?>) change.getOperationData().get("changeSetIds")).hasSize(1);
    }

    @Test
    void aDraftStillBeingCopiedRefusesTheDelta() throws Exception {
        // With copy status PENDING the applier must throw DraftNotReadyException before writing
        // anything: the draft graph stays empty and no DraftChange is saved.
        DraftSession pending = new DraftSession("merge-pending", "bob", 0, 0);
        pending.setCopyStatus(DraftCopyStatus.PENDING);
        sessions.save(pending);
        assertThatThrownBy(() -> applier.apply("merge-pending", "bob", "Bob",
                new ExactDelta(new org.eclipse.rdf4j.model.impl.LinkedHashModel(), turtle("ex:new a ex:Person .")), "x"))
                .isInstanceOf(DraftNotReadyException.class);
        // The pattern ?s ?p ?o matches any triple, so false means the draft graph is empty.
        assertThat(ask(store.getDraftGraphUri("merge-pending", "bob"), "?s ?p ?o")).isFalse();
        assertThat(mongo.exists(Query.query(Criteria.where("projectId").is("merge-pending")), DraftChange.class)).isFalse();
    }

    private org.springframework.test.web.servlet.ResultActions cleanup(boolean dryRun) throws Exception {
        return mvc.perform(post("/internal/maintenance/draft-history/cleanup").param("dryRun", String.valueOf(dryRun)));
    }

    /**
     * A draft history row stamped now with a codeViewEdit operation. sessionId may be null, as the
     * backfill test passes it for its rows.
     */
    private static HistoryChange row(String projectId, String userId, String sessionId) {
        return HistoryChange.builder().projectId(projectId).userId(userId).draft(true).draftSessionId(sessionId)
                .operationType("codeViewEdit").timestamp(LocalDateTime.now()).build();
    }

    private static Model turtle(String body) throws Exception {
        return Rio.parse(new StringReader(EX + body), RDFFormat.TURTLE);
    }

    private boolean ask(String graph, String pattern) {
        // True when the pattern has at least one solution in the given graph.
        return store.select(List.of(graph), "PREFIX ex: <http://example.org/m#> SELECT * WHERE { " + pattern + " }").hasNext();
    }
}
