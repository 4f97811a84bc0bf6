package self.research.ontology.common.preview;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The versions a preview was made against, so a later write can tell whether they moved.
 *
 * @param ontologyRevision the public ontology's revision, or null when not stamped
 * @param draftVersion     the personal draft's version, or null when not stamped
 * @param rulesFingerprint the rules fingerprint, or null when not stamped
 */
public record PreviewStamp(Long ontologyRevision, String draftVersion, String rulesFingerprint) {

	/** Whether nothing is stamped. Not a JSON property, so a stamp survives a round trip. */
	@JsonIgnore
	public boolean isEmpty() {
		return ontologyRevision == null && draftVersion == null && rulesFingerprint == null;
	}
}
