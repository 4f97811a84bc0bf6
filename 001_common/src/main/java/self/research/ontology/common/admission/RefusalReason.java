package self.research.ontology.common.admission;

/** Why heavy work was not admitted. */
public enum RefusalReason {
	/** The owner already runs as much work of this kind as one owner may. */
	OWNER_LIMIT,
	/** The server already runs or queues as much work as it may. */
	QUEUE_FULL,
	/** The memory budget has no room for the work's estimate. */
	INSUFFICIENT_MEMORY
}
