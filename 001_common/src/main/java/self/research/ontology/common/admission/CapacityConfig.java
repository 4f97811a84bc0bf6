package self.research.ontology.common.admission;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the heavy-work admission, each read as the property {@value #PREFIX}{@code KEY}, else the
 * environment variable {@code ONTOCODE_CAPACITY_KEY} (upper case, {@code .} and {@code -} as {@code _}),
 * else a legacy alias naming that key, else its default. Keys:
 *
 * <ul>
 * <li>{@code admission.enabled}: whether heavy work is admitted through the ledger at all.</li>
 * <li>{@code admission.budget-percent}: the share of the memory ceiling that work may be given.</li>
 * <li>{@code admission.max-active}: heavy work running at once across all owners.</li>
 * <li>{@code admission.retry-after-ms}: the retry delay suggested with a refusal.</li>
 * <li>{@code admission.watchdog-max-age-seconds}: the age past which a reservation is reported.</li>
 * <li>{@code kind.KIND.max-active-per-owner}: work of one {@link WorkKind} one owner may run at once.</li>
 * </ul>
 */
public final class CapacityConfig {

	/** The property prefix of every key. */
	public static final String PREFIX = "ontocode.capacity.";

	private static final Logger log = LoggerFactory.getLogger(CapacityConfig.class);

	private static final String DEFAULT = "default";

	private final Map<String, String> values;
	private final Map<String, String> sources;
	private final Admission admission;

	/** The admission settings. */
	public record Admission(boolean enabled, int budgetPercent, int maxActive, long retryAfterMillis,
			Duration watchdogMaxAge) {
	}

	private CapacityConfig(final Map<String, String> values, final Map<String, String> sources) {
		this.values = Collections.unmodifiableMap(values);
		this.sources = Collections.unmodifiableMap(sources);
		this.admission = new Admission(Boolean.parseBoolean(values.get("admission.enabled")),
				(int) Math.min(100L, number("admission.budget-percent")), (int) number("admission.max-active"),
				number("admission.retry-after-ms"),
				Duration.ofSeconds(number("admission.watchdog-max-age-seconds")));
	}

	private static Map<String, String> defaultValues() {
		Map<String, String> d = new LinkedHashMap<>();
		d.put("admission.enabled", "true");
		d.put("admission.budget-percent", "85");
		d.put("admission.max-active", "8");
		d.put("admission.retry-after-ms", "5000");
		d.put("admission.watchdog-max-age-seconds", "1800");
		for (WorkKind kind : WorkKind.values()) {
			d.put(perOwnerKey(kind), kind == WorkKind.INFERENCE_BUILD ? "1" : "2");
		}
		return d;
	}

	/** Every setting at its default. */
	public static CapacityConfig defaults() {
		Map<String, String> values = defaultValues();
		Map<String, String> sources = new LinkedHashMap<>();
		values.keySet().forEach(key -> sources.put(key, DEFAULT));
		return new CapacityConfig(values, sources);
	}

	/**
	 * Reads every setting; a value that is not valid for its key is logged and replaced by the default.
	 *
	 * @param props         property lookup, for example a Spring {@code Environment}'s
	 * @param env           environment lookup, for example {@code System::getenv}
	 * @param legacyAliases older property or variable names, each mapped to the key it now sets
	 */
	public static CapacityConfig load(final Function<String, String> props, final Function<String, String> env,
			final Map<String, String> legacyAliases) {
		Map<String, String> values = defaultValues();
		Map<String, String> sources = new LinkedHashMap<>();
		Map<String, String> aliases = new TreeMap<>(legacyAliases == null ? Map.of() : legacyAliases);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String key = entry.getKey();
			String variable = (PREFIX + key).toUpperCase(Locale.ROOT).replace('.', '_').replace('-', '_');
			String source = DEFAULT;
			String raw = lookup(props, PREFIX + key);
			if (raw != null) {
				source = "property " + PREFIX + key;
			} else if ((raw = lookup(env, variable)) != null) {
				source = "environment " + variable;
			} else {
				for (Map.Entry<String, String> alias : aliases.entrySet()) {
					if (!key.equals(alias.getValue())) {
						continue;
					}
					raw = lookup(props, alias.getKey());
					raw = raw != null ? raw : lookup(env, alias.getKey());
					if (raw != null) {
						source = "legacy " + alias.getKey();
						break;
					}
				}
			}
			if (raw != null && !valid(key, raw)) {
				log.warn("[Capacity] Invalid value '{}' from {} ignored; using the default {}", raw, source,
						entry.getValue());
				raw = null;
				source = DEFAULT;
			}
			if (raw != null) {
				entry.setValue(raw.trim());
			}
			sources.put(key, source);
		}
		return new CapacityConfig(values, sources);
	}

	private static String lookup(final Function<String, String> lookup, final String name) {
		String value = lookup == null ? null : lookup.apply(name);
		return value == null || value.isBlank() ? null : value;
	}

	private static boolean valid(final String key, final String raw) {
		String value = raw.trim();
		if (key.equals("admission.enabled")) {
			return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
		}
		try {
			return Long.parseLong(value) > 0;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	private static String perOwnerKey(final WorkKind kind) {
		return "kind." + kind.key() + ".max-active-per-owner";
	}

	private long number(final String key) {
		return Long.parseLong(values.get(key));
	}

	/** The admission settings. */
	public Admission admission() {
		return admission;
	}

	/** How much work of {@code kind} one owner may run at once. */
	public int maxActivePerOwner(final WorkKind kind) {
		return (int) Math.min(Integer.MAX_VALUE, number(perOwnerKey(kind)));
	}

	/** Every key with the value in effect, in a stable order. */
	public Map<String, String> effectiveValues() {
		return values;
	}

	/** Every key with where its value came from: {@code default}, a property, a variable or a legacy name. */
	public Map<String, String> sources() {
		return sources;
	}
}
