/*
 * Lombok generates accessors, a builder and both constructors, and Spring Data maps each instance
 * to one document of the sparql_queries collection.
 */
package self.research.ontology.owlEditor.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** A saved SPARQL query of a project. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "sparql_queries")
public class SparqlQueryEntity {

    @Id
    private String id;
    private String projectId;
    private String name;
    /**
     * Raw query text, which this class neither parses nor checks.
     */
    private String query;
    private Date createdAt;
}
