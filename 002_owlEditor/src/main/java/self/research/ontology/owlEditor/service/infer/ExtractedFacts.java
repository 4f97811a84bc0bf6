package self.research.ontology.owlEditor.service.infer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;

/**
 * What the extractor pulled from the captured graph, split into structure kept as is and facts
 * that must be expanded.
 */
final class ExtractedFacts {

    /** Ontology structure statements. */
    final Set<Statement> structure = new LinkedHashSet<>();
    /** Data facts to expand under equality. */
    final Set<Statement> facts = new LinkedHashSet<>();
    /** name -> every name it is sameAs-equal to, itself included. */
    final Map<IRI, List<IRI>> namesOf = new LinkedHashMap<>();
    /** Explicit differentFrom pairs. */
    final List<IRI[]> differentPairs = new ArrayList<>();
    /** sameAs groups larger than the group cap; their members stay unexpanded. */
    final List<String> oversizeGroups = new ArrayList<>();
    /** sameAs groups found in the graph. */
    int groupCount;
    /** Size of the largest sameAs group found. */
    int largestGroup = 1;
}
