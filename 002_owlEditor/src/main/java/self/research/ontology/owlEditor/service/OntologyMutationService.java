package self.research.ontology.owlEditor.service;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The write path of every edit: applies mutation ops and raw SPARQL updates to a project's main
 * graph or to a user's draft graph, records history with an exact delta, and moves the caches on.
 */
@Slf4j
@Service
public class OntologyMutationService {

    /**
     * One edit of an entity. {@code type} names the operation ({@code createClass},
     * {@code addAnnotation}, ...); the other parts are read as that operation needs them.
     */
    public record MutationOp(String type, String iri, String label, String parent, String property,
                             String value, String target, String classIri, String oldValue,
                             String oldLanguage, String oldDatatype, String ancestorIri,
                             String language, String datatype, String newIri) {}

    /** Applies {@code ops} to the project's main graph. */
    public void apply(String projectId, List<MutationOp> ops) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Applies {@code ops} to {@code userId}'s draft graph, making the draft copy first when there is none. */
    public void applyDraft(String projectId, String userId, List<MutationOp> ops) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Runs a SPARQL update on the main graph, or on {@code userId}'s draft graph. No history. */
    public void applyRawUpdate(String projectId, String sparqlUpdate, boolean draft, String userId) {
        throw new UnsupportedOperationException("TODO");
    }

    public void applyRawUpdateWithHistory(String projectId, String sparqlUpdate, boolean draft, String userId,
                                          String username) {
        applyRawUpdateWithHistory(projectId, sparqlUpdate, draft, userId, username, null);
    }

    /** Runs a SPARQL update and records it as one history row carrying its exact delta. */
    public void applyRawUpdateWithHistory(String projectId, String sparqlUpdate, boolean draft, String userId,
                                          String username, ChangeOrigin origin) {
        throw new UnsupportedOperationException("TODO");
    }

    public long bumpMainGraphRevision(String projectId) {
        throw new UnsupportedOperationException("TODO");
    }

    public void invalidateEntityCaches(String projectId, String entityIri, boolean draft) {
        throw new UnsupportedOperationException("TODO");
    }

    public void invalidateReasonerCaches(String projectId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** {@code true} for a parent class that is worth a subClassOf triple: not blank, not owl:Thing. */
    public static boolean isRealParentClass(String parent) {
        return parent != null && !parent.isBlank() && !parent.equals("http://www.w3.org/2002/07/owl#Thing")
               && !parent.equals("owl:Thing");
    }
}
