package self.research.ontology.owlEditor.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.common.admission.CacheAccount;
import self.research.ontology.common.admission.ReservationLedger;

/**
 * Server-side store for SPARQL query results.
 *
 * <p>Rows are stored as string arrays - one slot per {@link Entry#vars()} entry, {@code null} for an
 * unbound cell - with each term encoded by {@link #encode}. Blank-node identifiers, datatype IRIs and
 * language tags are kept in full, so {@link #decode} restores the original term.
 *
 * <p>Retention is bounded: per-owner, global, byte, and TTL limits evict older entries. An evicted
 * handle is reported as missing.
 */
@Component
public class SparqlRunStore {

    /** Estimated bytes per character of an encoded cell. */
    public static final long BYTES_PER_CHAR = 2L;
    /** Estimated overhead per cell, on top of its characters. */
    public static final long BYTES_PER_CELL = 64L;
    /** Estimated overhead per row. */
    public static final long BYTES_PER_ROW = 32L;
    /**
     * Delimiter inside an encoded literal: between a datatype and its lexical form, or between a
     * language tag and its text. The split is taken at its first occurrence.
     */
    public static final char SEPARATOR = '\u0000';

    /**
     * What is known about a run, carried alongside the stored rows. {@link #truncated()} is true when
     * fewer rows were held than the run produced.
     *
     * @param totalRows      rows reported for the run, at least the number stored
     * @param totalRowsExact true when the engine did not truncate the result
     * @param truncated      whether rows were cut
     * @param rowLimit       the row cap in force for this run
     * @param bytesCapped    true when the run was cut with fewer than {@code rowLimit} rows stored
     * @param executionTimeMs execution time in milliseconds
     */
    public record Meta(long totalRows, boolean totalRowsExact, boolean truncated, int rowLimit,
            boolean bytesCapped, long executionTimeMs) {}

    /** An ordering recorded on an entry: the sort column and the sort directions. */
    public record SortOrder(int column, int[] ascending) {}

    /**
     * A stored result set. Rows hold encoded cells, one per variable, {@code null} when unbound.
     */
    public static final class Entry {
        private final String id;
        private final String projectId;
        private final String ownerId;
        private final Instant createdAt;
        private final List<String> vars;
        private final String[][] rows;
        private final long estimatedBytes;
        private final Meta meta;
        private volatile SortOrder sortOrder;

        Entry(String id, String projectId, String ownerId, Instant createdAt, List<String> vars,
                String[][] rows, long estimatedBytes, Meta meta) {
            this.id = id;
            this.projectId = projectId;
            this.ownerId = ownerId;
            this.createdAt = createdAt;
            this.vars = vars;
            this.rows = rows;
            this.estimatedBytes = estimatedBytes;
            this.meta = meta;
        }

        public String id() { return id; }
        public String projectId() { return projectId; }
        public String ownerId() { return ownerId; }
        public Instant createdAt() { return createdAt; }
        public List<String> vars() { return vars; }
        public String[][] rows() { return rows; }
        /** Estimated memory used by the stored rows. */
        public long estimatedBytes() { return estimatedBytes; }
        public Meta meta() { return meta; }

        /** The ordering currently recorded, or {@code null} when none was set. */
        SortOrder sortOrder() { return sortOrder; }

        void sortOrder(SortOrder order) { sortOrder = order; }
    }

    // Insertion-ordered; guarded by `this`.
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private volatile CacheAccount account = RetainedMemory.detachedAccount("sparqlRuns");

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setCapacityLedger(ReservationLedger ledger) {
        account = ledger.cacheAccount("sparqlRuns");
    }
    private final Clock clock;
    private final Duration ttl;
    private final int perOwner;
    private final int total;
    private final long byteBudget;
    private final int runRows;
    private final long runBytes;

