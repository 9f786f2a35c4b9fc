/*
 * Configures Spring Security for the inventory API as one stateless filter chain in which the
 * injected JWT filter runs before the username/password filter, so the authorization rules see the
 * caller it authenticated. The URL rules are tried from top to bottom and the first match decides.
 * storeOutsideItsPaths joins that list as a request matcher that reads the security context.
 * Anonymous requests refused by a rule go to entryPoints, which answers 401 under the WMS path and
 * 403 elsewhere. STORE_PATHS and STORE_PREFIX are read by both the rule list and the predicate.
 */
package bg.market.inventory.config;

import bg.market.inventory.security.JwtAuthenticationFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * EnableMethodSecurity also turns on annotation-based checks on bean methods, which apply only
 * after these URL rules have let a request through.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {

    /**
     * Added to the chain before UsernamePasswordAuthenticationFilter, so any authentication it
     * sets is already in place when the authorization rules and storeOutsideItsPaths run.
     */
    private final JwtAuthenticationFilter jwtAuthenticationFilter;

    public SecurityConfig(JwtAuthenticationFilter jwtAuthenticationFilter) {
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
    }

    // WMS paths; the store area lies under them. Keep the two store
    // constants in lockstep: the prefix is the directory of the pattern.
    private static final String WMS = "/api/inventory/wms/**";
    private static final String STORE_PATHS = "/api/inventory/wms/store/**";
    /**
     * Compared with String.startsWith after the context path is stripped, so it must end with a
     * slash: /api/inventory/wms/storefront does not start with it and stays outside the store
     * area.
     */
    private static final String STORE_PREFIX = "/api/inventory/wms/store/";

    /**
     * Every rule below is an ordered entry, so moving one can change who is allowed. Example: a
     * ROLE_STORE caller asking GET /actuator/health hits the storeOutsideItsPaths rule first and
     * is denied, although the actuator rule further down permits everyone. A WAREHOUSE caller
     * under the store paths is refused by the hasRole STORE rule before the general WMS rule is
     * reached.
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(sessions -> sessions
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        // The error page of an answered request (e.g. 400 for a missing parameter)
                        // keeps that status instead of being refused as 403.
                        .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                        // ROLE_STORE may touch only its own store paths:
                        // every ROLE_STORE request outside its prefix is denied.
                        .requestMatchers(SecurityConfig::storeOutsideItsPaths)
                        .denyAll()
                        .requestMatchers(STORE_PATHS).hasRole("STORE")
                        // Liveness/health probes stay open.
                        .requestMatchers("/actuator/**").permitAll()
                        // Replication inbox: only an ADMIN JWT.
                        .requestMatchers("/api/replication/inbox/**").hasRole("ADMIN")
                        .requestMatchers("/api/replication/**").permitAll()
                        // Deliveries: receiving goods.
                        .requestMatchers(HttpMethod.POST, "/api/inventory/deliveries")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Write-offs.
                        .requestMatchers(HttpMethod.POST, "/api/inventory/write-offs")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        .requestMatchers(HttpMethod.POST, "/api/inventory/write-offs/protocol")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Loss report.
                        .requestMatchers(HttpMethod.GET, "/api/inventory/reports/losses")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Markdown lookups are open to any authenticated user.
                        // The first match wins, so this stays above the
                        // warehouse-only markdown rules below.
                        .requestMatchers(HttpMethod.GET,
                                "/api/inventory/markdowns/by-code/*",
                                "/api/inventory/markdowns/by-id/*",
                                "/api/inventory/markdowns/live-codes")
                        .authenticated()
                        // Markdown management: reads and writes are warehouse only.
                        .requestMatchers(HttpMethod.GET,
                                "/api/inventory/reports/expiring-lots",
                                "/api/inventory/markdowns",
                                "/api/inventory/markdowns/quote",
                                "/api/inventory/markdowns/settings",
                                "/api/inventory/markdowns/clash")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        .requestMatchers(HttpMethod.POST,
                                "/api/inventory/markdowns",
                                "/api/inventory/markdowns/*/end")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Production.
                        .requestMatchers(HttpMethod.POST, "/api/inventory/production")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Inter-store transfers.
                        .requestMatchers(HttpMethod.POST, "/api/inventory/transfers/**")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        .requestMatchers(HttpMethod.PUT, "/api/inventory/transfers/**")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Internal orders: a CASHIER may create, cancel and
                        // transfer them. Must come before the generic
                        // POST .../** rule below. Per-article stock settings
                        // and auto-minimums stay warehouse only.
                        .requestMatchers(HttpMethod.POST,
                                "/api/inventory/internal-orders",
                                "/api/inventory/internal-orders/*/cancel")
                        .hasAnyRole("WAREHOUSE", "ADMIN", "CASHIER")
                        .requestMatchers(HttpMethod.POST,
                                "/api/inventory/internal-orders/*/transfer")
                        .hasAnyRole("WAREHOUSE", "ADMIN", "CASHIER")
                        .requestMatchers(HttpMethod.POST, "/api/inventory/internal-orders/**")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        .requestMatchers(HttpMethod.PUT,
                                "/api/inventory/articles/*/stock-settings")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        .requestMatchers(HttpMethod.PUT, "/api/inventory/auto-minimums")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Stock-take writes are warehouse only.
                        .requestMatchers(HttpMethod.POST, "/api/inventory/stock-takes/**")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        .requestMatchers(HttpMethod.PATCH, "/api/inventory/stock-takes/**")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        .requestMatchers(HttpMethod.DELETE, "/api/inventory/stock-takes/**")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Deductions, sale stock operations and returns:
                        // any authenticated user.
                        .requestMatchers(HttpMethod.POST, "/api/inventory/deductions").authenticated()
                        .requestMatchers(HttpMethod.POST, "/api/inventory/stock/deduct-sale").authenticated()
                        .requestMatchers(HttpMethod.POST, "/api/inventory/stock/release-sale").authenticated()
                        .requestMatchers(HttpMethod.POST, "/api/inventory/stock/return-sale").authenticated()
                        .requestMatchers(HttpMethod.POST, "/api/inventory/returns").authenticated()
                        // Warehouse read endpoints; pinned so they don't fall
                        // through to the open GET rule at the end.
                        .requestMatchers(HttpMethod.GET,
                                "/api/inventory/articles/*/lots",
                                "/api/inventory/documents/*/lots",
                                "/api/inventory/batches/*/movements",
                                "/api/inventory/articles/*/write-offs",
                                "/api/inventory/write-offs",
                                "/api/inventory/movements",
                                "/api/inventory/reports/**",
                                "/api/inventory/alerts/**",
                                "/api/inventory/reorder-suggestions",
                                "/api/inventory/production",
                                "/api/inventory/shrinkage/summary",
                                "/api/inventory/articles/*/movements",
                                "/api/inventory/articles/*/shrinkage-history",
                                "/api/inventory/stock-takes/cycle-count/due",
                                "/api/inventory/stock-takes/review",
                                "/api/inventory/stock-takes/*/review",
                                "/api/inventory/stock-takes/*/report",
                                "/api/inventory/stock-takes/*/report/**",
                                "/api/inventory/transfers",
                                "/api/inventory/transfers/**")
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Driver run endpoints: a driver reads runs and
                        // applies stop actions.
                        .requestMatchers(HttpMethod.GET, "/api/inventory/wms/runs",
                                        "/api/inventory/wms/runs/*")
                        .hasAnyRole("DRIVER", "WAREHOUSE", "ADMIN")
                        .requestMatchers(HttpMethod.POST,
                                "/api/inventory/wms/runs/*/stops/*/load",
                                "/api/inventory/wms/runs/*/stops/*/unload",
                                "/api/inventory/wms/runs/*/complete")
                        .hasAnyRole("DRIVER", "WAREHOUSE", "ADMIN")
                        // Remaining WMS endpoints: warehouse only.
                        .requestMatchers(WMS)
                        .hasAnyRole("WAREHOUSE", "ADMIN")
                        // Other GET endpoints stay open.
                        .requestMatchers(HttpMethod.GET, "/**").permitAll()
                        .anyRequest().hasRole("ADMIN")
                )
                .exceptionHandling(exceptions -> exceptions
                        .authenticationEntryPoint(entryPoints()))
                .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);

        // Builds the chain once from the configuration above; the returned object is what Spring
        // Security runs for each request.
        return http.build();
    }

    // Unauthenticated requests under /api/inventory/wms get a bare 401;
    // everything else gets a 403.
    private static AuthenticationEntryPoint entryPoints() {
        // Insertion order is kept, so matchers are tried in the order added; with one entry, a
        // request either passes the WMS check or falls to the default.
        LinkedHashMap<RequestMatcher, AuthenticationEntryPoint> byPath = new LinkedHashMap<>();
        // The context path is cut off first, so the check works under any deployment prefix: with
        // context /app, the URI /app/api/inventory/wms/runs becomes /api/inventory/wms/runs and
        // gets 401, while /api/inventory/wmsx fails both the equals and the slash-prefixed check
        // and gets 403.
        byPath.put(request -> {
            String path = request.getRequestURI().substring(request.getContextPath().length());
            return path.equals("/api/inventory/wms") || path.startsWith("/api/inventory/wms/");
        }, new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED));
        // Picks the entry point of the first matcher that accepts the request.
        DelegatingAuthenticationEntryPoint entryPoint =
                new DelegatingAuthenticationEntryPoint(byPath);
        // Used for every request the map does not match; it answers with status 403.
        entryPoint.setDefaultEntryPoint(new Http403ForbiddenEntryPoint());
        return entryPoint;
    }

    /**
     * The enforcement predicate: when the caller is ROLE_STORE and the
     * request is outside their own area, the rule matches and is denied.
     * Runs after {@link JwtAuthenticationFilter}, so the context is set.
     */
    static boolean storeOutsideItsPaths(HttpServletRequest request) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // The authority must equal ROLE_STORE exactly, the same string that hasRole("STORE")
        // checks. With no authentication, or with none of its authorities being ROLE_STORE, the
        // matcher returns false and the next rule decides.
        if (auth == null || auth.getAuthorities().stream()
                .noneMatch(a -> "ROLE_STORE".equals(a.getAuthority()))) {
            return false;
        }
        // Stripped the same way as in entryPoints. Example: /api/inventory/wms/store/orders starts
        // with STORE_PREFIX, so false is returned and the STORE_PATHS rule grants it.
        // /api/inventory/movements does not, so true is returned and denyAll refuses it.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return !path.startsWith(STORE_PREFIX);
    }
}
