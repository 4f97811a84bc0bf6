package self.research.ontology.owlEditor.service.infer;

/**
 * Tracks how much memory the snapshot cache is holding. {@link #NONE} ignores the accounting.
 */
public interface InferenceCacheAccounting {

    InferenceCacheAccounting NONE = new InferenceCacheAccounting() {
        @Override
        public void add(long bytes) {
        }

        @Override
        public void remove(long bytes) {
        }
    };

    /**
     * NONE discards both add and remove, so nothing is ever counted.
     */
    void add(long bytes);

    void remove(long bytes);
}
