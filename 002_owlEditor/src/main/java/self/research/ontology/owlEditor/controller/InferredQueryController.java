package self.research.ontology.owlEditor.controller;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Runs a query over a project's inferred view: the query text is the body, {@code format} names the
 * graph format (else the Accept header), {@code refresh=true} computes the view when it is missing.
 * The answer is always JSON, the graph text inside it.
 */
@RestController
@RequestMapping("/api/sparql/inference")
@CrossOrigin
public class InferredQueryController {

    private final InferredQueryHandler handler;

    public InferredQueryController(InferredQueryHandler handler) {
        this.handler = handler;
    }

    @PostMapping("/{projectId}")
    public ResponseEntity<?> query(@PathVariable String projectId, @RequestBody String query,
                                   @RequestParam(required = false) String format,
                                   @RequestParam(defaultValue = "false") boolean refresh,
                                   @RequestHeader(value = HttpHeaders.ACCEPT, required = false) String accept) {
        ResponseEntity<?> answer = handler.handle(projectId, query, format, refresh, accept);
        // The answer is JSON whatever graph format the Accept header chose.
        return ResponseEntity.status(answer.getStatusCode()).headers(answer.getHeaders())
                .contentType(MediaType.APPLICATION_JSON).body(answer.getBody());
    }
}
