/*
 * Handles a PUT that changes a project's ontology IRI and version IRI, then re-points project
 * files that import the old ontology IRI to the new one. The request first passes the public-edit
 * gate, then resolves the acting user, reads the old IRI, writes the metadata and patches the
 * imports under one shared group id. When any import was patched, the writes are tagged as one
 * operation group. Every outcome, including failure, is answered with HTTP 200 and a success flag.
 */
package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.config.JwtClaimUtils;
import self.research.ontology.owlEditor.service.ImportReferenceUpdater;
import self.research.ontology.owlEditor.service.OntologyMetadataService;
import self.research.ontology.owlEditor.service.OperationGroups;
import self.research.ontology.owlEditor.service.PublicEditGate;
import self.research.ontology.owlEditor.service.RequestActor;

/**
 * REST controller for updating an ontology's base IRI and version IRI.
 */
@Slf4j
@RestController
@RequestMapping("/api/ontology/metadata")
@CrossOrigin
public class OntologyIriController {

    private final OntologyMetadataService metadataService;
    private final ImportReferenceUpdater importReferenceUpdater;

    /** Gates metadata writes when public edit is off. Optional. */
    @Autowired(required = false)
    private PublicEditGate publicEditGate;

    public OntologyIriController(OntologyMetadataService metadataService,
                                 ImportReferenceUpdater importReferenceUpdater) {
        this.metadataService = metadataService;
        this.importReferenceUpdater = importReferenceUpdater;
    }

    /**
     * Optional; when no bean exists, the writes are simply left untagged.
     */
    @Autowired(required = false)
    private OperationGroups operationGroups;

    @PutMapping("/{projectId}/iri")
    public ResponseEntity<?> updateOntologyIRIs(@PathVariable String projectId,
                                                @RequestBody Map<String, String> request,
                                                HttpServletRequest httpRequest) {
        try {
            String ontologyIri = request.get("ontologyIri");
            String versionIri = request.get("versionIri");
            // The draft flag comes from the HTTP request or the body's "draft" value; drafts skip
            // import patching and grouping.
            boolean draft = RequestActor.draftRequested(httpRequest, request.get("draft"));
            // A non-null result is a ready refusal response; null means the write may proceed.
            ResponseEntity<Map<String, Object>> publicEditOff = PublicEditGate.refuse(publicEditGate, projectId, draft);
            if (publicEditOff != null) return publicEditOff;
            // The acting user, from the request or the body's userId.
            String userId = RequestActor.userIdOr(httpRequest, request.get("userId"));
            String username = request.get("username");

            // Re-point project files that import the old ontology IRI to the new one;
            // drafts leave imports untouched.
            String oldIri = draft ? null : metadataService.currentOntologyIri(projectId, false, userId);
            // Taken before any write, with a one-second margin, as the start time handed to the
            // group tagging.
            LocalDateTime since = LocalDateTime.now().minusSeconds(1);
            // The same id goes to the import updater and to the tag call, linking both parts of
            // the save.
            String groupId = UUID.randomUUID().toString();
            metadataService.updateOntologyIRIs(projectId, ontologyIri, versionIri, draft, userId, username);
            ImportReferenceUpdater.Result imports = draft ? ImportReferenceUpdater.Result.none()
                    : importReferenceUpdater.update(projectId, oldIri, ontologyIri,
                    actor(httpRequest, userId, username), groupId);
            // The metadata edit and its import patches are one logical save, so they are
            // tagged as one operation group.
            if (!draft && !imports.updated().isEmpty() && operationGroups != null) {
                operationGroups.tag(projectId, userId, since, groupId);
            }

            // For drafts, Result.none() supplies the updated and skipped import lists.
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "updatedImports", imports.updated(),
                    "skippedImports", imports.skipped()));
        } catch (Exception e) {
            log.error("Error updating ontology IRIs", e);
            // Map.of rejects null values, so String.valueOf turns a null exception message into
            // the text "null".
            return ResponseEntity.ok(Map.of(
                    "success", false,
                    "error", String.valueOf(e.getMessage())));
        }
    }

    /** The signed-in actor from the JWT, falling back to the request params. */
    private static ImportReferenceUpdater.Actor actor(HttpServletRequest request, String userIdParam,
                                                      String usernameParam) {
        String header = request.getHeader("Authorization");
        // Index 1 of the returned claims is used as the actor's user id; a null array leaves that
        // id null.
        String[] claims = JwtClaimUtils.extractPlanAndUserId(header);
        String email = JwtClaimUtils.extractEmail(header);
        // Fallbacks chain: with no email claim, the userId parameter fills the email slot, and
        // with no username parameter, the email fills the username slot, so a token without an
        // email and a request without a username yields a null username.
        return new ImportReferenceUpdater.Actor(claims != null ? claims[1] : null,
                email != null ? email : userIdParam,
                usernameParam != null ? usernameParam : email);
    }
}
