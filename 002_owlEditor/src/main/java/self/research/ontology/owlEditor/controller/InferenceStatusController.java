/*
 * Answers a status request by resolving the project's query scope for the current user and
 * returning InferenceService's status for that scope and user id as the 200 body.
 */
package self.research.ontology.owlEditor.controller;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.SparqlQueryContext;
import self.research.ontology.owlEditor.service.SparqlQueryRejectedException;
import self.research.ontology.owlEditor.service.SparqlQueryScope;
import self.research.ontology.owlEditor.service.infer.InferenceService;

/**
 * Reports the reasoner's inference status for a project's query scope.
 */
@RestController
@RequestMapping("/api/sparql/inference")
@CrossOrigin
public class InferenceStatusController {

    /**
     * Both services come in through the constructor and are never reassigned.
     */
    private final SparqlDatasetService datasetService;
    private final InferenceService inferenceService;

    @Autowired
    public InferenceStatusController(SparqlDatasetService datasetService,
                                     InferenceService inferenceService) {
        this.datasetService = datasetService;
        this.inferenceService = inferenceService;
    }

    @GetMapping("/{projectId}/status")
    public ResponseEntity<?> status(@PathVariable String projectId) {
        try {
            SparqlQueryScope scope = datasetService.resolveUserQueryScope(projectId);
            String userId = SparqlQueryContext.getUserId();
            // A draft scope needs a non-blank user id from the query context; the rejection thrown
            // here is caught below like any other failure.
            if (scope.draft() && (userId == null || userId.isBlank())) {
                throw new SparqlQueryRejectedException("A signed-in user is required to query a draft.");
            }
            return ResponseEntity.ok(inferenceService.status(scope, userId));
        } catch (Exception e) {
            // Every exception becomes a 400 with its message, or with the exception's simple class
            // name when the message is null.
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return ResponseEntity.badRequest().body(Map.of("error", msg));
        }
    }
}
