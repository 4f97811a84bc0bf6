package self.research.ontology.owlEditor.service;

import java.util.Map;

import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * Stamps one exact delta onto change data. Only the first stamped change carries
 * the delta; every later one refers to it.
 */
public class ExactCarrier {

    private final String deleted;
    private final String inserted;
    private String carrierEditId;
    private int entries;

    public ExactCarrier(ExactDelta delta) {
        // An empty side becomes null, so the carrier gets no key for it rather than an empty
        // written delta.
        this.deleted = delta.deleted().isEmpty() ? null : ExactDelta.write(delta.deleted());
        this.inserted = delta.inserted().isEmpty() ? null : ExactDelta.write(delta.inserted());
    }

    /**
     * Stamps one change. The first stamper becomes the carrier and receives the
     * non-empty sides of the delta; every later stamper is marked as covered by it.
     */
    public synchronized void stamp(Map<String, Object> changeData, String editId) {
        // Counted before the branch, so the carrier itself is included; covers() subtracts it.
        entries++;
        if (carrierEditId == null) {
            carrierEditId = editId;
            if (deleted != null) {
                changeData.put("exactDeleted", deleted);
            }
            if (inserted != null) {
                changeData.put("exactInserted", inserted);
            }
        } else {
            changeData.put("coveredBy", carrierEditId);
        }
    }

    public synchronized String carrierEditId() {
        return carrierEditId;
    }

    public synchronized int covers() {
        // Example: three stamps give 2 covered changes, and no stamps give 0 rather than -1.
        return Math.max(0, entries - 1);
    }
}
