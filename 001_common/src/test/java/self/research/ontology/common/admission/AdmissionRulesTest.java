/*
 * Tests the memory admission ledger, its leak watchdog and the capacity config loader. The ledger
 * runs against fixed memory readings, a hand-moved clock and in-memory property maps, and the
 * tests check results against sums worked out by hand.
 */
package self.research.ontology.common.admission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AdmissionRulesTest {

	private static final long MIB = 1024L * 1024L;

	/** Fixed readings: 1000 MiB heap, no container, 100 MiB live after GC. */
	private static final MemorySignals SIGNALS = new MemorySignals() {
		// With every container metric unavailable, the first test expects the budget to be 85% of
		// the 1000 MiB heap maximum, which is 850 MiB.
		public String containerSource() { return "none"; }
		public Metric containerLimit() { return Metric.unavailable(); }
		public Metric containerUsageRaw() { return Metric.unavailable(); }
		public Metric containerUsageAdjusted() { return Metric.unavailable(); }
		public long heapMaxBytes() { return 1000 * MIB; }
		public long heapUsedBytes() { return 200 * MIB; }
		public HeapAfterGc heapAfterGc() { return new HeapAfterGc(100 * MIB, true); }
		public Metric directBufferBytes() { return Metric.unavailable(); }
		public Metric mappedBufferBytes() { return Metric.unavailable(); }
	};

	/**
	 * The instant changes only when a test assigns now, so reservation ages are exact.
	 */
	private static final class MovingClock extends Clock {
		Instant now = Instant.parse("2026-01-01T00:00:00Z");
		public ZoneOffset getZone() { return ZoneOffset.UTC; }
		public Clock withZone(java.time.ZoneId zone) { return this; }
		public Instant instant() { return now; }
	}

	@Test
	void reportCountsReservationsAndCachesAgainstTheBudget() {
		// The 50 MiB from the third argument and the 200 MiB cache account both count against the
		// budget, so the 300 MiB reservation leaves 850 − 250 − 300 = 300 MiB free.
		ReservationLedger ledger = new ReservationLedger(SIGNALS, CapacityConfig.defaults(), () -> 50 * MIB, null);
		ledger.cacheAccount("sparqlRuns").add(200 * MIB);
		AdmissionResult admitted = ledger.reserve("alice", WorkKind.SPARQL_QUERY, 300 * MIB);
		assertTrue(admitted.admitted());

		CapacityReport report = ledger.capacityReport();
		assertEquals(1000 * MIB / 100 * 85, report.budgetBytes());
		assertEquals(300 * MIB, report.reservedBytes());
		assertEquals(report.budgetBytes() - 250 * MIB - 300 * MIB, report.freeBytes());
		assertEquals(1, report.toMap().get("activeReservations"));
		assertTrue(report.renderTable().contains("sparqlRuns"));

		// 400 MiB is more than the 300 MiB left, so this is refused for memory, not for the
		// owner's count.
		AdmissionResult tooBig = ledger.reserve("bob", WorkKind.SPARQL_QUERY, 400 * MIB);
		assertEquals(RefusalReason.INSUFFICIENT_MEMORY, tooBig.reason());
		ledger.reserve("alice", WorkKind.SPARQL_QUERY, MIB);
		// The owner now holds two reservations and a third is refused by the per-owner limit
		// although memory remains.
		assertEquals(RefusalReason.OWNER_LIMIT, ledger.reserve("alice", WorkKind.SPARQL_QUERY, MIB).reason());

		// Release is true only for a reservation still held, so the repeat returns false and
		// leaves the 1 MiB one.
		assertTrue(ledger.release(admitted.reservationId()));
		assertFalse(ledger.release(admitted.reservationId()));
		assertEquals(MIB, ledger.capacityReport().reservedBytes());
	}

	@Test
	void watchdogReportsOnlyReservationsPastTheirAge() {
		MovingClock clock = new MovingClock();
		ReservationLedger ledger = new ReservationLedger(SIGNALS, CapacityConfig.defaults(), null, clock);
		long old = ledger.reserve("alice", WorkKind.INFERENCE_BUILD, MIB).reservationId();
		// The first reservation turns 60 minutes old before the second is made, so only it passes
		// the 30-minute age.
		clock.now = clock.now.plusSeconds(3600);
		ledger.reserve("bob", WorkKind.INFERENCE_BUILD, MIB);
		List<ReservationLedger.Leak> told = new ArrayList<>();
		LedgerWatchdog watchdog = new LedgerWatchdog(ledger, Duration.ofMinutes(30), told::addAll);

		List<ReservationLedger.Leak> leaks = watchdog.checkOnce();
		assertEquals(1, leaks.size());
		assertEquals(old, leaks.get(0).id());
		assertEquals("alice", leaks.get(0).owner());
		assertEquals(leaks, told);

		ledger.release(old);
		assertTrue(watchdog.checkOnce().isEmpty());
	}

	@Test
	void loadTakesALegacyAliasBelowTheCurrentNameAndIgnoresInvalidValues() {
		Map<String, String> aliases = Map.of("ontocode.dlquery.max-concurrent", "kind.dl-query.max-active-per-owner");
		Map<String, String> props = Map.of("ontocode.dlquery.max-concurrent", "5",
				"ontocode.capacity.admission.max-active", "zero");
		// The legacy name reaches the setting through the alias map, and the unparsable value
		// falls back to the default 8.
		CapacityConfig config = CapacityConfig.load(props::get, name -> null, aliases);
		assertEquals(5, config.maxActivePerOwner(WorkKind.DL_QUERY));
		assertEquals("legacy ontocode.dlquery.max-concurrent", config.sources().get("kind.dl-query.max-active-per-owner"));
		assertEquals(8, config.admission().maxActive());
		assertEquals("default", config.sources().get("admission.max-active"));

		Map<String, String> both = Map.of("ontocode.dlquery.max-concurrent", "5",
				"ontocode.capacity.kind.dl-query.max-active-per-owner", "3");
		// With both names set, the current name wins, 3 over the legacy 5.
		assertEquals(3, CapacityConfig.load(both::get, name -> null, aliases).maxActivePerOwner(WorkKind.DL_QUERY));
	}
}
