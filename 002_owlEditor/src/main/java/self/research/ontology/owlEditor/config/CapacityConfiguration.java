/*
 * Builds the capacity-control beans from Spring properties: memory signals, capacity config, byte
 * estimates, SPARQL result limits, the reservation ledger and a watchdog. Numeric settings pass
 * through positive(), so a missing, zero or negative value falls back to a default. The estimates
 * feed the SPARQL limits. The ledger combines the signals, the config and a fixed overhead, and
 * the watchdog inspects the ledger and logs reservations held too long.
 */
package self.research.ontology.owlEditor.config;

import java.time.Clock;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import self.research.ontology.common.ReasoningHeapMonitor;
import self.research.ontology.common.admission.CapacityConfig;
import self.research.ontology.common.admission.Estimates;
import self.research.ontology.common.admission.LedgerWatchdog;
import self.research.ontology.common.admission.MemorySignals;
import self.research.ontology.common.admission.ReservationLedger;
import self.research.ontology.owlEditor.service.SparqlResultLimits;

@Configuration
public class CapacityConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CapacityConfiguration.class);

    public static final String FIXED_OVERHEAD_MB = "ontocode.capacity.fixed-overhead-mb";
    public static final long DEFAULT_FIXED_OVERHEAD_MB = 256;
    public static final String SPARQL_MAX_ROWS = "ontocode.capacity.sparql.max-rows";
    public static final String SPARQL_MAX_RESULT_BYTES = "ontocode.capacity.sparql.max-result-bytes";
    public static final String ESTIMATE_PREFIX = "ontocode.capacity.estimate.";

    /**
     * Maps old property and environment-variable names onto the per-owner active-limit keys.
     * CapacityConfig.load receives this map along with the property and environment lookups.
     */
    public static final Map<String, String> LEGACY_ALIASES = Map.of(
            "ontocode.dlquery.max-concurrent", "kind.dl-query.max-active-per-owner",
            "ONTOCODE_DLQUERY_MAX_CONCURRENT", "kind.dl-query.max-active-per-owner",
            "ontocode.import.max-concurrent", "kind.import-parse.max-active-per-owner",
            "ONTOCODE_IMPORT_MAX_CONCURRENT", "kind.import-parse.max-active-per-owner");

    @Bean
    public MemorySignals memorySignals() {
        return ReasoningHeapMonitor.signals();
    }

    @Bean
    public CapacityConfig capacityConfig(Environment env) {
        return CapacityConfig.load(env::getProperty, System::getenv, LEGACY_ALIASES);
    }

    @Bean
    public Estimates capacityEstimates(Environment env) {
        // A default-constructed Estimates supplies each fallback. Each value can be overridden
        // under ontocode.capacity.estimate., except the SPARQL byte cap, which uses its own key.
        Estimates defaults = new Estimates();
        return new Estimates(
                positive(env, ESTIMATE_PREFIX + "bytes-per-triple-load",
                        defaults.estimatedBytesPerTripleLoad()),
                positive(env, ESTIMATE_PREFIX + "bytes-per-triple-rule-execute",
                        defaults.estimatedBytesPerTripleRuleExecute()),
                positive(env, ESTIMATE_PREFIX + "import-parse-multiplier",
                        defaults.estimatedImportParseMultiplier()),
                positive(env, ESTIMATE_PREFIX + "sparql-row-bytes",
                        defaults.estimatedSparqlRowBytes()),
                positive(env, SPARQL_MAX_RESULT_BYTES, defaults.sparqlRowsBytesCap()));
    }

    @Bean
    public SparqlResultLimits sparqlResultLimits(Environment env, Estimates estimates) {
        // The row cap defaults to 1,000,000 and is clamped before the int cast; for example,
        // 5,000,000,000 becomes 2,147,483,647. The byte cap comes from the estimates bean, so
        // ontocode.capacity.sparql.max-result-bytes governs both beans.
        long rows = positive(env, SPARQL_MAX_ROWS, 1_000_000L);
        return new SparqlResultLimits(
                (int) Math.min(rows, Integer.MAX_VALUE),
                estimates.sparqlRowsBytesCap());
    }

    @Bean
    public ReservationLedger reservationLedger(MemorySignals signals, CapacityConfig config,
                                               Environment env) {
        // Converts megabytes to bytes, so the default 256 gives 268,435,456. The value is computed
        // once, and the supplier always returns it.
        long overheadBytes = positive(env, FIXED_OVERHEAD_MB,
                DEFAULT_FIXED_OVERHEAD_MB) * 1024L * 1024L;
        return new ReservationLedger(signals, config, () -> overheadBytes, Clock.systemUTC());
    }

    @Bean
    public LedgerWatchdog ledgerWatchdog(ReservationLedger ledger, CapacityConfig config) {
        // Logs one warning per leak the watchdog reports, using the configured watchdogMaxAge as
        // the age threshold.
        return new LedgerWatchdog(ledger, config.admission().watchdogMaxAge(), leaks -> {
            for (ReservationLedger.Leak leak : leaks) {
                log.warn("[Capacity] Reservation older than {} still held: id={} owner={} kind={} bytes={} age={}",
                        config.admission().watchdogMaxAge(), leak.id(), leak.owner(),
                        leak.kind(), leak.bytes(), leak.age());
            }
        });
    }

    private static long positive(Environment env, String key, long fallback) {
        Long value = env.getProperty(key, Long.class);
        // Zero and negative values are treated as unset; for example, -1 yields the fallback.
        return value != null && value > 0 ? value : fallback;
    }
}
