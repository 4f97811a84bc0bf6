/*
 * Puts inference requests onto the shared heavy-work ledger: admit reserves a load-sized hold and
 * returns a permit that releases it, and isBusy asks whether a worst-case run would fit right now.
 */
package self.research.ontology.owlEditor.service.infer;

import org.springframework.stereotype.Service;

import self.research.ontology.common.admission.WorkKind;
import self.research.ontology.owlEditor.service.BusyException;
import self.research.ontology.owlEditor.service.HeavyWorkAdmission;

/**
 * Admits inference builds through the shared {@link HeavyWorkAdmission} ledger and reports itself
 * {@linkplain #isBusy() busy} when the ledger lacks capacity for a maximum-size load-and-reason run.
 */
@Service
public class LedgerInferenceAdmission implements InferenceAdmission {

    private final HeavyWorkAdmission admission;
    private final InferenceCapacity capacity;

    public LedgerInferenceAdmission(HeavyWorkAdmission admission, InferenceCapacity capacity) {
        this.admission = admission;
        this.capacity = capacity;
    }

    @Override
    public Permit admit(String userId, long estimatedTriples) {
        // A zero or negative estimate is charged as the largest allowed input; for example, an
        // estimate of 0 reserves for maxAssertedTriples.
        long triples = estimatedTriples > 0 ? estimatedTriples : capacity.maxAssertedTriples();
        HeavyWorkAdmission.Hold hold;
        try {
            hold = admission.admitLoad(userId, WorkKind.INFERENCE_BUILD, triples);
        } catch (BusyException busy) {
            // The ledger's BusyException becomes an InferenceException with code "busy", so
            // callers see the same error type as with the local gate.
            throw new InferenceException(
                    "busy",
                    "The server is busy with other heavy work. Try computing the inferred view again shortly.");
        }
        // Closing the returned permit closes the ledger hold, which frees the reservation made
        // above.
        return hold::close;
    }

    @Override
    public boolean isBusy() {
        // A disabled ledger is never busy; otherwise the check always uses the maximum-size
        // estimate, whatever size a real request would have.
        return admission.enabled()
                && !admission.hasCapacityFor(admission.estimates().loadAndReason(capacity.maxAssertedTriples()));
    }
}
