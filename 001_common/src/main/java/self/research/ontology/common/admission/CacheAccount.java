package self.research.ontology.common.admission;

import java.util.concurrent.atomic.AtomicLong;

/** Bytes that a named cache holds beyond any one request, counted against the ledger's budget. */
public final class CacheAccount {

	private final String name;
	private final AtomicLong bytes = new AtomicLong();

	CacheAccount(final String name) {
		this.name = name;
	}

	/** The account's name. */
	public String name() {
		return name;
	}

	/** The bytes currently charged. */
	public long bytes() {
		return bytes.get();
	}

	/** Charges {@code amount} bytes; a non-positive amount changes nothing. */
	public void add(final long amount) {
		if (amount > 0) {
			bytes.accumulateAndGet(amount, (a, b) -> a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b);
		}
	}

	/** Returns {@code amount} bytes, never going below zero; a non-positive amount changes nothing. */
	public void remove(final long amount) {
		if (amount > 0) {
			bytes.accumulateAndGet(amount, (a, b) -> Math.max(0L, a - b));
		}
	}
}
