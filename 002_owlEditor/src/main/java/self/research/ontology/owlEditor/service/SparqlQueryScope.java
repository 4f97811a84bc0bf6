package self.research.ontology.owlEditor.service;

import java.util.List;

/**
 * The graphs a user's query reads: the project's own graph first, then, when {@code draft},
 * the user's draft graph.
 */
public record SparqlQueryScope(String projectId, List<String> graphs, boolean draft) {

    public SparqlQueryScope {
        graphs = List.copyOf(graphs);
    }
}
