package self.research.ontology.owlEditor.service.infer;

/**
 * Admission to the inference compute lane.
 */
public interface InferenceAdmission {

    /** The held permit; {@link #close} releases it. */
    interface Permit extends AutoCloseable {
        @Override
        void close();
    }

    /** Admit the next compute for {@code userId}, sized by {@code estimatedTriples} (0 when unknown). */
    Permit admit(String userId, long estimatedTriples);

    /** True while a compute holds the lane. */
    default boolean isBusy() {
        return false;
    }
}
