package self.research.ontology.owlEditor.service.infer;

import java.util.List;

import org.eclipse.rdf4j.model.Statement;

import self.research.ontology.owlEditor.service.SparqlQueryScope;

/**
 * Reads the asserted ontology for one scope.
 */
public interface InferenceSource {

    /** Opaque fingerprint of the latest source change. */
    String revision(SparqlQueryScope scope, String userId);

    /** The asserted triples of the scope, bounded by {@code limit}. */
    List<Statement> read(SparqlQueryScope scope, int limit);
}
