package self.research.ontology.owlEditor.service;

/** Reads ontology context for the assistant. */
public class AssistantContextToolService {

    /** One entity to read: by IRI, or by label when the assistant knows only its name. */
    public record Target(String iri, String label) {
    }
}
