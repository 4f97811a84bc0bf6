/*
 * Checks that when the reasoner worker is left at its default, off, an explanation request gets
 * 503 with explainStatus UNAVAILABLE.
 */
package self.research.ontology.owlEditor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import self.research.ontology.owlEditor.document.ProjectDocument;

/** Without the reasoner worker (the default), an explanation is refused as unavailable. */
class ExplainUnavailableTest extends IntegrationTestBase {

    @Test
    void anExplanationWithoutTheWorkerIsUnavailable() throws Exception {
        // Only the project record is saved, owned by the token's email, and no graph is seeded.
        // The expected answer is still the worker refusal.
        projects.save(ProjectDocument.builder().id("ex-none").name("None").ownerEmail("ann@example.com").build());
        mvc.perform(post("/api/ontology/ex-none/explain-inference")
                        .header("Authorization", bearer(JWT_KEY, "ann@example.com", "ann"))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"axiomType\":\"ClassAssertion\",\"subjectIri\":\"urn:a\",\"objectIri\":\"urn:C\"}"))
                .andExpect(status().isServiceUnavailable())
                .andExpect(jsonPath("$.explainStatus").value("UNAVAILABLE"));
    }
}
