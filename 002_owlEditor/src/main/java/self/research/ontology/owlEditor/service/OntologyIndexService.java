/*
 * Builds a summary map of a project's main graph by running SPARQL SELECT queries through
 * SparqlDatasetService. computeMetadata sends separate queries for the ontology IRI, the version
 * IRI and the imports. It also sends one count per entry of COUNTED_TYPES and one triple count.
 * values reduces each result to the string values of one variable.
 */
package self.research.ontology.owlEditor.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.springframework.stereotype.Service;

/**
 * Summarises a project's public ontology (its main graph) for the project record.
 */
@Service
public class OntologyIndexService {

    private static final String OWL = "http://www.w3.org/2002/07/owl#";
    private static final String PREFIXES = "PREFIX owl: <" + OWL + ">\n";

    /** Summary key → the type its entities are declared with. */
    private static final Map<String, String> COUNTED_TYPES = Map.of(
            "classCount", OWL + "Class",
            "objectPropertyCount", OWL + "ObjectProperty",
            "dataPropertyCount", OWL + "DatatypeProperty",
            "annotationPropertyCount", OWL + "AnnotationProperty",
            "individualCount", OWL + "NamedIndividual");

    private final SparqlDatasetService datasetService;

    public OntologyIndexService(SparqlDatasetService datasetService) {
        this.datasetService = datasetService;
    }

    /**
     * {@code ontologyIri}, {@code versionIri}, {@code imports} (the {@code owl:imports} IRIs),
     * the named entities declared per kind, {@code tripleCount} and {@code computedAt}.
     */
    public Map<String, Object> computeMetadata(String projectId) {
        // Every query is scoped to this single graph, so triples outside the main graph are not
        // counted.
        List<String> graph = List.of(SparqlDatasetService.mainGraphUri(projectId));
        Map<String, Object> meta = new LinkedHashMap<>();
        // FILTER(isIRI) skips a blank owl:Ontology node; with several ontology nodes and no ORDER
        // BY, LIMIT 1 keeps whichever the store returns first.
        List<String> ontology = values(graph, "o",
                PREFIXES + "SELECT ?o WHERE { ?o a owl:Ontology FILTER(isIRI(?o)) } LIMIT 1");
        meta.put("ontologyIri", ontology.isEmpty() ? null : ontology.get(0));
        List<String> version = values(graph, "v",
                PREFIXES + "SELECT ?v WHERE { ?o a owl:Ontology ; owl:versionIRI ?v } LIMIT 1");
        meta.put("versionIri", version.isEmpty() ? null : version.get(0));
        meta.put("imports", values(graph, "i",
                PREFIXES + "SELECT DISTINCT ?i WHERE { ?o owl:imports ?i FILTER(isIRI(?i)) } ORDER BY ?i"));
        // A COUNT aggregate yields one row even with no matches (n = 0), which get(0) relies on;
        // its string form, such as "12", is parsed to a Long.
        COUNTED_TYPES.forEach((key, type) -> meta.put(key, Long.parseLong(values(graph, "n",
                "SELECT (COUNT(DISTINCT ?s) AS ?n) WHERE { ?s a <" + type + "> FILTER(isIRI(?s)) }").get(0))));
        // COUNT(*) over ?s ?p ?o counts every triple of the main graph, whatever its subject or
        // predicate.
        meta.put("tripleCount", Long.parseLong(values(graph, "n",
                "SELECT (COUNT(*) AS ?n) WHERE { ?s ?p ?o }").get(0)));
        meta.put("computedAt", Instant.now().toString());
        return meta;
    }

    private List<String> values(List<String> graph, String variable, String query) {
        List<String> values = new ArrayList<>();
        // The result is closed by try-with-resources even when reading fails; a row without the
        // variable bound is skipped, so an empty list means no match.
        try (TupleQueryResult rows = datasetService.select(graph, query)) {
            for (BindingSet row : rows) {
                if (row.hasBinding(variable)) {
                    values.add(row.getValue(variable).stringValue());
                }
            }
        }
        return values;
    }
}
