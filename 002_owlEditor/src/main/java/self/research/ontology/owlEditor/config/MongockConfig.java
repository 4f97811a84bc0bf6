/*
 * Turns on Mongock-driven MongoDB migrations for the Spring Boot application.
 */
package self.research.ontology.owlEditor.config;

import io.mongock.runner.springboot.EnableMongock;

import org.springframework.context.annotation.Configuration;

@Configuration
@EnableMongock
public class MongockConfig {
}
