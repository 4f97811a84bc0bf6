/*
 * Gives operators two POST endpoints, each passing a dryRun flag to one maintenance job and
 * returning that job's result map with 200.
 */
package self.research.ontology.owlEditor.controller;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.service.DraftHistoryOrphanCleaner;
import self.research.ontology.owlEditor.service.PrHistoryBackfill;

/**
 * Internal operator endpoints for data maintenance.
 */
@RestController
@RequestMapping("/internal/maintenance")
public class InternalMaintenanceController {

    /**
     * Both jobs come in through the constructor and are used only by the endpoint for each.
     */
    private final DraftHistoryOrphanCleaner cleaner;
    private final PrHistoryBackfill backfill;

    public InternalMaintenanceController(DraftHistoryOrphanCleaner cleaner, PrHistoryBackfill backfill) {
        this.cleaner = cleaner;
        this.backfill = backfill;
    }

    /**
     * Clean up orphaned draft-history data. {@code dryRun} defaults to true.
     */
    @PostMapping("/draft-history/cleanup")
    public ResponseEntity<Map<String, Object>> cleanDraftHistory(
            @RequestParam(defaultValue = "true") boolean dryRun) {
        // A bare POST runs dry; the cleaner runs for real only when dryRun=false is sent
        // explicitly.
        return ResponseEntity.ok(cleaner.run(dryRun));
    }

    /**
     * Backfill PR history. {@code dryRun} defaults to true.
     */
    @PostMapping("/pr-history/backfill")
    public ResponseEntity<Map<String, Object>> backfillPrHistory(
            @RequestParam(defaultValue = "true") boolean dryRun) {
        // Same default as cleanup: without dryRun=false the backfill runs as a dry run.
        return ResponseEntity.ok(backfill.run(dryRun));
    }
}
