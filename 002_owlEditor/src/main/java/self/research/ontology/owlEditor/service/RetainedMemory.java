package self.research.ontology.owlEditor.service;

import java.lang.ref.Cleaner;
import java.util.Collection;
import java.util.Map;

import self.research.ontology.common.admission.CacheAccount;
import self.research.ontology.common.admission.CapacityConfig;
import self.research.ontology.common.admission.CgroupAwareMemorySignals;
import self.research.ontology.common.admission.ReservationLedger;

/**
 * Accounts for memory that outlives its request: a charge on a cache account is paired with a
 * Cleaner-triggered release that runs once the holder becomes unreachable. Also provides rough
 * byte estimates used as cache weights.
 */
public final class RetainedMemory {

    /**
     * Estimated bytes per axiom for loaded ontologies, reasoners and rule runs.
     */
    public static final long BYTES_PER_ONTOLOGY_AXIOM = 1_000L;
    public static final long BYTES_PER_REASONER_AXIOM = 2_000L;
    public static final long BYTES_PER_RULE_RUN_AXIOM = 1_000L;

    /**
     * Estimated bytes per node for an aggregate whose size is known only as a node count.
     */
    public static final long BYTES_PER_CACHED_NODE = 256L;

    /**
     * Estimated bytes per mirrored triple.
     */
    public static final long BYTES_PER_MIRRORED_TRIPLE = 400L;

    /** Estimated bytes per character of text. */
    public static final long BYTES_PER_CHARACTER = 2L;

    /**
     * Estimated bytes per parsed item line.
     */
    public static final long BYTES_PER_PARSED_ITEM_LINE = 200L;

    /**
     * Upper bound on the nodes visited by one count, so counting a huge structure stays cheap.
     */
    private static final int NODE_COUNT_LIMIT = 5_000_000;

    /**
     * One daemon thread for the whole process runs all releases.
     */
    private static final Cleaner CLEANER = Cleaner.create(r -> {
        // Releases run on this thread, not on the thread that dropped the holder.
        Thread t = new Thread(r, "retained-memory-cleaner");
        t.setDaemon(true);
        return t;
    });

    /**
     * Ledger for accounts created without a registry-provided one.
     */
    private static final ReservationLedger DETACHED =
            new ReservationLedger(new CgroupAwareMemorySignals(), CapacityConfig.defaults(), null, null);

    private RetainedMemory() {
    }

    /**
     * An account on the detached ledger, for caches constructed without a ledger.
     */
    public static CacheAccount detachedAccount(String name) {
        // All detached accounts share one static ledger.
        return DETACHED.cacheAccount(name);
    }

    /**
     * Charges {@code bytes} to the account and returns them once {@code holder} has been collected.
     * Nothing is charged for a null holder or a non-positive size.
     */
    public static void retainUntilCollected(CacheAccount account, Object holder, long bytes) {
        if (holder == null || bytes <= 0L) {
            return;
        }
        // Charged before registering. The release runs once, after the holder is unreachable, and
        // returns exactly this amount.
        account.add(bytes);
        CLEANER.register(holder, new Release(account, bytes));
    }

    public static long ontologyBytes(long axiomCount) {
        return saturatingMultiply(axiomCount, BYTES_PER_ONTOLOGY_AXIOM);
    }

    public static long reasonerBytes(long axiomCount) {
        return saturatingMultiply(axiomCount, BYTES_PER_REASONER_AXIOM);
    }

    /**
     * The node-count price of a structure (see {@link #BYTES_PER_CACHED_NODE}).
     */
    public static long nodeBytes(Object structure) {
        // A shared one-element counter, so the limit bounds the whole walk rather than each
        // branch.
        int[] seen = {0};
        return saturatingMultiply(countNodes(structure, seen), BYTES_PER_CACHED_NODE);
    }

    private static long countNodes(Object value, int[] seen) {
        // Past the limit, nodes count as 0, so the estimate undercounts huge structures.
        if (value == null || seen[0] >= NODE_COUNT_LIMIT) {
            return 0L;
        }
        long count = 1L;
        seen[0]++;
        // Only map values are counted, not keys.
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                count += countNodes(e.getValue(), seen);
            }
        } else if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                count += countNodes(item, seen);
            }
        } else if (value instanceof CharSequence text) {
            // Text adds its estimated size in node units. A 1,000-character string gives 1 + 2,000
            // / 256 = 1 + 7 = 8 nodes, priced at 2,048 bytes.
            count += (text.length() * BYTES_PER_CHARACTER) / BYTES_PER_CACHED_NODE;
        }
        return count;
    }

    /**
     * The product, saturating at {@link Long#MAX_VALUE} instead of overflowing; zero when either
     * factor is not positive.
     */
    static long saturatingMultiply(long a, long b) {
        if (a <= 0 || b <= 0) {
            return 0L;
        }
        // Dividing first avoids overflow. ontologyBytes(5_000) is 5,000,000, while any axiom count
        // above Long.MAX_VALUE / 1_000 yields Long.MAX_VALUE.
        return a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
    }

    /**
     * The release action. A static nested class so that it never references the holder, which
     * would keep the holder reachable and prevent the release.
     */
    private static final class Release implements Runnable {
        private final CacheAccount account;
        private final long bytes;

        Release(CacheAccount account, long bytes) {
            this.account = account;
            this.bytes = bytes;
        }

        @Override
        public void run() {
            account.remove(bytes);
        }
    }
}
