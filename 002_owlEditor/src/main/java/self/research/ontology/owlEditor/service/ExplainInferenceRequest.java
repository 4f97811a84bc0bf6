package self.research.ontology.owlEditor.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The target of an "Explain this inference" request: the asserted fact to
 * explain, and optionally the reasoner to explain it with. Unknown JSON
 * properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ExplainInferenceRequest(
        String axiomType,
        String subjectIri,
        String predicateIri,
        String objectIri,
        // A literal object as its value and datatype IRI.
        String objectLiteral,
        String literalDatatypeIri,
        // Object set for axioms with several objects.
        List<String> objectIris,
        String objectOperator,
        String reasoner) {
}
