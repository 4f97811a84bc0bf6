package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

import self.research.ontology.common.preview.PreviewStamp;

/**
 * The stamp comparison itself. Which stamp is decisive follows the destination:
 * a draft write fails on a moved draft, a public write fails on a moved public
 * revision. The rules fingerprint is compared for both.
 */
@Service
public class MutationPreconditionGuard {

    private final OntologyVersionStamps stamps;

    public MutationPreconditionGuard(OntologyVersionStamps stamps) {
        this.stamps = stamps;
    }

    /**
     * A stamp the caller did not supply is never checked.
     *
     * @param intoDraft true when the write goes into the personal draft
     */
    public void check(String projectId, boolean intoDraft, String userId, PreviewStamp expected) {
        // Without a stamp the write is unconditional.
        if (expected == null || expected.isEmpty()) return;
        // All reasons are collected, so the exception names every stamp that moved, not only the
        // first.
        List<String> changed = new ArrayList<>();
        // Only the destination's stamp is compared. A draft write ignores the public revision, and
        // a public write ignores the draft version.
        if (intoDraft) {
            if (expected.draftVersion() != null
                    && !Objects.equals(expected.draftVersion(),
                                       stamps.draftVersion(projectId, userId))) {
                changed.add("your draft changed after the preview was made");
            }
        } else if (expected.ontologyRevision() != null
                && expected.ontologyRevision() != stamps.publicRevision(projectId)) {
            changed.add("the ontology changed after the preview was made");
        }
        // The rules fingerprint is compared for both destinations.
        if (expected.rulesFingerprint() != null
                && !Objects.equals(expected.rulesFingerprint(),
                                   stamps.rulesFingerprint(projectId))) {
            changed.add("the saved rules changed after the preview was made");
        }
        if (!changed.isEmpty()) throw new StalePreviewException(changed);
    }
}
