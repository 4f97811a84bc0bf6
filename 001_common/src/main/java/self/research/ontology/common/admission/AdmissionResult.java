package self.research.ontology.common.admission;

/**
 * The outcome of {@link ReservationLedger#reserve}: either an admitted reservation or a refusal.
 *
 * @param reservationId    the reservation to release, or -1 when refused
 * @param reason           why the work was refused, or null when admitted
 * @param message          a message for the user, or null when admitted
 * @param retryAfterMillis a suggested delay before trying again; 0 when retrying will not help
 */
public record AdmissionResult(long reservationId, RefusalReason reason, String message, long retryAfterMillis) {

	/** An admitted reservation. */
	static AdmissionResult admitted(final long reservationId) {
		return new AdmissionResult(reservationId, null, null, 0L);
	}

	/** A refusal. */
	static AdmissionResult refused(final RefusalReason reason, final String message, final long retryAfterMillis) {
		return new AdmissionResult(-1L, reason, message, retryAfterMillis);
	}

	/** Whether the work was admitted. */
	public boolean admitted() {
		return reason == null;
	}
}
