/*
 * Resolves upload configuration from the Spring Environment. Each key is looked up first under the
 * current prefix and then under the legacy one, falling back to a built-in default when the value
 * is missing, blank or not a number. rules() builds one Rule per endpoint class, in the order the
 * static pattern map was filled, which is the order the filter tries them.
 */
package self.research.ontology.owlEditor.upload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class UploadSettings {

    private static final String PREFIX = "ontocode.capacity.upload.";
    private static final String LEGACY = "ontocode.upload.";
    private static final long MIB = 1024L * 1024;

    public record Rule(String name, List<String> patterns, long limitBytes) {}

    /**
     * Insertion-ordered, so rules() and the filter's first-match search keep this order. Every
     * PATTERNS key needs a DEFAULTS entry, because rules() unboxes the default.
     */
    private static final Map<String, List<String>> PATTERNS = new LinkedHashMap<>();
    private static final Map<String, Long> DEFAULTS = new LinkedHashMap<>();
    static {
        PATTERNS.put("chunk", List.of("/api/ontology/upload-chunk/**"));
        PATTERNS.put("project", List.of("/api/ontology/upload/**"));
        PATTERNS.put("spreadsheet", List.of("/api/ontology/spreadsheet-import/**"));
        PATTERNS.put("rule-import", List.of("/api/ontology/*/rules/import"));
        PATTERNS.put("merge", List.of("/api/projects/*/merge/**"));
        PATTERNS.put("issue", List.of("/api/v1/issues/report"));

        DEFAULTS.put("chunk", 32 * MIB);
        DEFAULTS.put("project", 1024 * MIB);
        DEFAULTS.put("spreadsheet", 25 * MIB);
        DEFAULTS.put("rule-import", 8 * MIB);
        DEFAULTS.put("merge", 1024 * MIB);
        DEFAULTS.put("issue", 50 * MIB);
    }

    private final Environment env;

    public UploadSettings(Environment env) {
        this.env = env;
    }

    public List<Rule> rules() {
        List<Rule> rules = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : PATTERNS.entrySet()) {
            // The limit key is "max-bytes." plus the rule name; for example
            // "ontocode.capacity.upload.max-bytes.chunk" overrides the 32 MiB chunk default.
            rules.add(new Rule(e.getKey(), e.getValue(),
                    getLong("max-bytes." + e.getKey(), DEFAULTS.get(e.getKey()))));
        }
        return rules;
    }

    public int maxConcurrent() {
        // The long is cast to int; SemaphoreUploadAdmission then raises anything below 1 to 1.
        return (int) getLong("max-concurrent", 3);
    }

    public long maxWaitMs() {
        return getLong("max-wait-ms", 2000);
    }

    public long staleAgeMs() {
        // The default is two hours, 7200000 ms.
        return getLong("sweep.stale-age-ms", 2L * 60 * 60 * 1000);
    }

    public ArchiveLimits archiveLimits() {
        return new ArchiveLimits(
                getLong("archive.gzip-max-bytes", 4L * 1024 * 1024 * 1024),
                getLong("archive.gzip-max-ratio", 200),
                (int) getLong("archive.zip-max-entries", 5_000),
                getLong("archive.zip-max-total-bytes", 4L * 1024 * 1024 * 1024),
                getLong("archive.zip-max-entry-bytes", 2L * 1024 * 1024 * 1024));
    }

    private long getLong(String key, long def) {
        // With no Environment, every getter returns its default.
        String v = env == null ? null : env.getProperty(PREFIX + key);
        if (v == null && env != null) v = env.getProperty(LEGACY + key);
        // Surrounding whitespace is trimmed before parsing. For example, " 5000 " gives 5000,
        // while "5k" falls back to the default.
        if (v == null || v.isBlank()) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
