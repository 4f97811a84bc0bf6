package self.research.ontology.owlEditor.service.infer;

import java.util.function.BooleanSupplier;

/**
 * A head-room gate beside the time budget.
 */
public final class HeapBudget {

    private static final double MIN_FREE_FRACTION = 0.25;

    private final BooleanSupplier low;

    /**
     * Any supplier can stand in for the runtime check.
     */
    public HeapBudget(BooleanSupplier low) {
        this.low = low;
    }

    /** Real implementation: low when the JVM has less than 25% of its maximum heap free. */
    public static HeapBudget runtime() {
        return new HeapBudget(() -> {
            Runtime rt = Runtime.getRuntime();
            long max = rt.maxMemory();
            long used = rt.totalMemory() - rt.freeMemory();
            // Free head-room is max minus used. With a 4 GiB max, the threshold is 1 GiB, so the
            // budget is low once more than 3 GiB is in use.
            return max - used < (long) (max * MIN_FREE_FRACTION);
        });
    }

    public boolean isLow() {
        return low.getAsBoolean();
    }
}
