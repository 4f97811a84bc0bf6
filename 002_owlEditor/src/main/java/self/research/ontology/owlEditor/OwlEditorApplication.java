package self.research.ontology.owlEditor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OwlEditorApplication {

	public static void main(String[] args) {
		SpringApplication.run(OwlEditorApplication.class, args);
	}

}
