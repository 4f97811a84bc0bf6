package self.research.ontology.owlEditor.dto;

/**
 * Token + latency diagnostics for one assistant run.
 *
 * <p>All fields are nullable.
 */
public record AssistantUsageReport(
        String provider,
        String model,
        Long latencyMs,
        Long inputTokens,
        Long outputTokens,
        Long cacheReadTokens,
        Long cacheWriteTokens
) {}
