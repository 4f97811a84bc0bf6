/*
 * Resolves controller parameters that describe the caller. These are either a whole
 * CallerIdentity, or a String annotated @CallerEmail or @CallerUserId. The identity comes from
 * CallerIdentity.of on the servlet request. If that yields no value, desktop mode falls back to a
 * request parameter; otherwise the call is refused with an access-denied exception.
 */
package self.research.ontology.owlEditor.config;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

import self.research.ontology.owlEditor.service.AccessDenial;
import self.research.ontology.owlEditor.service.AccessDeniedApiException;

@Component
public class CallerArgumentResolver implements HandlerMethodArgumentResolver {

    private static final String USER_ID_PARAMETER = "userId";

    private final boolean desktopMode;

    public CallerArgumentResolver(@Value("${ontocode.desktop.mode:false}") boolean desktopMode) {
        this.desktopMode = desktopMode;
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Only exact types match. An unannotated String parameter is left to other resolvers.
        return CallerIdentity.class.equals(parameter.getParameterType())
                || (String.class.equals(parameter.getParameterType())
                && (parameter.hasParameterAnnotation(CallerEmail.class)
                || parameter.hasParameterAnnotation(CallerUserId.class)));
    }

    @Override
    public Object resolveArgument(
            MethodParameter parameter,
            ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) {
        CallerIdentity caller = CallerIdentity.of(webRequest.getNativeRequest(HttpServletRequest.class));
        // In desktop mode a whole identity is returned even when both fields are empty. Otherwise
        // it must have a non-blank user id or email.
        if (CallerIdentity.class.equals(parameter.getParameterType())) {
            return signedInOrDesktop(caller) ? caller : refuse();
        }

        boolean wantsUserId = parameter.hasParameterAnnotation(CallerUserId.class);
        // Blank values count as missing, so an empty claim falls through to the desktop or refusal
        // branch.
        String verified = wantsUserId ? blankToNull(caller.userId()) : blankToNull(caller.email());
        if (verified != null) {
            return verified;
        }
        if (!desktopMode) {
            // Outside desktop mode a caller-supplied query value is never trusted as identity.
            return wantsUserId ? signInAgain() : refuse();
        }
        // The user id is read from the userId query parameter. An email is read under the Java
        // parameter's own name. In both cases the result is null when that parameter is absent.
        return webRequest.getParameter(wantsUserId
                ? USER_ID_PARAMETER
                : String.valueOf(parameter.getParameterName()));
    }

    private boolean signedInOrDesktop(CallerIdentity caller) {
        return desktopMode || caller.signedIn();
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Both helpers are generic so they can stand in a return expression; each always throws. A
     * missing user id asks the caller to sign in again, while a missing email gets the plain
     * refusal.
     */
    private static <T> T signInAgain() {
        throw new AccessDeniedApiException(AccessDenial.unauthenticated("Sign in again to continue."));
    }

    private static <T> T refuse() {
        throw new AccessDeniedApiException(AccessDenial.unauthenticated());
    }
}
