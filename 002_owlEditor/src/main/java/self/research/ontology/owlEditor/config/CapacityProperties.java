/*
 * Binds ontocode.capacity.profile and ontocode.capacity.limits. After binding, every Limit value
 * is resolved from the chosen profile plus any overrides and installed through Limit.install. The
 * profile name is always parsed together with the JVM's maximum heap. Overrides are keyed by the
 * setting name that Limit.find recognizes.
 */
package self.research.ontology.owlEditor.config;

import jakarta.annotation.PostConstruct;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

import self.research.ontology.owlEditor.service.Limit;

@Slf4j
@Configuration
@ConfigurationProperties(prefix = "ontocode.capacity")
public class CapacityProperties {

    private String profile = "auto";
    private Map<String, Integer> limits = new HashMap<>();

    @PostConstruct
    void install() {
        long heap = Runtime.getRuntime().maxMemory();
        // Used only in the log line; resolve parses the profile again on its own.
        Limit.Profile selected = Limit.parseProfile(profile, heap);
        int[] resolved = resolve(heap);
        Limit.install(resolved);

        StringBuilder line = new StringBuilder();
        // Each value is read by its constant's ordinal in the resolved array.
        for (Limit limit : Limit.values()) {
            line.append(limit.key()).append('=').append(resolved[limit.ordinal()]).append(' ');
        }
        // Dividing by 1024*1024 gives whole megabytes; for example, 536,870,912 bytes logs as 512.
        log.info("[Capacity] profile={} maxHeapMb={} {}",
                selected, heap / (1024 * 1024), line.toString().trim());
    }

    int[] resolve(long maxHeapBytes) {
        Map<Limit, Integer> overrides = new EnumMap<>(Limit.class);
        for (Map.Entry<String, Integer> entry : limits.entrySet()) {
            Limit limit = Limit.find(entry.getKey());
            // An unknown key is warned about and skipped instead of failing startup. A null value
            // is skipped silently, leaving the profile's value.
            if (limit == null) {
                log.warn("[Capacity] Unknown setting ontocode.capacity.limits.{} ignored",
                        entry.getKey());
                continue;
            }
            if (entry.getValue() != null) {
                overrides.put(limit, entry.getValue());
            }
        }
        return Limit.resolve(Limit.parseProfile(profile, maxHeapBytes), overrides);
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public Map<String, Integer> getLimits() {
        return limits;
    }

    public void setLimits(Map<String, Integer> limits) {
        this.limits = limits;
    }
}
