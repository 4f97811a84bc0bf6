package self.research.ontology.owlEditor.service;

import java.util.concurrent.atomic.AtomicBoolean;

import org.semanticweb.owlapi.reasoner.OWLReasoner;

/**
 * A borrowed use of one cached {@link OWLReasoner}. Closing the lease releases it to the
 * {@link ReasonerService} exactly once.
 */
public final class ReasonerLease implements AutoCloseable {
    private final ReasonerService service;
    private final ReasonerService.Entry entry;
    private final OWLReasoner reasoner;
    private final boolean holdsLock;
    private final boolean oneShot;
    /**
     * Guards the release so that it happens at most once per lease.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    ReasonerLease(ReasonerService service,
                  ReasonerService.Entry entry,
                  OWLReasoner reasoner,
                  boolean holdsLock,
                  boolean oneShot) {
        this.service = service;
        this.entry = entry;
        this.reasoner = reasoner;
        this.holdsLock = holdsLock;
        this.oneShot = oneShot;
    }

    public OWLReasoner reasoner() {
        return reasoner;
    }

    /** Retire the entry this lease borrowed. */
    public void retire() {
        // Retiring does not mark this lease closed.
        service.retireEntry(entry);
    }

    /**
     * Borrows the same entry again and returns a second lease for it, which holds no lock.
     */
    public ReasonerLease handOff() {
        // The extra borrow is taken before the second lease exists. Each lease has its own closed
        // flag, so closing both releases to the service twice, once for each.
        entry.borrowAgain();
        return new ReasonerLease(service, entry, reasoner, false, false);
    }

    ReasonerService.Entry entry() {
        return entry;
    }

    boolean holdsLock() {
        return holdsLock;
    }

    boolean oneShot() {
        return oneShot;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first of repeated or concurrent closes release the lease.
        if (closed.compareAndSet(false, true)) {
            service.releaseLease(this);
        }
    }
}
