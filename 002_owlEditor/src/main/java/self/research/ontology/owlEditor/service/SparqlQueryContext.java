package self.research.ontology.owlEditor.service;

/**
 * The current thread's SPARQL caller: the user id and whether that user asked to read their
 * draft. Set per request by {@code SparqlQueryContextInterceptor} and cleared after it; code
 * that acts for another user may set the user id for a while and restore it.
 */
public final class SparqlQueryContext {

    private static final ThreadLocal<String> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> WANTS_DRAFT = new ThreadLocal<>();

    private SparqlQueryContext() {}

    /** The caller's user id, or null when unknown. */
    public static String getUserId() {
        return USER_ID.get();
    }

    /** Sets the caller's user id; null forgets it. */
    public static void setUserId(String userId) {
        if (userId == null) {
            USER_ID.remove();
        } else {
            USER_ID.set(userId);
        }
    }

    /** Whether the caller asked to read their draft rather than the public ontology. */
    public static boolean wantsDraft() {
        return Boolean.TRUE.equals(WANTS_DRAFT.get());
    }

    public static void setWantsDraft(boolean wantsDraft) {
        if (wantsDraft) {
            WANTS_DRAFT.set(Boolean.TRUE);
        } else {
            WANTS_DRAFT.remove();
        }
    }

    /** Forgets both values, once the request is done. */
    public static void clear() {
        USER_ID.remove();
        WANTS_DRAFT.remove();
    }
}
