package self.research.ontology.owlEditor.service;

import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * The single definition of the "public editing off" rule and the refusal sent when it applies.
 */
public final class PublicEditGuard {

    /** The stable code a caller can branch on instead of matching the message text. */
    public static final String CODE = "PUBLIC_EDIT_DISABLED";

    /** What the person is told when the public copy cannot be written. */
    public static final String MESSAGE =
            "The project owner turned off public editing. Switch to Draft Mode to make your changes.";

    private PublicEditGuard() {
    }

    /**
     * Whether a public (non-draft) write by {@code actorUserId} must be turned away for this project:
     * only when the project requires drafts for members and the actor is not the owner. A null actor
     * is never the owner.
     */
    public static boolean blocks(ProjectMetadataService metadataService, String projectId, String actorUserId) {
        // Projects that don't require drafts for members never block, whoever writes.
        if (!metadataService.isRequireDraftForMembers(projectId)) {
            return false;
        }
        String ownerEmail = metadataService.getOwnerEmail(projectId).orElse(null);
        // The owner is found by an exact, case-sensitive match of the actor's user id against the
        // owner email. When no owner email is stored, every actor is blocked.
        return actorUserId == null || !actorUserId.equals(ownerEmail);
    }

    /**
     * The 403 body. {@code draftAllowed} is always true: the remedy is to work in a draft.
     */
    public static ResponseEntity<Map<String, Object>> rejection() {
        // Map.of builds an immutable map and rejects null values. Every value here is a constant.
        return ResponseEntity.status(403).body(Map.of(
                "success", false,
                "draft", false,
                "error", MESSAGE,
                "code", CODE,
                "requireDraftForMembers", true,
                "draftAllowed", true));
    }
}
