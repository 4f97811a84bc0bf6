package self.research.ontology.common.admission;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the {@link ReservationLedger}.
 *
 * @param budgetBytes        the memory that work and caches may use
 * @param overheadBytes      the fixed overhead counted against the budget
 * @param cachedBytes        bytes charged to all cache accounts
 * @param reservedBytes      bytes reserved by running work
 * @param freeBytes          what is left for new work
 * @param activeReservations running work
 * @param cacheAccounts      bytes per cache account
 * @param activeByKind       running work per {@link WorkKind#key()}
 * @param signals            the memory readings, as {@link MemorySignals#report()}
 */
public record CapacityReport(long budgetBytes, long overheadBytes, long cachedBytes, long reservedBytes,
		long freeBytes, int activeReservations, Map<String, Long> cacheAccounts, Map<String, Integer> activeByKind,
		String signals) {

	/** The report as a JSON-friendly map. */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("budgetBytes", budgetBytes);
		map.put("overheadBytes", overheadBytes);
		map.put("cachedBytes", cachedBytes);
		map.put("reservedBytes", reservedBytes);
		map.put("freeBytes", freeBytes);
		map.put("activeReservations", activeReservations);
		map.put("cacheAccounts", cacheAccounts);
		map.put("activeByKind", activeByKind);
		map.put("signals", signals);
		return map;
	}

	/** The report as a plain-text table for operators. */
	public String renderTable() {
		StringBuilder out = new StringBuilder();
		row(out, "budget", Metric.mib(budgetBytes));
		row(out, "fixed overhead", Metric.mib(overheadBytes));
		row(out, "cached", Metric.mib(cachedBytes));
		cacheAccounts.forEach((name, bytes) -> row(out, "  cache " + name, Metric.mib(bytes)));
		row(out, "reserved", Metric.mib(reservedBytes));
		row(out, "free", Metric.mib(freeBytes));
		row(out, "active work", Integer.toString(activeReservations));
		activeByKind.forEach((kind, count) -> row(out, "  " + kind, Integer.toString(count)));
		row(out, "signals", signals);
		return out.toString().stripTrailing();
	}

	private static void row(final StringBuilder out, final String label, final String value) {
		out.append(String.format("%-32s %s%n", label, value));
	}
}
