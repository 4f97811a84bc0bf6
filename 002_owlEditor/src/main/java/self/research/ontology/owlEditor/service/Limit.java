package self.research.ontology.owlEditor.service;

import java.util.Locale;
import java.util.Map;

/**
 * Single, data-driven source of truth for runtime limits and tunable values.
 * Each constant owns its minimum floor and one preset per {@link Profile};
 * a value vector is resolved from a profile plus overrides, installed with
 * {@link #install(int[])}, and read through {@link #value()}.
 *
 * <p>This class depends on nothing but the JDK.
 *
 * <p>Profiles by maximum heap:
 *
 * <ul>
 *   <li>{@link Profile#SMALL}: less than 1 GB.</li>
 *   <li>{@link Profile#STANDARD}: from 1 GB up to, but not including, 6 GB.
 *       These presets are the values in effect until others are installed.</li>
 *   <li>{@link Profile#LARGE}: 6 GB or more.</li>
 * </ul>
 *
 * <p>A profile can also be pinned by name, see {@link #parseProfile(String, long)}.
 */
public enum Limit {

  // --- History and live-view caps (triples) ---------------------------------

  WHOLE_GRAPH_MAX_TRIPLES(Group.HISTORY, "triples",  1_000,     20_000,   60_000,     150_000),
  /**
   * Columns after the unit are the floor, then the SMALL, STANDARD and LARGE presets.
   */
  MAX_DELTA_TRIPLES(      Group.HISTORY, "triples",    100,      2_000,    5_000,      20_000),
  MERGE_DELTA_MAX_TRIPLES(Group.HISTORY, "triples",  1_000,     20_000,  200_000,     500_000),
  DELTA_BATCH_TRIPLES(    Group.HISTORY, "triples",    100,      1_000,    5_000,      10_000),
  NEIGHBOURHOOD_DEPTH(    Group.HISTORY, "levels",       2,          6,       10,           14),
  CANONICAL_ROUNDS(       Group.HISTORY, "rounds",       2,          6,        8,           10),

  // --- History read paths (rows) ---------------------------------------------

  FEED_PAGE_SIZE(         Group.HISTORY, "rows",        10,        100,      200,          400),
  FEED_MAX_PAGES(         Group.HISTORY, "pages",        1,         10,       25,           50),
  FEED_MAX_COUNT(         Group.HISTORY, "rows",        10,        200,      500,        1_000),
  UNDO_LOOKBACK(          Group.HISTORY, "rows",         5,         50,      100,          200),
  DEPENDENT_SCAN(         Group.HISTORY, "rows",        10,        100,      200,          400),
  REDO_AUDIT_LOOKBACK(    Group.HISTORY, "rows",         1,         10,       20,           40),
  MAX_DEPENDENTS_SHOWN(   Group.HISTORY, "rows",         1,          5,        5,           10),
  INTENT_STALE_MINUTES(   Group.HISTORY, "minutes",      1,          2,        2,            5),

  // --- Executors and queue depths --------------------------------------------

  OWL_PARSING_CORE_THREADS(       Group.THREADS, "threads", 1, 2, 4,  8),
  /**
   * Presets keep each core count at or below its max in every profile. resolve floors overrides
   * one by one and does not compare the pairs.
   */
  OWL_PARSING_MAX_THREADS(        Group.THREADS, "threads", 1, 4, 8, 16),
  OWL_PARSING_QUEUE(              Group.THREADS, "tasks",   1, 100, 200, 400),

  HIERARCHY_INDEX_CORE_THREADS(   Group.THREADS, "threads", 1, 1, 1, 2),
  HIERARCHY_INDEX_MAX_THREADS(    Group.THREADS, "threads", 1, 1, 2, 4),
  HIERARCHY_INDEX_QUEUE(          Group.THREADS, "tasks",   1, 50, 100, 200),

  DL_QUERY_CORE_THREADS(          Group.THREADS, "threads", 1, 1, 1, 2),
  DL_QUERY_MAX_THREADS(           Group.THREADS, "threads", 1, 1, 2, 4),
  DL_QUERY_QUEUE(                 Group.THREADS, "tasks",   1, 25, 50, 100),

  DESKTOP_MODEL_CORE_THREADS(     Group.THREADS, "threads", 1, 1, 1, 2),
  DESKTOP_MODEL_MAX_THREADS(      Group.THREADS, "threads", 1, 1, 2, 4),
  DESKTOP_MODEL_QUEUE(            Group.THREADS, "tasks",   1, 25, 50, 100),

  DESKTOP_WARM_THREADS(           Group.THREADS, "threads", 1, 1, 1, 2),
  DESKTOP_WARM_QUEUE(             Group.THREADS, "tasks",   1,  5, 10, 20),

  DRAFT_COPY_CORE_THREADS(        Group.THREADS, "threads", 1, 1, 1, 2),
  DRAFT_COPY_MAX_THREADS(         Group.THREADS, "threads", 1, 1, 2, 4),
  DRAFT_COPY_QUEUE(               Group.THREADS, "tasks",   1, 10, 20, 40),

