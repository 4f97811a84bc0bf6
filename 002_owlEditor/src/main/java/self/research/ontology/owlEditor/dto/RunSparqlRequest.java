package self.research.ontology.owlEditor.dto;

/**
 * Body payload for running a SPARQL query.
 *
 * @param query SPARQL text
 */
public record RunSparqlRequest(String query) {}
