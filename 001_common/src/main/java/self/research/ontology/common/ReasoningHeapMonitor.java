package self.research.ontology.common;

import self.research.ontology.common.admission.CgroupAwareMemorySignals;
import self.research.ontology.common.admission.MemorySignals;

/** The process's memory readings, shared by everything that sizes reasoning work. */
public final class ReasoningHeapMonitor {

	private static final MemorySignals SIGNALS = new CgroupAwareMemorySignals();

	private ReasoningHeapMonitor() {
	}

	/** The process's memory readings, from its cgroup and the JVM. */
	public static MemorySignals signals() {
		return SIGNALS;
	}
}
