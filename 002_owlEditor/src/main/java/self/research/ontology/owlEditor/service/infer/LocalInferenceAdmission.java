package self.research.ontology.owlEditor.service.infer;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One-at-a-time inference gate: waits up to {@code waitMs} for the single permit, then fails with
 * {@code busy}; after admission it re-checks heap headroom and gives the permit back if memory is low.
 */
public final class LocalInferenceAdmission implements InferenceAdmission {

    /**
     * A single permit allows at most one build at a time through this instance.
     */
    private final Semaphore slot = new Semaphore(1);
    private final long waitMs;
    private final HeapBudget heap;

    public LocalInferenceAdmission(long waitMs, HeapBudget heap) {
        this.waitMs = waitMs;
        this.heap = heap;
    }

    @Override
    public Permit admit(String userId, long estimatedTriples) {
        try {
            if (!slot.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) {
                throw new InferenceException(
                        "busy", "Another inferred view is being computed on this server. Try again shortly.");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before reporting busy.
            Thread.currentThread().interrupt();
            throw new InferenceException("busy", "Interrupted while waiting to compute the inferred view.");
        }
        if (heap.isLow()) {
            // The permit is returned before throwing; otherwise a low-memory refusal would hold
            // the only slot forever.
            slot.release();
            throw new InferenceException(
                    "busy",
                    "The server is short on memory right now, so the inferred view cannot be computed. Try again later.");
        }
        // Call release exactly once: a second call would add an extra permit and let two builds
        // run.
        return slot::release;
    }

    @Override
    public boolean isBusy() {
        // A snapshot of current state only; it can change before admit is called.
        return slot.availablePermits() == 0 || heap.isLow();
    }
}
