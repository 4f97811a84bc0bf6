package self.research.ontology.owlEditor.service.infer;

import java.time.Instant;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;

import self.research.ontology.owlEditor.service.SparqlQueryScope;

/**
 * Builds one {@link InferredSnapshot}: the captured asserted triples are loaded into a fresh store, then
 * every materialised triple not already present in any scope graph is added to the first scope graph and
 * counted as inferred.
 */
final class InferenceStoreBuilder {

    private InferenceStoreBuilder() {}

    static InferredSnapshot build(
            InferenceSnapshotKey key,
            SparqlQueryScope scope,
            InferenceCapture.Captured captured,
            Materialization materialization,
            SnapshotStoreFactory stores) {
        SimpleValueFactory vf = SimpleValueFactory.getInstance();
        // Every inferred triple goes into the first scope graph, so scope.graphs() must not be
        // empty or get(0) throws.
        IRI inferredGraph = vf.createIRI(scope.graphs().get(0));
        Resource[] graphs = scope.graphs().stream().map(vf::createIRI).toArray(Resource[]::new);

        // Sized for the asserted triples plus every materialised triple; materialised triples that are
        // already asserted are skipped below, so the store may end up smaller than this estimate.
        Repository repository =
                stores.create((long) captured.statements().size() + materialization.inferred().size());
        long asserted;
        long inferred = 0L;
        try (RepositoryConnection conn = repository.getConnection()) {
            conn.begin();
            conn.add(captured.statements());
            conn.commit();
            // Read from the store after the first commit, so it is what the store holds rather
            // than the capture's list size.
            asserted = conn.size();

            conn.begin();
            for (Statement st : materialization.inferred()) {
                // Inferred statements are excluded and the lookup is limited to the scope graphs,
                // so a triple asserted in any of them suppresses its inferred copy and only new
                // triples are counted.
                if (!conn.hasStatement(st.getSubject(), st.getPredicate(), st.getObject(), false, graphs)) {
                    conn.add(st.getSubject(), st.getPredicate(), st.getObject(), inferredGraph);
                    inferred++;
                }
            }
            conn.commit();
        }
        // The snapshot keeps only the run's metadata; the inferred statements now live in the
        // store.
        return new InferredSnapshot(
                key,
                repository,
                scope.graphs(),
                asserted,
                inferred,
                Instant.now(),
                materialization.withoutStatements());
    }
}
