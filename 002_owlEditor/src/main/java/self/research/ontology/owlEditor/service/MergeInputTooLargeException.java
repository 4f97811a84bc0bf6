package self.research.ontology.owlEditor.service;

/** An incoming file is larger than this server may load for one merge. */
public class MergeInputTooLargeException extends RuntimeException {

    private final long limitBytes;

    public MergeInputTooLargeException(String what, long limitBytes) {
        // Integer division rounds down. For example, a 1.5 MB limit is shown as 1 MB and anything
        // under 1 MB as 0 MB.
        super(what + " is larger than the " + (limitBytes / (1024 * 1024))
                + " MB this server can merge at once. Split it into smaller files and merge them one at a time.");
        this.limitBytes = limitBytes;
    }

    public long limitBytes() {
        return limitBytes;
    }
}
