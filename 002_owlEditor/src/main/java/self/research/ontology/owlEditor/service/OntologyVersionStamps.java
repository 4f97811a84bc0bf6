package self.research.ontology.owlEditor.service;

import org.springframework.stereotype.Service;

import self.research.ontology.common.preview.PreviewStamp;

/**
 * Reads the version stamps of the public ontology, a personal draft and the
 * project's rules.
 */
@Service
public class OntologyVersionStamps {

    private final MainGraphRevisionService revisions;
    private final StorageManager storageManager;
    private final SparqlDatasetService datasetService;

    public OntologyVersionStamps(MainGraphRevisionService revisions,
                                 StorageManager storageManager,
                                 SparqlDatasetService datasetService) {
        this.revisions = revisions;
        this.storageManager = storageManager;
        this.datasetService = datasetService;
    }

    /** The public ontology's revision. */
    public long publicRevision(String projectId) {
        return revisions.getRevision(projectId);
    }

    /**
     * The personal draft's version: the draft graph version and the dataset
     * write stamp, combined.
     */
    public String draftVersion(String projectId, String userId) {
        // Graph version 3 and write stamp 17 give "3.17". A change to either part moves the stamp.
        return storageManager.getDraftGraphVersion(projectId, userId)
                + "." + datasetService.getDraftWriteStamp(projectId, userId);
    }

    /**
     * The project's rules fingerprint; always {@code "none"}.
     */
    public String rulesFingerprint(String projectId) {
        // A supplied fingerprint other than "none" therefore always fails the precondition check.
        return "none";
    }

    /**
     * A full stamp for one destination.
     */
    public PreviewStamp current(String projectId, boolean intoDraft, String userId) {
        // The other destination's stamp stays null, so the guard skips it.
        return intoDraft
                ? new PreviewStamp(null, draftVersion(projectId, userId),
                                   rulesFingerprint(projectId))
                : new PreviewStamp(publicRevision(projectId), null,
                                   rulesFingerprint(projectId));
    }
}
