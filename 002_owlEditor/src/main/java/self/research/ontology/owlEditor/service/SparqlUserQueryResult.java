package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * A SPARQL result to send to the user.
 */
public sealed interface SparqlUserQueryResult permits SparqlUserQueryResult.Select, SparqlUserQueryResult.Ask,
		SparqlUserQueryResult.Graph {

	/**
	 * Tabular result. Without an explicit total, the total is the number
	 * of rows given.
	 */
	record Select(List<String> vars, List<BindingSet> rows, boolean truncated, long totalRows)
			implements SparqlUserQueryResult {

		public Select(List<String> vars, List<BindingSet> rows, boolean truncated) {

			// A result built this way reports the rows given as its total, even when truncated is
			// true.
			this(vars, rows, truncated, rows.size());

		}

		/**
		 * Rows given without a truncation flag count as the complete result.
		 */
		public Select(List<String> vars, List<BindingSet> rows) {

			this(vars, rows, false);

		}

	}

	/** Boolean ASK result. */
	record Ask(boolean value) implements SparqlUserQueryResult {

	}

	/**
	 * Graph result: statements together with namespaces for rendering
	 * them.
	 */
	record Graph(List<Statement> statements, Map<String, String> namespaces, boolean truncated)
			implements SparqlUserQueryResult {

	}

}
