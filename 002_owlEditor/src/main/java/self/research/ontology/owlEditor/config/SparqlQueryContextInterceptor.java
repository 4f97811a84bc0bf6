package self.research.ontology.owlEditor.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

import self.research.ontology.owlEditor.service.RequestActor;
import self.research.ontology.owlEditor.service.SparqlQueryContext;

/**
 * Sets {@link SparqlQueryContext} for each request and clears it afterwards. The user id is the
 * verified one ({@link CallerIdentity}), else the {@code userId} parameter; the draft wish is
 * {@code draft=true} or {@code useDraft=true}.
 */
@Component
public class SparqlQueryContextInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        SparqlQueryContext.setUserId(CallerIdentity.of(request).userIdOr(request.getParameter("userId")));
        SparqlQueryContext.setWantsDraft(RequestActor.draftRequested(request, null));
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) {
        SparqlQueryContext.clear();
    }
}
