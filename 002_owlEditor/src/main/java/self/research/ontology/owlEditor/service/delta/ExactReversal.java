package self.research.ontology.owlEditor.service.delta;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.impl.LinkedHashModel;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Reads the exact delta recorded on a history change ({@code exactDeleted} /
 * {@code exactInserted}, N-Triples as {@link ExactDelta#write} wrote them).
 */
@Slf4j
public final class ExactReversal {

    private ExactReversal() {
    }

    /**
     * The change's recorded delta: its own when it carries one, an empty one when it is covered
     * by the carrier of its change set, else (or when the record cannot be read) empty.
     */
    public static Optional<ExactDelta> deltaOf(HistoryChange change) {
        if (!change.carriesExactDelta()) {
            return change.getCoveredBy() == null
                    ? Optional.empty()
                    : Optional.of(new ExactDelta(new LinkedHashModel(), new LinkedHashModel()));
        }
        try {
            return Optional.of(new ExactDelta(
                    ExactDelta.read(change.getExactDeleted()), ExactDelta.read(change.getExactInserted())));
        } catch (RuntimeException e) {
            log.warn("[UNDO] Could not read the exact change recorded on {}: {}", change.getId(), e.getMessage());
            return Optional.empty();
        }
    }

    /** {@link #deltaOf}, only when the delta can be undone: not too large and writable as SPARQL. */
    public static Optional<ExactDelta> checkedDeltaOf(HistoryChange change) {
        return deltaOf(change).filter(delta -> !delta.isTooLarge()
                && DeltaSparql.isRenderable(delta.deleted()) && DeltaSparql.isRenderable(delta.inserted()));
    }
}
