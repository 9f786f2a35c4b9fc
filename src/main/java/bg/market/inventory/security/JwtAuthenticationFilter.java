package bg.market.inventory.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Проверява {@code Authorization: Bearer} JWT токена, подписан с общия {@code jwt.secret}, и
 * поставя {@link AuthenticatedUser} с единствена роля {@code ROLE_<role>} в контекста. Без токен
 * или с невалиден токен заявката продължава неавтентикирана; отказът се решава от
 * {@code SecurityConfig}.
 *
 * <p>Spring Boot регистрира бина и като обикновен servlet филтър, но той се изпълнява вътре във
 * веригата на сигурността, където този филтър вече е маркирал заявката, така че
 * {@link OncePerRequestFilter} го прескача.
 */
@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /** Атрибут на заявката с името на извикващата услуга; само при service-to-service токен. */
    static final String SERVICE_CALLER = "bg.market.inventory.serviceCaller";

    private static final String BEARER = "Bearer ";

    private final SecretKey key;

    public JwtAuthenticationFilter(@Value("${jwt.secret}") String secret) {
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith(BEARER)) {
            authenticate(request, header.substring(BEARER.length()));
        }
        chain.doFilter(request, response);
    }

    private void authenticate(HttpServletRequest request, String token) {
        AuthenticatedUser user;
        try {
            // Signature and expiry are both checked here; any failure leaves the request anonymous.
            Claims claims = Jwts.parser().verifyWith(key).build()
                    .parseSignedClaims(token).getPayload();
            String role = claims.get("role", String.class);
            if (role == null || claims.getSubject() == null) {
                return;
            }
            // An unknown role or a subject that is no UUID throws IllegalArgumentException.
            user = new AuthenticatedUser(UUID.fromString(claims.getSubject()),
                    claims.get("username", String.class), claims.get("fullName", String.class),
                    UserRole.valueOf(role));
        } catch (JwtException | IllegalArgumentException e) {
            return;
        }
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                user, null, List.of(new SimpleGrantedAuthority("ROLE_" + user.role().name()))));
        // Service tokens (see config/ServiceCallToken) differ from user tokens only in a username
        // that names a service, e.g. "inventory-service".
        if (user.username() != null && user.username().endsWith("-service")) {
            request.setAttribute(SERVICE_CALLER, user.username());
        }
    }
}