  METADATA_CORE_THREADS(          Group.THREADS, "threads", 1, 1, 2, 4),
  METADATA_MAX_THREADS(           Group.THREADS, "threads", 1, 2, 4, 8),
  METADATA_QUEUE(                 Group.THREADS, "tasks",   1, 50, 100, 200),

  SPARQL_CORE_THREADS(            Group.THREADS, "threads", 1, 1, 2, 4),
  SPARQL_MAX_THREADS(             Group.THREADS, "threads", 1, 2, 4, 8),
  SPARQL_QUEUE(                   Group.THREADS, "tasks",   1, 50, 100, 200),

  // --- Import and export ------------------------------------------------------

  IMPORT_MAX_RETRIES(                  Group.IMPORT_EXPORT, "retries",   0,  2,  3,  5),
  IMPORT_MIN_PROCESSING_TIMEOUT_MINUTES(Group.IMPORT_EXPORT,"minutes",   1, 10, 10, 20),
  /**
   * A percentage of the estimate: 200 allows twice the estimated time, and the floor of 100 never
   * allows less than the estimate.
   */
  IMPORT_PROCESSING_TIMEOUT_PERCENT(   Group.IMPORT_EXPORT, "percent of estimate",  100, 200, 200, 300),
  IMPORT_MAX_WAIT_MINUTES(             Group.IMPORT_EXPORT, "minutes",  1, 10, 20, 40),
  DL_QUERY_MAX_WAIT_MINUTES(           Group.IMPORT_EXPORT, "minutes",  1, 15, 30, 60),
  IMPORT_MAX_DEPTH(                    Group.IMPORT_EXPORT, "levels",   1,  2,  3,  5),
  IMPORT_MAX_TOTAL(                    Group.IMPORT_EXPORT, "imports",  1, 10, 20, 50),

  /**
   * Read through mb(): the STANDARD preset of 10 becomes 10,485,760 bytes.
   */
  MANUAL_IMPORT_MAX_MB(   Group.IMPORT_EXPORT, "MB",      1,  5, 10,  50),
  MANUAL_IMPORT_MAX_TRIPLES(Group.IMPORT_EXPORT,"triples", 1_000, 25_000, 50_000, 250_000),
  MERGE_INPUT_MAX_MB(     Group.IMPORT_EXPORT, "MB",      1,  5, 20,  50),

  EXPORT_STUCK_JOB_MINUTES(Group.IMPORT_EXPORT,"minutes", 1, 45, 45, 90),

  // --- Code-view indexing and patching ---------------------------------------

  CODE_VIEW_LINE_INDEX_FILES(   Group.CODE_VIEW, "files", 16,    512, 2_048, 8_192),
  CODE_VIEW_SUBJECT_INDEX_FILES(Group.CODE_VIEW, "files", 16,    128,   512, 2_048),
  CODE_VIEW_REGION_LINES(       Group.CODE_VIEW, "lines",1_000, 100_000,200_000,500_000),
  PATCH_MAX_LINES(              Group.CODE_VIEW, "lines",1_000, 100_000,250_000,750_000),
  PATCH_MAX_CHANGED_SUBJECTS(   Group.CODE_VIEW, "subjects", 10, 1_000, 2_000, 6_000),
  RENAME_SCAN_MAX_LINES(        Group.CODE_VIEW, "lines", 100,   5_000,10_000,40_000),
  RENAME_SCAN_MAX_MB(           Group.CODE_VIEW, "MB",        1,     4,     8,    32),
  PREFIX_SCAN_MAX_LINES(        Group.CODE_VIEW, "lines", 100,   5_000,5_000, 20_000),
  CODE_VIEW_BULK_DIFF_THRESHOLD(Group.CODE_VIEW, "changed subjects", 1, 60, 60, 200),

  // --- Reasoner complexity routing -------------------------------------------

  REASONER_ELK_ABOVE_AXIOMS(        Group.REASONING, "axioms",     100, 5_000,   10_000,    50_000),
  /**
   * In every profile and in the floors, ELK_ABOVE < STRUCTURAL_ABOVE < ELK_MAX; overrides are not
   * checked against this order.
   */
  REASONER_STRUCTURAL_ABOVE_AXIOMS( Group.REASONING, "axioms",   1_000,50_000,  100_000,   500_000),
  REASONER_ELK_MAX_AXIOMS(          Group.REASONING, "axioms",  10_000,1_000_000,2_000_000,5_000_000),
  DL_QUERY_TIMEOUT_SECONDS(         Group.REASONING, "seconds",    1,   10,      10,       30),

  QUERY_MAX_DESCENDANTS(            Group.REASONING, "classes",  100, 2_000,   5_000,    20_000),
  HIERARCHY_TOP_LEVEL_STORE_LIMIT(  Group.REASONING, "classes",  100,20_000,  50_000,   200_000);

  // ---------------------------------------------------------------------------

  /** Functional grouping of the limits. */
  public enum Group { HISTORY, THREADS, IMPORT_EXPORT, CODE_VIEW, REASONING }

