package self.research.ontology.owlEditor.service;

import java.util.List;

/**
 * A write was based on a preview that no longer matches the ontology. Unchecked; the controllers
 * answer it with a 409 that lists the reasons.
 */
public class StalePreviewException extends RuntimeException {

    private final List<String> reasons;

    public StalePreviewException(List<String> reasons) {
        super("The change was not saved because " + String.join(" and ", reasons)
                + ". Review the preview and try again.");
        this.reasons = List.copyOf(reasons);
    }

    /** What changed since the preview was made. */
    public List<String> reasons() {
        return reasons;
    }
}
