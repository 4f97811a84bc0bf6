package self.research.ontology.common.admission;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/** Finds reservations of a {@link ReservationLedger} held longer than a maximum age, and reports them. */
public final class LedgerWatchdog {

	private final ReservationLedger ledger;
	private final Duration maxAge;
	private final Consumer<List<ReservationLedger.Leak>> onLeaks;

	/**
	 * @param ledger  the ledger to watch
	 * @param maxAge  the age past which a reservation is reported
	 * @param onLeaks told of the reservations found, when there are any
	 */
	public LedgerWatchdog(final ReservationLedger ledger, final Duration maxAge,
			final Consumer<List<ReservationLedger.Leak>> onLeaks) {
		this.ledger = ledger;
		this.maxAge = maxAge;
		this.onLeaks = onLeaks;
	}

	/** Looks once, reports what it found and returns it. Reservations are reported, not released. */
	public List<ReservationLedger.Leak> checkOnce() {
		List<ReservationLedger.Leak> leaks = ledger.olderThan(maxAge);
		if (!leaks.isEmpty()) {
			onLeaks.accept(leaks);
		}
		return leaks;
	}
}
