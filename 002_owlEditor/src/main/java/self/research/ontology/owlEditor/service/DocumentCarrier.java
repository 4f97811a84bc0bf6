package self.research.ontology.owlEditor.service;

import java.util.Map;

import org.eclipse.rdf4j.model.impl.LinkedHashModel;

import self.research.ontology.owlEditor.service.delta.ExactDelta;

/**
 * The exact-undo carrier of a document edit: it carries an empty graph delta and stamps the
 * document store, document id and, when present, the before/after content onto the change data.
 */
public final class DocumentCarrier extends ExactCarrier {

    private final String store;
    private final String documentId;
    private final String before;
    private final String after;

    public DocumentCarrier(String store, String documentId, String before, String after) {
        // A document edit changes no triples, so the graph delta is empty. The content travels in
        // the change data instead.
        super(new ExactDelta(new LinkedHashModel(), new LinkedHashModel()));
        this.store = store;
        this.documentId = documentId;
        this.before = before;
        this.after = after;
    }

    @Override
    public synchronized void stamp(Map<String, Object> changeData, String changeSetId) {
        changeData.put("documentStore", store);
        changeData.put("documentId", documentId);
        // A null before or after leaves its key absent rather than mapping it to null.
        if (before != null) {
            changeData.put("documentBefore", before);
        }
        if (after != null) {
            changeData.put("documentAfter", after);
        }
    }
}
