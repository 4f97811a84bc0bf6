/*
 * Verifies HMAC-signed bearer tokens against the Base64 secret from jwt.secret. Claims are
 * returned only when the signature checks out and a subject is present.
 */
package self.research.ontology.owlEditor.config;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JwtVerifier {

    private static final String BEARER_PREFIX = "Bearer ";

    private final String secret;

    public JwtVerifier(@Value("${jwt.secret:}") String secret) {
        this.secret = secret;
    }

    public boolean configured() {
        return secret != null && !secret.isBlank();
    }

    public static boolean isBearer(String authHeader) {
        return authHeader != null && authHeader.startsWith(BEARER_PREFIX);
    }

    public Claims verify(String authHeader) {
        // The key is rebuilt on every call, and the secret is decoded here without a blank check;
        // configured() is that check.
        SecretKey key = Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret));
        // Expects the header to start with the Bearer prefix, as tested by isBearer. A bad
        // signature or malformed token throws from the parser, and a missing or blank subject
        // throws IllegalArgumentException.
        Claims claims = Jwts.parser().verifyWith(key).build()
                .parseSignedClaims(authHeader.substring(BEARER_PREFIX.length()).trim())
                .getPayload();
        if (claims.getSubject() == null || claims.getSubject().isBlank()) {
            throw new IllegalArgumentException("missing subject");
        }
        return claims;
    }
}
