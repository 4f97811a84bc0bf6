package self.research.ontology.owlEditor.service;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Enforces a project's "public editing off" switch for public (non-draft) writes. Draft writes,
 * desktop mode and requests without a project id are never refused; otherwise
 * {@link PublicEditGuard#blocks} decides and {@link PublicEditGuard#rejection()} supplies the 403.
 */
@Component
public class PublicEditGate {

    private static final Logger log = LoggerFactory.getLogger(PublicEditGate.class);

    private final ProjectMetadataService metadataService;
    private final boolean desktopMode;

    public PublicEditGate(ProjectMetadataService metadataService,
                          @Value("${ontocode.desktop.mode:false}") boolean desktopMode) {
        this.metadataService = metadataService;
        this.desktopMode = desktopMode;
    }

    /**
     * Null-safe entry point. A null gate means "no gate wired" and therefore cannot refuse.
     */
    public static ResponseEntity<Map<String, Object>> refuse(
            PublicEditGate gate,
            String projectId,
            boolean draft
    ) {
        // A null result means the edit may proceed. A missing gate therefore never refuses.
        return gate == null ? null : gate.refuse(projectId, draft);
    }

    /** Null-safe variant carrying the servlet request. */
    public static ResponseEntity<Map<String, Object>> refuse(
            PublicEditGate gate,
            String projectId,
            boolean draft,
            HttpServletRequest request
    ) {
        return gate == null ? null : gate.refuse(projectId, draft, request);
    }

    /**
     * Returns the 403 body to send, or {@code null} when the edit may proceed. The requester is read
     * from the current servlet request, if there is one.
     */
    public ResponseEntity<Map<String, Object>> refuse(String projectId, boolean draft) {
        return refuse(projectId, draft, currentRequest());
    }

    /** Variant for callers that already have the servlet request. */
    public ResponseEntity<Map<String, Object>> refuse(
            String projectId,
            boolean draft,
            HttpServletRequest request
    ) {
        // Drafts, desktop mode and a null project id return before any metadata lookup, so no
        // owner check runs for them.
        if (draft || desktopMode || projectId == null) {
            return null;
        }
        // A null user id here is never treated as the owner, so on a project that requires drafts
        // the write is refused.
        String userId = RequestActor.of(request, null, null).userId();
        if (!PublicEditGuard.blocks(metadataService, projectId, userId)) {
            return null;
        }
        log.info("[PUBLIC-EDIT] public editing is off - rejecting public write from user {} on project {}", userId, projectId);
        return PublicEditGuard.rejection();
    }

    private static HttpServletRequest currentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request, for example on a worker thread, there are no servlet
        // attributes and the request is null.
        return attributes instanceof ServletRequestAttributes servlet ? servlet.getRequest() : null;
    }
}
