package self.research.ontology.owlEditor.service;

import self.research.ontology.owlEditor.util.SparqlSafety;

/**
 * Builds the SPARQL {@code DELETE/INSERT} that rewrites an entity IRI.
 */
public final class EntityRenameSparql {

    private EntityRenameSparql() {
    }

    /**
     * Builds a SPARQL UPDATE that rewrites every subject, predicate and object
     * position in which {@code fromIri} occurs as an IRI term. Both IRIs are
     * checked by {@link SparqlSafety#safeIri} before use.
     */
    public static String build(String fromIri, String toIri) {
        // safeIri runs before the angle brackets are added. Only IRI terms match, never a literal
        // with the same text. The three updates run in order, so a triple using fromIri in several
        // positions ends with toIri in each.
        String from = "<" + SparqlSafety.safeIri(fromIri) + ">";
        String to = "<" + SparqlSafety.safeIri(toIri) + ">";
        // One update per position: object, subject, predicate.
        return "DELETE { ?s ?p " + from + " } INSERT { ?s ?p " + to + " } WHERE { ?s ?p " + from + " } ;\n"
                + "DELETE { " + from + " ?p ?o } INSERT { " + to + " ?p ?o } WHERE { " + from + " ?p ?o } ;\n"
                + "DELETE { ?s " + from + " ?o } INSERT { ?s " + to + " ?o } WHERE { ?s " + from + " ?o }";
    }
}
