package self.research.ontology.owlEditor.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftPullRequest;
import self.research.ontology.owlEditor.repository.DraftPullRequestRepository;

/**
 * Tags the history rows of merged pull requests with their PR.
 */
@Slf4j
@Service
public class PrHistoryBackfill {

	private final DraftPullRequestRepository pullRequests;
	private final HistorySyncService historySync;

	public PrHistoryBackfill(DraftPullRequestRepository pullRequests,
							 HistorySyncService historySync) {
		this.pullRequests = pullRequests;
		this.historySync = historySync;
	}

	/**
	 * The field initializer also defaults to true, so a bean not populated by Spring still runs
	 * the backfill.
	 */
	@Value("${ontocode.pr.backfill-on-startup:true}")
	private boolean onStartup = true;

	void setOnStartup(boolean onStartup) {
		this.onStartup = onStartup;
	}

	/**
	 * Startup trigger; failures are only logged.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void onApplicationReady() {
		if (!onStartup) {
			return;
		}
		// Caught so a failing backfill does not propagate out of the ready event; only the message
		// is logged.
		try {
			run(false);
		} catch (RuntimeException e) {
			log.warn("[PR-BACKFILL] Could not tag the rows of earlier merged PRs: {}", e.getMessage());
		}
	}

	/**
	 * Scans all merged PRs (APPROVED and REVERTED) and links their rows. {@code dryRun} counts
	 * without writing.
	 *
	 * @return a summary with the touched projects and the total row count
	 */
	public Map<String, Object> run(boolean dryRun) {
		List<Map<String, Object>> touched = new ArrayList<>();
		long rows = 0;
		for (DraftPullRequest pr : pullRequests.findAll()) {
			boolean merged = pr.getStatus() == DraftPullRequest.Status.APPROVED
					|| pr.getStatus() == DraftPullRequest.Status.REVERTED;
			List<String> sets = pr.getPublishedChangeSetIds();
			// Skips PRs that are not merged, have no published change sets, or have no project.
			if (!merged || sets == null || sets.isEmpty() || pr.getProjectId() == null) {
				continue;
			}
			if (!historySync.hasPrPublication(pr.getProjectId(), pr.getId())) {
				continue; // no merge entry, nothing to link
			}
			// A dry run counts the same rows a real run would tag.
			long count = dryRun ? historySync.countRowsToTag(pr.getProjectId(), sets)
					: historySync.tagRowsOfPr(pr.getProjectId(), sets, pr.getId());
			// unlinked rows of the PR author shortly before the merge
			LocalDateTime mergedAt = historySync.prPublicationTime(
					pr.getProjectId(), pr.getId());
			if (mergedAt != null && pr.getAuthorId() != null) {
				// Merged at 12:00:00 gives a window from 11:58:00 to 12:00:10.
				LocalDateTime from = mergedAt.minusMinutes(2);
				LocalDateTime to = mergedAt.plusSeconds(10);
				count += dryRun ? historySync.countUnlinkedRows(pr.getProjectId(),
						pr.getAuthorId(), from, to)
						: historySync.tagUnlinkedRows(pr.getProjectId(), pr.getAuthorId(),
								from, to, pr.getId());
			}
			// a reverted PR also gets its rows marked reverted and its rollback rows tagged
			if (!dryRun && pr.getStatus() == DraftPullRequest.Status.REVERTED) {
				historySync.markPrRowsReverted(pr.getProjectId(), pr.getId());
				historySync.tagRollbackRowsOfPr(pr.getProjectId(), sets, pr.getId());
			}
			// PRs with no rows are left out of both "prs" and "touched".
			if (count > 0) {
				rows += count;
				touched.add(Map.of("projectId", pr.getProjectId(), "prId", pr.getId(),
						"rows", count));
			}
		}
		log.info("[PR-BACKFILL] dryRun={} prs={} rows={}", dryRun, touched.size(), rows);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("dryRun", dryRun);
		result.put("prs", touched.size());
		result.put("rows", rows);
		result.put("touched", touched);
		return result;
	}
}
