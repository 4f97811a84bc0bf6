package self.research.ontology.owlEditor.model;

/** A project's stored status and the file name of its ontology. */
public record ProjectStatus(String status, String filename) {
}
