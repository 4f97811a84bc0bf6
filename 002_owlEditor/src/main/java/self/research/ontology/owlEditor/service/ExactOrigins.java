package self.research.ontology.owlEditor.service;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.util.Models;

import self.research.ontology.owlEditor.service.delta.CanonicalGraph;
import self.research.ontology.owlEditor.service.delta.DeltaSparql;
import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * Builds the exact-change carrier attached to a change origin from a
 * before/after model pair.
 */
@Slf4j
final class ExactOrigins {

    private ExactOrigins() {}

    /** Manual origin carrying the exact change {@code oldModel → newModel},
     *  or a plain manual origin when none can be worked out. */
    static ChangeOrigin manualWithDelta(Model oldModel, Model newModel) {
        return withDelta(ChangeOrigin.manual(), oldModel, newModel);
    }

    /** Adds the exact change {@code oldModel → newModel} to an existing
     *  origin. Any failure returns the origin unchanged. */
    static ChangeOrigin withDelta(ChangeOrigin origin, Model oldModel, Model newModel) {
        try {
            // An empty result, whether from a no-op, oversized models or unrenderable models,
            // returns the origin without a carrier.
            return deltaBetween(oldModel, newModel)
                .map(delta -> origin.withExact(new ExactCarrier(delta)))
                .orElse(origin);
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not work out the exact change for the history: {}", e.getMessage());
            return origin;
        }
    }

    /**
     * Adds a rule save's exact change to the origin. Unlike {@link #withDelta}
     * there is no size limit on the models; the carrier is skipped when either
     * model is not renderable, or when the delta is empty or too large.
     */
    static ChangeOrigin withRuleDelta(ChangeOrigin origin, Model oldModel, Model newModel) {
        try {
            // Renderability is checked first, so canonicalisation and diffing are never attempted
            // on a model that cannot be rendered.
            if (!DeltaSparql.isRenderable(oldModel) || !DeltaSparql.isRenderable(newModel)) {
                return origin;
            }
            ExactDelta delta = ExactDelta.between(
                CanonicalGraph.canonicalise(oldModel), CanonicalGraph.canonicalise(newModel));
            // An empty or oversized delta leaves the origin as it was instead of attaching a
            // carrier.
            return (delta.isEmpty() || delta.isTooLarge())
                ? origin : origin.withExact(new ExactCarrier(delta));
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not work out the exact change of the rule for the history: {}",
                e.getMessage());
            return origin;
        }
    }

    /**
     * True when the two models are isomorphic (equal up to blank nodes).
     */
    static boolean isUnchanged(Model oldModel, Model newModel) {
        // The size comparison short-circuits the isomorphism check, because models of different
        // sizes can never be isomorphic.
        return oldModel.size() == newModel.size() && Models.isomorphic(oldModel, newModel);
    }

    /**
     * The exact change {@code oldModel → newModel}, or empty when a model is
     * too large or not renderable, or the delta is empty or too large.
     */
    static Optional<ExactDelta> deltaBetween(Model oldModel, Model newModel) {
        // The size limit is checked before anything else, so models that are too large skip the
        // renderability check and canonicalisation entirely. Either side over the limit yields
        // empty.
        if (oldModel.size() > Limit.WHOLE_GRAPH_MAX_TRIPLES.value()
            || newModel.size() > Limit.WHOLE_GRAPH_MAX_TRIPLES.value()) {
            return Optional.empty();
        }
        if (!DeltaSparql.isRenderable(oldModel) || !DeltaSparql.isRenderable(newModel)) {
            return Optional.empty();
        }
        // Both sides are canonicalised the same way before diffing, so ExactDelta.between compares
        // like with like.
        Model before = CanonicalGraph.canonicalise(oldModel);
        Model after = CanonicalGraph.canonicalise(newModel);
        ExactDelta delta = ExactDelta.between(before, after);
        return (delta.isEmpty() || delta.isTooLarge()) ? Optional.empty() : Optional.of(delta);
    }
}
