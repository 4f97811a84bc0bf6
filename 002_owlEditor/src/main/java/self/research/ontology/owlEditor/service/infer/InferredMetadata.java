/*
 * Copies one snapshot's key fields, triple counts and materialisation outcome into an
 * insertion-ordered map, with the equality statistics nested under their own key; the reasoner,
 * profile and used entries are fixed values.
 */
package self.research.ontology.owlEditor.service.infer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds the inferred-view metadata map for a snapshot. */
final class InferredMetadata {

    private InferredMetadata() {}

    static Map<String, Object> of(InferredSnapshot snapshot) {
        Materialization m = snapshot.materialization();
        // LinkedHashMap keeps keys in put order, so any serialised form lists them in the order
        // written here.
        Map<String, Object> equality = new LinkedHashMap<>();
        equality.put("groups", m.equality().groups());
        equality.put("largestGroup", m.equality().largestGroup());
        equality.put("triplesAdded", m.equality().triplesAdded());
        equality.put("incomplete", m.equality().incomplete());

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("used", true);
        out.put("reasoner", "HermiT");
        out.put("computedAt", snapshot.computedAt().toString());
        out.put("snapshotId", snapshot.key().snapshotId());
        out.put("scope", snapshot.key().scope());
        out.put("profile", "v1");
        out.put("layers", InferenceProfile.LAYERS);
        out.put("assertedTripleCount", snapshot.assertedTriples());
        out.put("inferredTripleCount", snapshot.inferredTriples());
        // A snapshot counts as partial if the run recorded any partial reason or the equality
        // layer was flagged incomplete; either one alone is enough.
        out.put("partial", m.partial() || m.equality().incomplete());
        out.put("partialReasons", m.partialReasons());
        out.put("equality", equality);
        return out;
    }
}