    @Autowired
    public SparqlRunStore(
            @Value("${ontocode.capacity.sparql-run-ttl-seconds:900}") long ttlSeconds,
            @Value("${ontocode.capacity.sparql-runs-per-owner:5}") int perOwner,
            @Value("${ontocode.capacity.sparql-runs-total:50}") int total,
            @Value("${ontocode.capacity.sparql-runs-total-bytes:67108864}") long byteBudget,
            @Value("${ontocode.capacity.sparql-run-rows:10000}") int runRows,
            @Value("${ontocode.capacity.sparql-run-bytes:16777216}") long runBytes) {
        this(Clock.systemUTC(), Duration.ofSeconds(ttlSeconds),
                perOwner, total, byteBudget, runRows, runBytes);
    }

    /**
     * Creates a store with the given limits.
     *
     * @param ttl how long an entry is kept after it was stored
     * @param perOwner retained result sets per owner
     * @param total retained result sets across all owners
     * @param byteBudget estimated retained bytes across all owners
     * @param runRows row cap applied to each run
     * @param runBytes byte cap on one retained run
     */
    public SparqlRunStore(Clock clock, Duration ttl, int perOwner, int total, long byteBudget,
            int runRows, long runBytes) {
        this.clock = clock;
        this.ttl = ttl;
        this.perOwner = Math.max(1, perOwner);
        this.total = Math.max(1, total);
        this.byteBudget = Math.max(1L, byteBudget);
        this.runRows = Math.max(1, runRows);
        this.runBytes = Math.max(1L, Math.min(runBytes, this.byteBudget));
    }

    /** The bounds applied to newly retained runs. */
    public SparqlResultLimits retention() {
        return new SparqlResultLimits(runRows, runBytes);
    }

    /** Stores a result set and returns the entry, evicting older entries as the limits require. */
    public Entry put(String projectId, String ownerId, List<String> vars, List<BindingSet> source,
            long totalRows, boolean engineTruncated, long executionTimeMs) {
        List<String> names = List.copyOf(vars);
        List<String[]> encoded = new ArrayList<>(Math.min(source.size(), runRows));
        long bytes = 0;
        for (BindingSet row : source) {
            if (encoded.size() >= runRows) {
                break;
            }
            String[] cells = new String[names.size()];
            long rowBytes = BYTES_PER_ROW;
            for (int i = 0; i < cells.length; i++) {
                String cell = encode(row.getValue(names.get(i)));
                cells[i] = cell;
                rowBytes += BYTES_PER_CELL + (cell == null ? 0 : cell.length() * BYTES_PER_CHAR);
            }
            // The first row is always kept, even when it alone exceeds the byte cap.
            if (bytes + rowBytes > runBytes && !encoded.isEmpty()) {
                break;
            }
            bytes += rowBytes;
            encoded.add(cells);
        }
        int stored = encoded.size();
        boolean truncated = engineTruncated || stored < totalRows;
        Meta meta = new Meta(Math.max(totalRows, stored), !engineTruncated, truncated, runRows,
                truncated && stored < runRows, executionTimeMs);
        String owner = ownerId == null ? "" : ownerId;
        synchronized (this) {
            purgeExpired();
            evictOldest(e -> e.ownerId().equals(owner), perOwner - 1);
            evictOldest(e -> true, total - 1);
            evictUntilFits(bytes);
            Entry entry = new Entry(UUID.randomUUID().toString(), projectId, owner,
                    clock.instant(), names, encoded.toArray(new String[0][]), bytes, meta);
            entries.put(entry.id(), entry);
            RetainedMemory.retainUntilCollected(account, entry, bytes);
            return entry;
        }
    }

    /** The entry when present, unexpired, and owned by the requesting user in the requested project. */
    public synchronized Optional<Entry> find(String id, String projectId, String ownerId) {
        purgeExpired();
        Entry entry = id == null ? null : entries.get(id);
        String owner = ownerId == null ? "" : ownerId;
        if (entry == null || !entry.projectId().equals(projectId) || !entry.ownerId().equals(owner)) {
            return Optional.empty();
        }
        return Optional.of(entry);
    }

