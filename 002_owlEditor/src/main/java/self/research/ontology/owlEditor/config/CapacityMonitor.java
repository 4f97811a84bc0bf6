/*
 * Logs the effective capacity settings once at startup. It then runs two fixed-delay jobs: a leak
 * check through the watchdog and a periodic capacity table rendered from the ledger.
 */
package self.research.ontology.owlEditor.config;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import self.research.ontology.common.admission.CapacityConfig;
import self.research.ontology.common.admission.LedgerWatchdog;
import self.research.ontology.common.admission.ReservationLedger;

@Component
public class CapacityMonitor {

    private static final Logger log = LoggerFactory.getLogger(CapacityMonitor.class);

    private final LedgerWatchdog watchdog;
    private final ReservationLedger ledger;
    private final CapacityConfig config;

    public CapacityMonitor(LedgerWatchdog watchdog, ReservationLedger ledger, CapacityConfig config) {
        this.watchdog = watchdog;
        this.ledger = ledger;
        this.config = config;
    }

    @PostConstruct
    void logEffectiveConfig() {
        StringBuilder line = new StringBuilder();
        // Each setting is logged with the source recorded for it in config.sources(), in the form
        // key=value (source).
        config.effectiveValues().forEach((key, value) -> line
                .append(key).append('=').append(value)
                .append(" (").append(config.sources().get(key)).append(") "));
        log.info("[Capacity] Effective settings: {}", line.toString().trim());
        log.info("[Capacity] Signals: {}", ledger.signals().report());
    }

    /**
     * The delay is measured from the end of the previous run and defaults to 60,000 ms. The same
     * initial delay means the first check waits a full interval after startup.
     */
    @Scheduled(fixedDelayString = "${ontocode.capacity.watchdog-interval-ms:60000}",
            initialDelayString = "${ontocode.capacity.watchdog-interval-ms:60000}")
    public void checkForLeaks() {
        watchdog.checkOnce();
    }

    /**
     * The default of 900,000 ms means every 15 minutes, and the first table is also delayed by one
     * interval.
     */
    @Scheduled(fixedDelayString = "${ontocode.capacity.log-interval-ms:900000}",
            initialDelayString = "${ontocode.capacity.log-interval-ms:900000}")
    public void logCapacityTable() {
        log.info("[Capacity]\n{}", ledger.capacityReport().renderTable());
    }
}
