package bg.market.inventory.config;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Service identity for internal calls: a short-lived JWT with the
 * username, fullName and role claims, signed with the shared
 * `jwt.secret`, WAREHOUSE role.
 *
 * <p>{@link #asService} marks the current thread as acting with this
 * identity; {@link #active()} tells whether it is.
 */
@Component
public class ServiceCallToken {

    /**
     * Fixed subject, so every token issued here names the same caller.
     */
    static final UUID SERVICE_ID =
            UUID.fromString("00000000-0000-0000-0000-0000000000f6");

    private static final long LIFETIME_SECONDS = 300;

    /**
     * Unset means the thread is not acting as the service; only TRUE counts as active.
     */
    private static final ThreadLocal<Boolean> AS_SERVICE = new ThreadLocal<>();

    private final SecretKey key;
    private String token;
    private Instant validUntil = Instant.EPOCH;

    public ServiceCallToken(@Value("${jwt.secret}") String secret) {
        // jjwt rejects HMAC keys shorter than 256 bits, so a secret under 32 UTF-8 bytes fails
        // bean creation.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs `work` with the service identity marked active for the
     *  current thread, restoring the previous state afterwards. */
    public static <T> T asService(Supplier<T> work) {
        Boolean before = AS_SERVICE.get();
        AS_SERVICE.set(Boolean.TRUE);
        try {
            return work.get();
        } finally {
            // The outermost call removes the entry instead of leaving FALSE behind on a pooled
            // thread. A nested call puts back the outer TRUE.
            if (before == null) {
                AS_SERVICE.remove();
            } else {
                AS_SERVICE.set(before);
            }
        }
    }

    public static boolean active() {
        return Boolean.TRUE.equals(AS_SERVICE.get());
    }

    /** A fresh-enough "Bearer …" header value; the token is renewed
     *  within 30 seconds of its expiry. */
    public synchronized String bearer() {
        // Synchronized because token and validUntil are shared. Example: issued 12:00:00, expiring
        // 12:05:00, the token is reused until 12:04:30, so every returned token has at least 30 s
        // left.
        if (token == null
                || Instant.now().isAfter(validUntil.minusSeconds(30))) {
            Instant now = Instant.now();
            Instant expires = now.plusSeconds(LIFETIME_SECONDS);
            token = Jwts.builder()
                    .subject(SERVICE_ID.toString())
                    .claim("username", "inventory-service")
                    .claim("fullName", "Склад")
                    .claim("role", "WAREHOUSE")
                    .issuedAt(Date.from(now))
                    .expiration(Date.from(expires))
                    .signWith(key)
                    .compact();
            validUntil = expires;
        }
        return "Bearer " + token;
    }
}
