package self.research.ontology.common.admission;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Tracks the memory promised to running heavy work and to caches, against a budget taken from the
 * {@link MemorySignals} and the {@link CapacityConfig}.
 *
 * <p>The budget is {@code admission.budget-percent} of the memory ceiling: the maximum heap, or the
 * container's limit when that is lower. Already in use are the fixed overhead plus every
 * {@linkplain #cacheAccount cache account}, or the live heap after the last collection less what is
 * reserved when that is larger, plus every active reservation. Work is admitted when its estimate fits
 * in the rest and neither the owner's nor the server's count of active work is at its limit.
 */
public final class ReservationLedger {

	/** A reservation held longer than expected. */
	public record Leak(long id, String owner, WorkKind kind, long bytes, Duration age) {
	}

	private record Reservation(long id, String owner, WorkKind kind, long bytes, Instant since) {
	}

	private final MemorySignals signals;
	private final CapacityConfig config;
	private final LongSupplier overhead;
	private final Clock clock;
	private final Map<String, CacheAccount> accounts = new ConcurrentHashMap<>();
	/** Guarded by {@code this}. */
	private final Map<Long, Reservation> active = new LinkedHashMap<>();
	private long nextId = 1L;
	private long reservedBytes;

	/**
	 * @param signals  memory readings
	 * @param config   admission settings
	 * @param overhead bytes the process needs besides work and caches; null for none
	 * @param clock    the clock reservations are timed by; null for the UTC system clock
	 */
	public ReservationLedger(final MemorySignals signals, final CapacityConfig config, final LongSupplier overhead,
			final Clock clock) {
		this.signals = signals;
		this.config = config;
		this.overhead = overhead != null ? overhead : () -> 0L;
		this.clock = clock != null ? clock : Clock.systemUTC();
	}

	/** The memory readings the budget is taken from. */
	public MemorySignals signals() {
		return signals;
	}

	/** The named cache account, created empty on first use. */
	public CacheAccount cacheAccount(final String name) {
		return accounts.computeIfAbsent(name, CacheAccount::new);
	}

	/**
	 * Reserves {@code bytes} for work of {@code kind} by {@code owner}, or refuses it.
	 * An admitted reservation must be {@linkplain #release released}.
	 */
	public synchronized AdmissionResult reserve(final String owner, final WorkKind kind, final long bytes) {
		String who = owner == null || owner.isBlank() ? "anonymous" : owner;
		long need = Math.max(0L, bytes);
		CapacityConfig.Admission settings = config.admission();
		int perOwner = config.maxActivePerOwner(kind);
		long mine = active.values().stream().filter(r -> r.kind() == kind && r.owner().equals(who)).count();
		if (mine >= perOwner) {
			return AdmissionResult.refused(RefusalReason.OWNER_LIMIT, "You already have " + mine + " "
					+ kind.key().replace('-', ' ') + " task(s) running. Wait for one to finish and try again.",
					settings.retryAfterMillis());
		}
		if (active.size() >= settings.maxActive()) {
			return AdmissionResult.refused(RefusalReason.QUEUE_FULL,
					"The server is busy with other heavy work. Try again in a few seconds.",
					settings.retryAfterMillis());
		}
		long budget = budgetBytes();
		long baseline = baselineBytes();
		if (need > budget - Math.max(0L, overhead.getAsLong())) {
			return AdmissionResult.refused(RefusalReason.INSUFFICIENT_MEMORY,
					"This work needs about " + Metric.mib(need) + " of memory, more than the server can give it.",
					0L);
		}
		if (need > budget - baseline - reservedBytes) {
			return AdmissionResult.refused(RefusalReason.INSUFFICIENT_MEMORY,
					"The server does not have enough free memory for this work right now. Try again shortly.",
					settings.retryAfterMillis());
		}
		long id = nextId++;
		active.put(id, new Reservation(id, who, kind, need, clock.instant()));
		reservedBytes += need;
		return AdmissionResult.admitted(id);
	}

	/** Releases a reservation; false when it was not held (already released or never admitted). */
	public synchronized boolean release(final long reservationId) {
		Reservation gone = active.remove(reservationId);
		if (gone == null) {
			return false;
		}
		reservedBytes -= gone.bytes();
		return true;
	}

	/** Whether {@code bytes} would fit in the memory budget now. */
	public synchronized boolean hasCapacityFor(final long bytes) {
		return Math.max(0L, bytes) <= freeBytes();
	}

	/** Reservations held longer than {@code maxAge}, oldest first. */
	public synchronized List<Leak> olderThan(final Duration maxAge) {
		Instant now = clock.instant();
		List<Leak> leaks = new ArrayList<>();
		for (Reservation r : active.values()) {
			Duration age = Duration.between(r.since(), now);
			if (age.compareTo(maxAge) > 0) {
				leaks.add(new Leak(r.id(), r.owner(), r.kind(), r.bytes(), age));
			}
		}
		return leaks;
	}

	/** The budget, what uses it and what is left, now. */
	public synchronized CapacityReport capacityReport() {
		Map<String, Long> caches = new TreeMap<>();
		accounts.values().forEach(a -> caches.put(a.name(), a.bytes()));
		Map<String, Integer> byKind = new TreeMap<>();
		active.values().forEach(r -> byKind.merge(r.kind().key(), 1, Integer::sum));
		return new CapacityReport(budgetBytes(), Math.max(0L, overhead.getAsLong()), cachedBytes(), reservedBytes,
				freeBytes(), active.size(), caches, byKind, signals.report());
	}

	private long freeBytes() {
		return Math.max(0L, budgetBytes() - baselineBytes() - reservedBytes);
	}

	private long budgetBytes() {
		long ceiling = signals.heapMaxBytes();
		Metric limit = signals.containerLimit();
		if (limit.isAvailable() && (ceiling <= 0 || limit.bytes() < ceiling)) {
			ceiling = limit.bytes();
		}
		return ceiling <= 0 ? Long.MAX_VALUE : ceiling / 100L * config.admission().budgetPercent();
	}

	private long baselineBytes() {
		long accounted = Math.max(0L, overhead.getAsLong()) + cachedBytes();
		HeapAfterGc live = signals.heapAfterGc();
		long unreserved = live.fromGc() ? live.bytes() - reservedBytes : 0L;
		return Math.max(accounted, unreserved);
	}

	private long cachedBytes() {
		long sum = 0L;
		for (CacheAccount account : accounts.values()) {
			sum += account.bytes();
		}
		return sum;
	}
}
