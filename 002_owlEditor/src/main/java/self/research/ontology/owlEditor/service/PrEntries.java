package self.research.ontology.owlEditor.service;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Helpers for the history entry of a merged pull request. The entry's entity IRI carries the PR id
 * for the UI.
 */
public final class PrEntries {

	/** The URN prefix of the entity IRI that carries the PR id of a merged pull request entry. */
	public static final String IRI_PREFIX = "urn:ontocode:pr:";

	/** Why a row of a merged PR cannot be undone on its own. */
	public static final String MERGED_PR_PART =
			"Part of a merged pull request. Revert the pull request instead";

	/** Why the merge publication entry itself cannot be reverted. */
	public static final String PUBLICATION_RECORD =
			"This records a pull request being merged. Revert the pull request instead";

	private PrEntries() {
	}

	/**
	 * Whether {@code change} is a publication entry.
	 */
	public static boolean isPublicationRecord(HistoryChange change) {
		return RollbackWorkSupport.isPublicationEntry(change);
	}

	/**
	 * Builds the IRI that prIdOf reverses: "42" becomes "urn:ontocode:pr:42".
	 */
	public static String iriOf(String prId) {
		return IRI_PREFIX + prId;
	}

	/**
	 * Both checks are needed: an undoable publication whose IRI lacks the prefix is not a merged
	 * PR entry.
	 */
	public static boolean isMergedPrEntry(HistoryChange change) {
		return RollbackWorkSupport.isUndoablePublication(change) && prIdOf(change.getEntityIRI()) != null;
	}

	/**
	 * Null or unprefixed IRIs give null; an IRI equal to the prefix alone gives an empty id, not
	 * null.
	 */
	public static String prIdOf(String entityIri) {
		return entityIri != null && entityIri.startsWith(IRI_PREFIX)
				? entityIri.substring(IRI_PREFIX.length()) : null;
	}
}
