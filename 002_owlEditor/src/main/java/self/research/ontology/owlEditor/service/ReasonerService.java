package self.research.ontology.owlEditor.service;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.springframework.stereotype.Service;

/**
 * Cached {@link OWLReasoner}s lent out as {@link ReasonerLease}s. An entry is disposed once it is
 * retired (or was lent for one use only) and its last lease is closed.
 */
@Service
@Slf4j
public class ReasonerService {

    /** One cached reasoner, the leases out on it and the lock a writing lease holds. */
    public static final class Entry {
        private final OWLReasoner reasoner;
        private final Semaphore lock = new Semaphore(1);
        private final AtomicInteger borrowers = new AtomicInteger();
        private final AtomicBoolean retired = new AtomicBoolean();
        private final AtomicBoolean disposed = new AtomicBoolean();

        Entry(OWLReasoner reasoner) {
            this.reasoner = reasoner;
        }

        /** Counts one more lease out on this entry. */
        void borrowAgain() {
            borrowers.incrementAndGet();
        }
    }

    /** Gives the lease back: frees its lock, and disposes the entry when it is no longer to be kept. */
    void releaseLease(ReasonerLease lease) {
        Entry entry = lease.entry();
        if (lease.holdsLock()) {
            entry.lock.release();
        }
        int left = entry.borrowers.decrementAndGet();
        if (left <= 0 && (lease.oneShot() || entry.retired.get())) {
            dispose(entry);
        }
    }

    /** Keeps the entry from further use; it is disposed now when no lease is out on it. */
    void retireEntry(Entry entry) {
        entry.retired.set(true);
        if (entry.borrowers.get() <= 0) {
            dispose(entry);
        }
    }

    private void dispose(Entry entry) {
        if (entry.disposed.compareAndSet(false, true)) {
            log.debug("Disposing reasoner {}", entry.reasoner.getReasonerName());
            entry.reasoner.dispose();
        }
    }
}
