/*
 * Reports capacity from the ReservationLedger, as a JSON map by default or as the report's
 * plain-text table when format=text. When a ReasoningTaskRunner bean exists, its count of
 * uncooperative tasks is added to either form.
 */
package self.research.ontology.owlEditor.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.common.admission.CapacityReport;
import self.research.ontology.common.admission.ReservationLedger;
import self.research.ontology.owlEditor.service.ReasoningTaskRunner;

/**
 * Internal capacity report: the reservation ledger's report and, when a task runner is present,
 * the count of uncooperative reasoning tasks.
 */
@RestController
@RequestMapping("/internal/capacity")
public class InternalCapacityController {

    private final ReservationLedger ledger;
    /**
     * Set through an optional setter, so it stays null when no task runner bean exists; each use
     * checks for null.
     */
    private ReasoningTaskRunner taskRunner;

    @Autowired(required = false)
    void setTaskRunner(ReasoningTaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    public InternalCapacityController(ReservationLedger ledger) {
        this.ledger = ledger;
    }

    /** Full capacity report; {@code ?format=text} renders the operator table instead of JSON. */
    @GetMapping
    public ResponseEntity<?> capacity(@RequestParam(required = false) String format) {
        CapacityReport report = ledger.capacityReport();
        // The match ignores case, so "TEXT" works too; a missing or any other format gives JSON.
        if ("text".equalsIgnoreCase(format)) {
            String table = report.renderTable();
            if (taskRunner != null) {
                // The count goes on its own line after the table, using the platform line
                // separator.
                table += System.lineSeparator()
                        + "uncooperative reasoning tasks: " + taskRunner.uncooperativeTasks();
            }
            return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body(table);
        }
        // Copying into a new LinkedHashMap keeps the report's key order and lets the extra key be
        // added without touching the map the report returned.
        Map<String, Object> body = new LinkedHashMap<>(report.toMap());
        if (taskRunner != null) {
            body.put("uncooperativeReasoningTasks", taskRunner.uncooperativeTasks());
        }
        return ResponseEntity.ok(body);
    }
}
