package self.research.ontology.common.admission;

/** Readings of the process's memory: the container's limit and use, and the JVM's heap and buffers. */
public interface MemorySignals {

	/** Where the container figures come from, for example {@code cgroup-v2} or {@code none}. */
	String containerSource();

	/** The container's memory limit. */
	Metric containerLimit();

	/** The container's memory use as reported. */
	Metric containerUsageRaw();

	/** The container's memory use less reclaimable page cache. */
	Metric containerUsageAdjusted();

	/** The maximum heap, or -1 when undefined. */
	long heapMaxBytes();

	/** The heap currently in use, garbage included. */
	long heapUsedBytes();

	/** The heap in use after the last collection. */
	HeapAfterGc heapAfterGc();

	/** Memory used by direct buffers. */
	Metric directBufferBytes();

	/** Memory used by mapped buffers. */
	Metric mappedBufferBytes();

	/** A one-line summary of every reading, for logs. */
	default String report() {
		HeapAfterGc afterGc = heapAfterGc();
		return "container=" + containerSource()
				+ " limit=" + containerLimit()
				+ " usage=" + containerUsageRaw()
				+ " usageAdjusted=" + containerUsageAdjusted()
				+ " heapMax=" + (heapMaxBytes() < 0 ? "undefined" : Metric.mib(heapMaxBytes()))
				+ " heapUsed=" + Metric.mib(heapUsedBytes())
				+ " heapAfterGc=" + Metric.mib(afterGc.bytes()) + (afterGc.fromGc() ? "" : " (no GC yet)")
				+ " direct=" + directBufferBytes()
				+ " mapped=" + mappedBufferBytes();
	}
}
