package self.research.ontology.owlEditor.service.delta;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;

import self.research.ontology.owlEditor.service.Limit;
import self.research.ontology.owlEditor.service.TolerantRdfParsing;

/**
 * Holds a graph, or the part of it around some IRIs, from before a write, and works out the
 * {@link ExactDelta} of the write once it is done.
 *
 * <p>The part around the IRIs is what they reach through blank nodes, and for the incoming
 * IRIs also the blank-node structures that reach them, with the statements that hold those
 * structures, each to {@link Limit#NEIGHBOURHOOD_DEPTH} steps (a whole list is one step).</p>
 */
public final class DeltaCapture {

    /**
     * How a capture ended: the delta, when it could be worked out, and whether the graph was
     * left unchanged.
     */
    public record Finish(Optional<ExactDelta> delta, boolean unchanged) {
    }

    private static final String REST = " <http://www.w3.org/1999/02/22-rdf-syntax-ns#rest>* ";

    private final Repository repository;
    private final String query;
    private final boolean whole;
    private final Model before;

    private DeltaCapture(Repository repository, String query, boolean whole, Model before) {
        this.repository = repository;
        this.query = query;
        this.whole = whole;
        this.before = before;
    }

    /** Captures the whole graph; empty when it holds more than {@link Limit#WHOLE_GRAPH_MAX_TRIPLES}. */
    public static Optional<DeltaCapture> beginWholeGraph(Repository repository, String graph) {
        return open(repository, "CONSTRUCT { ?s ?p ?o } WHERE { GRAPH <" + graph + "> { ?s ?p ?o } }", true);
    }

    /**
     * Captures what {@code seeds} reach and what reaches {@code incoming}; empty when both are
     * empty or the part holds more than {@link Limit#WHOLE_GRAPH_MAX_TRIPLES}.
     */
    public static Optional<DeltaCapture> begin(Repository repository, String graph,
                                               Collection<String> seeds, Collection<String> incoming) {
        if (seeds.isEmpty() && incoming.isEmpty()) {
            return Optional.empty();
        }
        int depth = Limit.NEIGHBOURHOOD_DEPTH.value();
        StringBuilder template = new StringBuilder();
        StringBuilder where = new StringBuilder();
        for (int down = 1; down <= depth; down++) {
            branch(template, where, seeds, 0, down);
        }
        for (int up = 1; up <= depth; up++) {
            branch(template, where, incoming, up, 0);
            for (int down = 1; down + up <= depth; down++) {
                branch(template, where, incoming, up, down);
            }
        }
        return open(repository, "CONSTRUCT {\n" + template + "} WHERE { GRAPH <" + graph + "> {\n"
                + where.substring("UNION ".length()) + "} }", false);
    }

    /**
     * One union branch: from each IRI {@code up} steps against the statements, then {@code down}
     * steps along them, every node between the two ends a blank node. A list counts as one step:
     * a step may start at any node of the list that reaches (or is reached from) the last node.
     */
    private static void branch(StringBuilder template, StringBuilder where, Collection<String> iris,
                               int up, int down) {
        if (iris.isEmpty()) {
            return;
        }
        String v = "?v" + up + "_" + down + "_";
        StringBuilder pattern = new StringBuilder("VALUES " + v + "n0 { "
                + iris.stream().map(iri -> "<" + iri + ">").collect(Collectors.joining(" ")) + " }\n");
        for (int i = 1; i <= up + down; i++) {
            String last = v + "n" + (i - 1);
            String node = v + "n" + i;
            String via = v + "t" + i;
            String triple = i <= up ? node + " " + v + "p" + i + " " + via : via + " " + v + "p" + i + " " + node;
            template.append(triple).append(" .\n");
            pattern.append(i <= up ? via + REST + last : last + REST + via).append(" . ").append(triple).append(" .\n");
            if (i < up + down) {
                pattern.append("FILTER(isBlank(").append(node).append("))\n");
            }
        }
        where.append("UNION { ").append(pattern).append("}\n");
    }

    private static Optional<DeltaCapture> open(Repository repository, String query, boolean whole) {
        Model before = read(repository, query, whole);
        return before == null ? Optional.empty() : Optional.of(new DeltaCapture(repository, query, whole, before));
    }

    /** The captured statements, or null when there are more than the whole-graph limit. */
    private static Model read(Repository repository, String query, boolean whole) {
        int max = Limit.WHOLE_GRAPH_MAX_TRIPLES.value();
        try (RepositoryConnection connection = TolerantRdfParsing.apply(repository.getConnection())) {
            Model model = QueryResults.asModel(connection.prepareGraphQuery(
                    whole ? query + " LIMIT " + (max + 1) : query).evaluate());
            return model.size() > max ? null : model;
        }
    }

    /**
     * Reads the same graph or part again and compares. The delta is absent when the graph grew
     * past the limit, or the change is larger than {@link Limit#MERGE_DELTA_MAX_TRIPLES} or cannot
     * be written as SPARQL.
     */
    public Finish finishDetailed() {
        Model after = read(repository, query, whole);
        if (after == null) {
            return new Finish(Optional.empty(), false);
        }
        ExactDelta delta = ExactDelta.between(CanonicalGraph.canonicalise(before), CanonicalGraph.canonicalise(after));
        if (delta.isEmpty()) {
            return new Finish(Optional.empty(), true);
        }
        boolean usable = delta.deleted().size() + delta.inserted().size() <= Limit.MERGE_DELTA_MAX_TRIPLES.value()
                && DeltaSparql.isRenderable(delta.deleted()) && DeltaSparql.isRenderable(delta.inserted());
        return new Finish(usable ? Optional.of(delta) : Optional.empty(), false);
    }
}
