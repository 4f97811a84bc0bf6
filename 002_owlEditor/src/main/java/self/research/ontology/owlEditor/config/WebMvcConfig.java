/*
 * Wires two beans into Spring MVC: the interceptor that fills and clears the per-request SPARQL
 * query context, and the resolver that turns the caller's identity into controller arguments. Both
 * come in as injected beans, so they keep their own dependencies.
 */
package self.research.ontology.owlEditor.config;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers {@link SparqlQueryContextInterceptor} on every request and {@link CallerArgumentResolver}
 * for {@link CallerIdentity}, {@link CallerEmail} and {@link CallerUserId} controller arguments.
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    private final SparqlQueryContextInterceptor interceptor;
    private final CallerArgumentResolver callerResolver;

    public WebMvcConfig(SparqlQueryContextInterceptor interceptor, CallerArgumentResolver callerResolver) {
        this.interceptor = interceptor;
        this.callerResolver = callerResolver;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor applies to every mapped handler.
        registry.addInterceptor(interceptor);
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(callerResolver);
    }
}
