package self.research.ontology.owlEditor.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** Registers {@link SparqlQueryContextInterceptor} on every request. */
@Configuration
public class SparqlQueryContextWebConfig implements WebMvcConfigurer {

    private final SparqlQueryContextInterceptor interceptor;

    public SparqlQueryContextWebConfig(SparqlQueryContextInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(interceptor);
    }
}
