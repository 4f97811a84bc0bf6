package self.research.ontology.common;

import java.util.Locale;

/** Turns a raw reasoner or rule-engine error into a message a user can act on. */
public final class ReasoningFriendlyErrors {

	private static final int MAX_DETAIL = 200;

	private ReasoningFriendlyErrors() {
	}

	/** A message for the user; never null, even for a null or blank error. */
	public static String forUser(final String raw) {
		if (raw == null || raw.isBlank()) {
			return "The reasoner could not finish. Try again, or try a smaller ontology.";
		}
		String text = raw.toLowerCase(Locale.ROOT);
		if (text.contains("outofmemory") || text.contains("java heap space") || text.contains("gc overhead")) {
			return "The reasoner ran out of memory on this ontology. Try a smaller ontology or a simpler question.";
		}
		if (text.contains("connection refused") || text.contains("unknownhost") || text.contains("connect timed")
				|| text.contains("unavailable")) {
			return "The reasoning service cannot be reached right now. Try again in a few minutes.";
		}
		if (text.contains("timeout") || text.contains("timed out") || text.contains("time limit")) {
			return "The reasoner took too long and was stopped. Try a smaller ontology or a simpler question.";
		}
		if (text.contains("inconsistent")) {
			return "The ontology is inconsistent, so the reasoner cannot answer. Fix the inconsistency first.";
		}
		if (text.contains("interrupted") || text.contains("cancel")) {
			return "The reasoning was cancelled before it finished.";
		}
		if (text.contains("unsupporteddatatype") || text.contains("unsupported datatype")) {
			return "The ontology uses a datatype that the reasoner does not support.";
		}
		return "The reasoner could not finish: " + detail(raw);
	}

	/** The first line of the error without a leading exception class name, shortened. */
	private static String detail(final String raw) {
		String line = raw.strip().lines().findFirst().orElse("").strip();
		int colon = line.indexOf(": ");
		if (colon > 0 && line.substring(0, colon).matches("[\\w$.]+(Exception|Error)")) {
			line = line.substring(colon + 2).strip();
		}
		return line.length() > MAX_DETAIL ? line.substring(0, MAX_DETAIL) + "…" : line;
	}
}
