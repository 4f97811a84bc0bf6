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

    /** Admit the next compute for {@code waitKey}, waiting at most {@code waitMillis}. */
    Permit admit(String waitKey, long waitMillis);

    /** True while a compute holds the lane. */
    default boolean isBusy() {
        return false;
    }
}
