package self.research.ontology.owlEditor.service;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Service;

import self.research.ontology.common.admission.AdmissionResult;
import self.research.ontology.common.admission.CapacityConfig;
import self.research.ontology.common.admission.Estimates;
import self.research.ontology.common.admission.ReservationLedger;
import self.research.ontology.common.admission.WorkKind;

/**
 * Admits heavy work through the {@link ReservationLedger}: each admission reserves the work's estimated
 * bytes until its {@link Hold} is closed, and a refusal is thrown as a {@link BusyException}. With
 * {@code ontocode.capacity.admission.enabled=false} everything is admitted and nothing is reserved.
 */
@Service
public class HeavyWorkAdmission {

    private final ReservationLedger ledger;
    private final CapacityConfig config;
    private final Estimates estimates;

    public HeavyWorkAdmission(ReservationLedger ledger, CapacityConfig config, Estimates estimates) {
        this.ledger = ledger;
        this.config = config;
        this.estimates = estimates;
    }

    /** Whether admission is switched on. */
    public boolean enabled() {
        return config.admission().enabled();
    }

    /** The estimates work is priced with. */
    public Estimates estimates() {
        return estimates;
    }

    /** Whether {@code bytes} would fit in the ledger's free memory now; always true when switched off. */
    public boolean hasCapacityFor(long bytes) {
        return !enabled() || ledger.hasCapacityFor(bytes);
    }

    /**
     * Admits work of {@code kind} by {@code owner} that needs about {@code bytes}.
     *
     * @throws BusyException when the ledger refuses it
     */
    public Hold admit(String owner, WorkKind kind, long bytes) {
        if (!enabled()) {
            return new Hold(null, -1L);
        }
        AdmissionResult result = ledger.reserve(owner, kind, bytes);
        if (!result.admitted()) {
            throw new BusyException(result);
        }
        return new Hold(ledger, result.reservationId());
    }

    /**
     * Admits loading {@code triples} triples and reasoning over them, priced by
     * {@link Estimates#loadAndReason(long)}.
     *
     * @throws BusyException when the ledger refuses it
     */
    public Hold admitLoad(String owner, WorkKind kind, long triples) {
        return admit(owner, kind, estimates.loadAndReason(triples));
    }

    /** Admitted work; closing it, once or more, releases the reservation. */
    public static final class Hold implements AutoCloseable {

        private final ReservationLedger ledger;
        private final long reservationId;
        private final AtomicBoolean closed = new AtomicBoolean();

        Hold(ReservationLedger ledger, long reservationId) {
            this.ledger = ledger;
            this.reservationId = reservationId;
        }

        @Override
        public void close() {
            if (ledger != null && closed.compareAndSet(false, true)) {
                ledger.release(reservationId);
            }
        }
    }
}
