/*
 * Builds SPARQL text that selects classes declared as direct subclasses of owl:Thing with no other
 * named superclass. The caller's prefix text must declare rdfs, because the queries use
 * rdfs:subClassOf.
 */
package self.research.ontology.owlEditor.service;

final class TopLevelClassSparql {

    static final String THING = "http://www.w3.org/2002/07/owl#Thing";

    /**
     * Self-references, owl:Thing and blank-node parents such as restrictions are all ignored. A
     * class whose only other parents are restrictions therefore still counts as top level.
     */
    static final String NO_NAMED_PARENT =
            ("FILTER NOT EXISTS {\n"
            + "  ?c rdfs:subClassOf ?p .\n"
            + "  FILTER(isIRI(?p) && ?p != <%s> && ?p != ?c)\n"
            + "}").formatted(THING);

    private TopLevelClassSparql() {}

    /**
     * The limit is clamped to at least 1, so a limit of 0 yields LIMIT 1.
     */
    static String explicitRoots(String prefixes, int limit) {
        return prefixes
                + "SELECT ?c WHERE {\n"
                + "  ?c rdfs:subClassOf <%s> .\n".formatted(THING)
                + "  FILTER(isIRI(?c))\n"
                + "  " + NO_NAMED_PARENT + "\n"
                + "}\n"
                + "ORDER BY ?c\n"
                + "LIMIT " + Math.max(1, limit) + "\n";
    }

    static String explicitRootCount(String prefixes) {
        return prefixes
                + "SELECT (COUNT(DISTINCT ?c) AS ?count) WHERE {\n"
                + "  ?c rdfs:subClassOf <%s> .\n".formatted(THING)
                + "  FILTER(isIRI(?c))\n"
                + "  " + NO_NAMED_PARENT + "\n"
                + "}\n";
    }
}