    /** Entries currently retained. */
    public synchronized int size() {
        purgeExpired();
        return entries.size();
    }

    /** Estimated memory retained by all live result sets. */
    public synchronized long storedBytes() {
        purgeExpired();
        return entries.values().stream().mapToLong(Entry::estimatedBytes).sum();
    }

    private void purgeExpired() {
        Instant cutoff = clock.instant().minus(ttl);
        entries.values().removeIf(e -> !e.createdAt().isAfter(cutoff));
    }

    private void evictOldest(Predicate<Entry> scope, int keep) {
        List<Entry> matching = entries.values().stream().filter(scope)
                .sorted(Comparator.comparing(Entry::createdAt)).toList();
        int excess = matching.size() - Math.max(keep, 0);
        for (int i = 0; i < excess; i++) {
            entries.remove(matching.get(i).id());
        }
    }

    private void evictUntilFits(long incoming) {
        long stored = entries.values().stream().mapToLong(Entry::estimatedBytes).sum();
        for (Entry entry : entries.values().stream()
                .sorted(Comparator.comparing(Entry::createdAt)).toList()) {
            if (stored + incoming <= byteBudget) {
                return;
            }
            entries.remove(entry.id());
            stored -= entry.estimatedBytes();
        }
    }

    /**
     * Encodes a bound term; {@code null} stands for an unbound variable.
     *
     * <p>The first character tags the kind: {@code u} IRI, {@code b} blank node, {@code g}
     * language-tagged literal, {@code l} {@code xsd:string} literal, {@code d} other typed literal.
     */
    public static String encode(org.eclipse.rdf4j.model.Value value) {
        if (value == null) {
            return null;
        }
        if (value.isIRI()) {
            return 'u' + value.stringValue();
        }
        if (value.isBNode()) {
            return 'b' + ((BNode) value).getID();
        }
        Literal literal = (Literal) value;
        if (literal.getLanguage().isPresent()) {
            return 'g' + literal.getLanguage().get() + SEPARATOR + literal.getLabel();
        }
        IRI datatype = literal.getDatatype();
        if (XSD.STRING.equals(datatype)) {
            return 'l' + literal.getLabel();
        }
        return 'd' + datatype.stringValue() + SEPARATOR + literal.getLabel();
    }

    /**
     * Index at which the displayed text of an encoded cell starts: after the separator for
     * language-tagged and typed literals, otherwise right after the tag.
     */
    public static int displayStart(String cell) {
        char type = cell.charAt(0);
        return type == 'g' || type == 'd' ? cell.indexOf(SEPARATOR) + 1 : 1;
    }

    /**
     * Text shown for an encoded cell: blank nodes as {@code _:id}, otherwise the IRI or label without
     * its tag, datatype or language.
     */
    public static String display(String cell) {
        if (cell == null) {
            return null;
        }
        if (cell.charAt(0) == 'b') {
            return "_:" + cell.substring(1);
        }
        return cell.substring(displayStart(cell));
    }

    /** Reconstructs the term, for serializing a stored result set back to the client. */
    public static org.eclipse.rdf4j.model.Value decode(String cell) {
        if (cell == null) {
            return null;
        }
        SimpleValueFactory vf = SimpleValueFactory.getInstance();
        switch (cell.charAt(0)) {
            case 'u':
                return vf.createIRI(cell.substring(1));
            case 'b':
                return vf.createBNode(cell.substring(1));
            case 'g': {
                int split = cell.indexOf(SEPARATOR);
                return vf.createLiteral(cell.substring(split + 1), cell.substring(1, split));
            }
            case 'd': {
                int split = cell.indexOf(SEPARATOR);
                IRI datatype = vf.createIRI(cell.substring(1, split));
                return vf.createLiteral(cell.substring(split + 1), datatype);
            }
            default:
                return vf.createLiteral(cell.substring(1));
        }
    }
}
