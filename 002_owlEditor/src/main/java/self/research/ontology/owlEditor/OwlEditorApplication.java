/*
 * Boots the Spring Boot application and turns on scheduled-task processing, which the capacity
 * monitor's periodic jobs need in order to run.
 */
package self.research.ontology.owlEditor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class OwlEditorApplication {

	public static void main(String[] args) {
		SpringApplication.run(OwlEditorApplication.class, args);
	}

}
