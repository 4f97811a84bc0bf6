package self.research.ontology.common.admission;

/**
 * Heap occupancy as measured after the last garbage collection.
 *
 * @param bytes  bytes in use
 * @param fromGc true when taken from the collectors' after-collection figures; false when it is the
 *               plain current heap use (which includes garbage)
 */
public record HeapAfterGc(long bytes, boolean fromGc) {
}
