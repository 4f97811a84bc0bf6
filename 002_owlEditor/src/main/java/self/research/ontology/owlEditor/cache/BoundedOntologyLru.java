/*
 * Keeps at most a fixed number of loaded ontologies keyed by string. When a put pushes the count
 * over that cap, it evicts the least recently accessed one. Each entry carries an estimated byte
 * size, which is charged to a memory account when the entry is added and released when it leaves.
 * Reads and writes synchronize on the instance. getOrLoad adds a per-key lock, so threads that
 * miss the same key wait on one lock and re-check the cache before loading. bindAccount moves the
 * running total whenever the account is swapped.
 */
package self.research.ontology.owlEditor.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.semanticweb.owlapi.model.OWLOntology;

import self.research.ontology.common.admission.CacheAccount;
import self.research.ontology.owlEditor.service.RetainedMemory;

public final class BoundedOntologyLru {

    private final int maxEntries;

    private final String accountName;

    public interface Loader {
        OWLOntology load() throws Exception;
    }

    private record Entry(OWLOntology ontology, long bytes) {}

    /**
     * The third argument makes the map access-ordered. get moves a key to the tail, so iteration
     * starts at the least recently used entry, which put evicts first.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(8, 0.75f, true);

    /**
     * Holds one monitor object per key being loaded. The mapping is dropped when a loader
     * finishes, so the map does not grow with every key ever loaded.
     */
    private final ConcurrentHashMap<String, Object> loadLocks = new ConcurrentHashMap<>();

    /**
     * Starts as a detached account until bindAccount supplies another. It is volatile so account()
     * sees the latest binding without locking.
     */
    private volatile CacheAccount account;

    public BoundedOntologyLru(int maxEntries, String accountName) {
        // A cap below one is raised to one; for example, 0 becomes 1. put therefore always keeps
        // the entry it just stored.
        this.maxEntries = Math.max(1, maxEntries);
        this.accountName = accountName;
        this.account = RetainedMemory.detachedAccount(accountName);
    }

    /**
     * Sums the bytes of the entries still held, removes that total from the old account and adds
     * it to the new one. For example, entries of 10 and 30 bytes move 40.
     */
    public void bindAccount(CacheAccount account) {
        synchronized (this) {
            long carried = 0L;
            for (Entry e : entries.values()) {
                carried += e.bytes();
            }
            this.account.remove(carried);
            this.account = account;
            account.add(carried);
        }
    }

    public CacheAccount account() {
        return account;
    }

    public int maxEntries() {
        return maxEntries;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized OWLOntology get(String key) {
        Entry e = entries.get(key);
        return e == null ? null : e.ontology();
    }

    /**
     * First checks the cache without the per-key lock, then checks again under it, because another
     * thread may have stored the key while this one waited. A loader exception propagates and
     * nothing is stored, so the next caller tries again.
     */
    public OWLOntology getOrLoad(String key, Loader loader) throws Exception {
        OWLOntology cached = get(key);
        if (cached != null) {
            return cached;
        }
        Object lock = loadLocks.computeIfAbsent(key, k -> new Object());
        try {
            synchronized (lock) {
                cached = get(key);
                if (cached != null) {
                    return cached;
                }
                OWLOntology loaded = loader.load();
                put(key, loaded);
                return loaded;
            }
        } finally {
            // The two-argument remove drops the mapping only if it still points to this lock
            // object. A lock created by a later caller is left in place.
            loadLocks.remove(key, lock);
        }
    }

    public void put(String key, OWLOntology ontology) {
        List<Entry> dropped = new ArrayList<>();
        synchronized (this) {
            // The charge is derived from the axiom count through RetainedMemory.ontologyBytes; it
            // is not measured.
            Entry fresh = new Entry(ontology, RetainedMemory.ontologyBytes(ontology.getAxiomCount()));
            // When a key is replaced, the fresh size is charged and the previous entry is released
            // in the loop below. The account ends up holding only the new size.
            Entry previous = entries.put(key, fresh);
            account.add(fresh.bytes());
            if (previous != null) {
                dropped.add(previous);
            }
            // Evicts from the head until the cap holds. The fresh entry sits at the tail, so it is
            // never the one evicted here.
            while (entries.size() > maxEntries) {
                Map.Entry<String, Entry> eldest = entries.entrySet().iterator().next();
                dropped.add(eldest.getValue());
                entries.remove(eldest.getKey());
            }
            for (Entry e : dropped) {
                account.remove(e.bytes());
            }
        }
    }

    public void remove(String key) {
        synchronized (this) {
            Entry removed = entries.remove(key);
            if (removed != null) {
                account.remove(removed.bytes());
            }
        }
    }

    public void clear() {
        synchronized (this) {
            List<Entry> all = new ArrayList<>(entries.values());
            entries.clear();
            for (Entry e : all) {
                account.remove(e.bytes());
            }
        }
    }
}
