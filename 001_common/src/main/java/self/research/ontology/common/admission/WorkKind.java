package self.research.ontology.common.admission;

import java.util.Locale;

/** The kinds of heavy work that are admitted through the {@link ReservationLedger}. */
public enum WorkKind {
	/** Building an inferred view: loading an ontology, running its rules and a reasoner. */
	INFERENCE_BUILD,
	/** Running a SPARQL query or update. */
	SPARQL_QUERY,
	/** Answering a DL query with a reasoner. */
	DL_QUERY,
	/** Parsing an imported file. */
	IMPORT_PARSE;

	/** The settings key, for example {@code dl-query}. */
	public String key() {
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