  /** Memory tiers; {@link #STANDARD} presets are active until others are installed. */
  public enum Profile { SMALL, STANDARD, LARGE }

  /**
   * values() returns a fresh copy on every call, so one copy is kept. This must stay declared
   * above current, whose initializer reads it through presetValues.
   */
  private static final Limit[] ALL = values();

  private final Group group;
  private final String unit;
  private final int floor;
  /**
   * The order must match Profile's declaration, because preset() indexes by ordinal.
   */
  private final int[] presets; // indexed by Profile ordinal: SMALL, STANDARD, LARGE

  /**
   * Presets are taken as given; only overrides are raised to the floor.
   */
  Limit(Group group, String unit, int floor, int small, int standard, int large) {
    this.group = group;
    this.unit = unit;
    this.floor = floor;
    this.presets = new int[] { small, standard, large };
  }

  /** The active value from the installed vector. */
  public int value() {
    // Reads the volatile array on every call, so a later install takes effect without a restart.
    // The vector must have one slot per constant, in declaration order.
    return current[ordinal()];
  }

  /** The active value interpreted as megabytes, for byte-size callers. */
  public long mb() {
    // The cast comes before multiplying. In int arithmetic 2,048 MB would overflow, while as a
    // long it is 2,147,483,648 bytes.
    return (long) value() * 1024L * 1024L;
  }

  public Group group() {
    return group;
  }

  public String unit() {
    return unit;
  }

  public int floor() {
    return floor;
  }

  /** The preset for a profile, regardless of which profile is active. */
  public int preset(Profile profile) {
    return presets[profile.ordinal()];
  }

  /** Documentation and log key, for example {@code MANUAL_IMPORT_MAX_MB} as {@code manual-import-max-mb}. */
  public String key() {
    return name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
  }

  // --- Resolution ------------------------------------------------------------

  /**
   * Maps the maximum heap to a tier by whole gigabytes: below 1 GB is
   * {@link Profile#SMALL}, 6 GB or more is {@link Profile#LARGE}, anything in
   * between is {@link Profile#STANDARD}.
   */
  public static Profile profileFor(long maxHeapBytes) {
    // Integer division truncates: a 1,023 MB heap is 0 GB and SMALL, and a 5.9 GB heap is 5 GB and
    // STANDARD.
    long gb = maxHeapBytes / (1024L * 1024L * 1024L);
    if (gb < 1) {
      return Profile.SMALL;
    }
    return gb >= 6 ? Profile.LARGE : Profile.STANDARD;
  }

  /**
   * Parses a profile name: null, blank, {@code auto}, or an unrecognised value
   * means the tier detected from the heap; {@code standard}/{@code small}/
   * {@code large} (case-insensitive) pin that tier.
   */
  public static Profile parseProfile(String configured, long maxHeapBytes) {
    if (configured == null || configured.isBlank() || "auto".equalsIgnoreCase(configured.trim())) {
      return profileFor(maxHeapBytes);
    }
    try {
      // Trimming and upper-casing let " Large " pin LARGE.
      return Profile.valueOf(configured.trim().toUpperCase(java.util.Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return profileFor(maxHeapBytes);
    }
  }

  /**
   * Resolves a full value vector: every limit takes its profile's preset, then
   * overrides replace individual values, each raised to at least its own floor.
   */
  public static int[] resolve(Profile profile, Map<Limit, Integer> overrides) {
    int[] resolved = presetValues(profile);
    for (Limit limit : ALL) {
      Integer override = overrides.get(limit);
      if (override != null) {
        // Overrides are only raised, never capped: an override of 5 for MANUAL_IMPORT_MAX_TRIPLES
        // becomes 1,000, while 10,000,000 is kept as given.
        resolved[limit.ordinal()] = Math.max(limit.floor, override);
      }
    }
    return resolved;
  }

  /** Installs a copy of a resolved vector as the active values. */
  public static void install(int[] resolved) {
    // Cloning keeps later changes to the caller's array out of the active values, and replacing
    // the volatile reference publishes the whole vector at once.
    current = resolved.clone();
  }

  /** Looks a limit up by its {@link #key()} or enum name, ignoring case and punctuation; null when unknown. */
  public static Limit find(String keyOrName) {
    // Stripping punctuation and case makes "manual-import-max-mb", "MANUAL_IMPORT_MAX_MB" and
    // "manualImportMaxMb" all match.
    String wanted = normalise(keyOrName);
    for (Limit limit : ALL) {
      if (normalise(limit.name()).equals(wanted)) {
        return limit;
      }
    }
    return null;
  }

  private static String normalise(String name) {
    return name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
  }

  // --- Active values -----------------------------------------------------------

  private static volatile int[] current = presetValues(Profile.STANDARD);

  private static int[] presetValues(Profile profile) {
    int[] values = new int[ALL.length];
    for (Limit limit : ALL) {
      values[limit.ordinal()] = limit.preset(profile);
    }
    return values;
  }
}
