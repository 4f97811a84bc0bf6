package self.research.ontology.owlEditor.util;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.config.JwtVerifier;

/**
 * The <em>verified</em> identity of a request: the {@code jwtEmail} / {@code jwtUserId} request
 * attributes when something upstream already verified the caller, otherwise the claims of the
 * {@code Authorization} token checked with {@link JwtVerifier}. Without a secret nothing is verified,
 * so both are empty and callers fall back to the identity the request claims, unless
 * {@link #signatureRequired()}.
 *
 * <p>The methods are static for the callers' convenience; the bean installs the verifier and the
 * settings. Until it has, nothing is verified and no signature is required.
 */
@Component
@Slf4j
public class JwtIdentityExtractor {

    public static final String EMAIL_ATTRIBUTE = "jwtEmail";
    public static final String USER_ID_ATTRIBUTE = "jwtUserId";

    private static volatile JwtVerifier verifier;
    private static volatile boolean requireJwt;

    public JwtIdentityExtractor(JwtVerifier jwtVerifier,
                                @Value("${ontocode.editor.require-jwt:false}") boolean requireJwt,
                                @Value("${ontocode.desktop.mode:false}") boolean desktopMode) {
        JwtIdentityExtractor.verifier = jwtVerifier;
        // The desktop image has one local user and no sign-in.
        JwtIdentityExtractor.requireJwt = requireJwt && !desktopMode;
    }

    /** The verified email (the token's subject), or empty. */
    public static Optional<String> extractEmail(HttpServletRequest request) {
        return attribute(request, EMAIL_ATTRIBUTE)
                .or(() -> verifiedClaims(request).map(Claims::getSubject).flatMap(JwtIdentityExtractor::text));
    }

    /** The verified {@code userId} claim, or empty. */
    public static Optional<String> extractUserId(HttpServletRequest request) {
        return attribute(request, USER_ID_ATTRIBUTE)
                .or(() -> verifiedClaims(request).flatMap(claims -> text(claims.get("userId"))));
    }

    /** True when a claimed identity must not be honoured: a secret is set, so identities can be
     *  verified, or {@code ontocode.editor.require-jwt} is on outside desktop mode. */
    public static boolean signatureRequired() {
        JwtVerifier current = verifier;
        return requireJwt || (current != null && current.configured());
    }

    private static Optional<String> attribute(HttpServletRequest request, String name) {
        return request == null ? Optional.empty() : text(request.getAttribute(name));
    }

    private static Optional<Claims> verifiedClaims(HttpServletRequest request) {
        JwtVerifier current = verifier;
        if (request == null || current == null || !current.configured()) {
            return Optional.empty();
        }
        String header = request.getHeader("Authorization");
        if (!JwtVerifier.isBearer(header)) {
            return Optional.empty();
        }
        try {
            return Optional.of(current.verify(header));
        } catch (RuntimeException e) {
            log.debug("[JWT] Ignoring a token that does not verify: {}", e.getMessage());
            return Optional.empty();
        }
    }

    private static Optional<String> text(Object value) {
        if (value == null) {
            return Optional.empty();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? Optional.empty() : Optional.of(s);
    }
}
