/*
 * Runs a query already checked by SparqlQueryGuard over a dataset built from the given graphs,
 * preparing an ASK, SELECT or graph query according to the checked kind. ASK returns its boolean,
 * SELECT copies every row with its binding names, and any other kind is read as statements up to
 * graphCap. Each answer comes back as the matching SparqlUserQueryResult variant, and the caller's
 * connection is left open.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Runs a query that passed {@link SparqlQueryGuard} on a repository connection, reading only
 * {@code graphs}: their union is the default graph and each is a named graph.
 */
public final class SparqlUserQueryRunner {

    private SparqlUserQueryRunner() {}

    /**
     * @param graphCap the most statements a CONSTRUCT or DESCRIBE answer keeps; the rest is
     *                 reported as truncated
     */
    public static SparqlUserQueryResult run(RepositoryConnection conn, SparqlQueryGuard.Checked checked,
                                            List<String> graphs, int graphCap) {
        // Built once and set on whichever query is prepared, so the query sees only these graphs.
        SimpleDataset dataset = SparqlDatasetService.dataset(graphs);
        switch (checked.kind()) {
            case ASK -> {
                BooleanQuery ask = conn.prepareBooleanQuery(QueryLanguage.SPARQL, checked.text());
                ask.setDataset(dataset);
                return new SparqlUserQueryResult.Ask(ask.evaluate());
            }
            case SELECT -> {
                TupleQuery select = conn.prepareTupleQuery(QueryLanguage.SPARQL, checked.text());
                select.setDataset(dataset);
                // All rows are copied with no cap, and the result is closed once copied.
                try (TupleQueryResult result = select.evaluate()) {
                    return new SparqlUserQueryResult.Select(result.getBindingNames(), QueryResults.asList(result));
                }
            }
            // Any kind other than ASK or SELECT runs as a graph query.
            default -> {
                GraphQuery graph = conn.prepareGraphQuery(QueryLanguage.SPARQL, checked.text());
                graph.setDataset(dataset);
                try (GraphQueryResult result = graph.evaluate()) {
                    List<Statement> statements = new ArrayList<>();
                    // The size is checked before hasNext, so at most graphCap statements are read:
                    // a cap of 500 on 800 results keeps 500, and a cap of 0 keeps none.
                    while (statements.size() < graphCap && result.hasNext()) {
                        statements.add(result.next());
                    }
                    // Calling hasNext after the loop marks the answer truncated only when the cap
                    // stopped reading while statements remained.
                    return new SparqlUserQueryResult.Graph(statements,
                            new LinkedHashMap<>(result.getNamespaces()), result.hasNext());
                }
            }
        }
    }
}
