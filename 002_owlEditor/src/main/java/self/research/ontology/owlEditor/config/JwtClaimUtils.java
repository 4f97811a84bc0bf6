package self.research.ontology.owlEditor.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Reads the claims of an {@code Authorization: Bearer <JWT>} header: {@code sub} (the email),
 * {@code userId}, {@code plan} and {@code username}.
 *
 * <p>When {@code jwt.secret} is set the token is verified with {@link JwtVerifier}, and a token that
 * does not verify yields nothing. Only when no secret is set are the claims read unverified, as the
 * rest of the code does in that mode.
 *
 * <p>The methods are static for the callers' convenience; the bean only installs the verifier. Until
 * it has (outside a Spring context), the claims are read as if no secret were set.
 */
@Component
@Slf4j
public class JwtClaimUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static volatile JwtVerifier verifier;

    public JwtClaimUtils(JwtVerifier jwtVerifier) {
        verifier = jwtVerifier;
    }

    /** {@code [plan, userId]}: the plan defaults to {@code FREE}, the user id may be null. Null when
     *  the header carries no readable token. */
    public static String[] extractPlanAndUserId(String authHeader) {
        Map<String, Object> claims = claims(authHeader);
        if (claims == null) {
            return null;
        }
        String plan = text(claims.get("plan"));
        return new String[] {plan != null ? plan : "FREE", text(claims.get("userId"))};
    }

    /** The token's subject, which is the user's email; null when there is none. */
    public static String extractEmail(String authHeader) {
        Map<String, Object> claims = claims(authHeader);
        return claims == null ? null : text(claims.get("sub"));
    }

    /** Every name the token knows the user by ({@code userId}, {@code username}, {@code sub}),
     *  without blanks or repeats; empty, never null, when there is no readable token. */
    public static String[] extractIdentityClaims(String authHeader) {
        Map<String, Object> claims = claims(authHeader);
        if (claims == null) {
            return new String[0];
        }
        Set<String> names = new LinkedHashSet<>();
        for (String claim : new String[] {"userId", "username", "sub"}) {
            String value = text(claims.get(claim));
            if (value != null) {
                names.add(value);
            }
        }
        return names.toArray(String[]::new);
    }

    /** The token's claims, verified when a secret is set; null when absent or not acceptable. */
    private static Map<String, Object> claims(String authHeader) {
        if (!JwtVerifier.isBearer(authHeader)) {
            return null;
        }
        JwtVerifier current = verifier;
        if (current != null && current.configured()) {
            try {
                return current.verify(authHeader);
            } catch (RuntimeException e) {
                log.debug("[JWT] Ignoring a token that does not verify: {}", e.getMessage());
                return null;
            }
        }
        return unverified(authHeader.substring("Bearer ".length()).trim());
    }

    /** Decodes the payload without checking the signature: for the no-secret mode only. */
    private static Map<String, Object> unverified(String token) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return MAPPER.readValue(Base64.getUrlDecoder().decode(parts[1]),
                    new TypeReference<Map<String, Object>>() { });
        } catch (Exception e) {
            log.debug("[JWT] Could not decode a token: {}", e.getMessage());
            return null;
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }
}
