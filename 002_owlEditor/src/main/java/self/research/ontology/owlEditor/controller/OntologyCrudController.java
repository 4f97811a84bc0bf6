package self.research.ontology.owlEditor.controller;

/**
 * Shared request parts of the ontology editing endpoints.
 */
public class OntologyCrudController {

    /**
     * Where an edit request says it comes from: a CLI/MCP tool's name ({@code source}) and a
     * free-text {@code label}; read into {@code ChangeOrigin.fromTool}.
     */
    public record MutationOrigin(String source, String label) {}
}
