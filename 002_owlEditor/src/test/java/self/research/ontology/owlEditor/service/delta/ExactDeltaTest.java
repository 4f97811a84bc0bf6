/*
 * Checks ExactDelta on RDF graphs that contain blank-node structures, both an OWL restriction and
 * an AllDisjointClasses with an RDF list. Each test parses versions of one Turtle graph and runs
 * both through CanonicalGraph.canonicalise before ExactDelta.between. Canonicalising gives
 * matching blank nodes matching labels, so a delta lists only the structures that changed. The
 * last test changes a live in-memory RDF4J store with SPARQL UPDATE, then runs the update from
 * DeltaSparql.reverse and expects the original graph back.
 */
package self.research.ontology.owlEditor.service.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;

/** Exact deltas between graphs with blank nodes, and their reversal as SPARQL UPDATE. */
class ExactDeltaTest {

    private static final String PREFIXES = "PREFIX : <http://ex.org/o#>\n"
            + "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n"
            + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n";

    /**
     * Thirteen triples: four for the subclass link and its restriction, eight for the disjointness
     * node, its members link and the three-cell list, and one for :C rdfs:subClassOf :B.
     */
    private static final String GRAPH = PREFIXES
            + ":A rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :p ; owl:someValuesFrom :B ] .\n"
            + "[ a owl:AllDisjointClasses ; owl:members ( :A :B :C ) ] .\n"
            + ":C rdfs:subClassOf :B .\n";

    @Test
    void isomorphicGraphsGiveAnEmptyDelta() throws Exception {
        Model one = Rio.parse(new StringReader(GRAPH), RDFFormat.TURTLE);
        Model two = Rio.parse(new StringReader(GRAPH), RDFFormat.TURTLE);
        // Each parse makes its own blank-node identifiers, so raw models differ even with the same
        // content.
        assertFalse(ExactDelta.between(one, two).isEmpty()); // the blank-node labels differ

        assertTrue(ExactDelta.between(CanonicalGraph.canonicalise(one), CanonicalGraph.canonicalise(two)).isEmpty());
    }

    @Test
    void aChangedBlankNodeStructureIsTheWholeDelta() throws Exception {
        Model before = Rio.parse(new StringReader(GRAPH), RDFFormat.TURTLE);
        // Only the restriction's filler changes, from :B to :C.
        Model after = Rio.parse(new StringReader(GRAPH.replace("someValuesFrom :B", "someValuesFrom :C")), RDFFormat.TURTLE);

        // The restriction's canonical label changes with its content. The delta is therefore 3
        // restriction triples plus the :A rdfs:subClassOf link on each side, 4 and 4.
        ExactDelta delta = ExactDelta.between(CanonicalGraph.canonicalise(before), CanonicalGraph.canonicalise(after));

        // The restriction and the statement holding it, on both sides; the list is untouched.
        assertEquals(4, delta.deleted().size());
        assertEquals(4, delta.inserted().size());
        assertTrue(delta.deleted().filter(null, OWL.MEMBERS, null).isEmpty());
    }

    @Test
    void anAddedStructureIsTheWholeDeltaAndCopiesStayApart() throws Exception {
        Model before = Rio.parse(new StringReader(GRAPH), RDFFormat.TURTLE);
        String copy = "[ a owl:AllDisjointClasses ; owl:members ( :A :B :C ) ] .\n";
        // The appended text adds a two-triple restriction under :D and an exact duplicate of the
        // disjointness structure, which has eight triples.
        Model after = Rio.parse(new StringReader(GRAPH + ":D rdfs:subClassOf [ owl:onProperty :q ] .\n" + copy),
                RDFFormat.TURTLE);

        ExactDelta delta = ExactDelta.between(CanonicalGraph.canonicalise(before), CanonicalGraph.canonicalise(after));

        // Only the new restriction and the copy of the list: the structures already there keep their labels.
        assertTrue(delta.deleted().isEmpty());
        // 2 + 8 = 10: the duplicate is not folded into the existing structure, so all its triples
        // are inserted.
        assertEquals(2 + 8, delta.inserted().size());
    }

    @Test
    void reverseUndoesTheDelta() throws Exception {
        // A MemoryStore-backed repository, so the update runs on a real store with its own
        // blank-node identifiers.
        SailRepository repository = new SailRepository(new MemoryStore());
        try (RepositoryConnection connection = repository.getConnection()) {
            connection.add(new StringReader(GRAPH), "", RDFFormat.TURTLE);
            Model before = QueryResults.asModel(connection.getStatements(null, null, null));
            // Three changes: the restriction's filler is replaced, a label is added and one
            // subclass triple is deleted.
            connection.prepareUpdate(PREFIXES
                    + "DELETE { ?r owl:someValuesFrom :B } INSERT { ?r owl:someValuesFrom :C }"
                    + " WHERE { ?r owl:someValuesFrom :B } ;\n"
                    + "INSERT DATA { :A rdfs:label \"A\" } ;\n"
                    + "DELETE DATA { :C rdfs:subClassOf :B }").execute();
            Model after = QueryResults.asModel(connection.getStatements(null, null, null));
            ExactDelta delta = ExactDelta.between(CanonicalGraph.canonicalise(before), CanonicalGraph.canonicalise(after));
            // Deleted: the 4 old restriction triples, relabelled as before, plus :C
            // rdfs:subClassOf :B. Inserted: the 4 new restriction triples plus the label. That
            // makes 5 on each side.
            assertEquals(5, delta.deleted().size());
            assertEquals(5, delta.inserted().size());

            connection.prepareUpdate(DeltaSparql.reverse(delta)).execute();

            // Isomorphism, not equality, because the store's blank-node identifiers need not match
            // those read before the update.
            assertTrue(Models.isomorphic(before, QueryResults.asModel(connection.getStatements(null, null, null))));
        }
    }
}
