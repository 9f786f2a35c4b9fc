/*
 * Base class for integration tests that boots the application on a random port against a
 * PostgreSQL test database, starts a Python product-service stub once per JVM, points both Feign
 * clients at it and wipes the data before each test. Requests go through call or send, which build
 * a fresh RestClient each time and return status, headers and body without throwing; get, post and
 * put then hand the answer to ok, which fails the test on a non-2xx status and parses the body as
 * JSON. Tokens are HMAC-signed with the same jwt.secret the application reads, so the server's
 * filter accepts them.
 */
package bg.market.inventory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestClient;

/**
 * Base of the tests: the service on a random port against the test database, the product-service
 * stand-in of stubs/ with its own data, and tokens signed with jwt.secret.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/${TEST_DB:inventory_test}",
        "spring.task.scheduling.pool.size=1"})
public abstract class IntegrationTest {

    // Articles of stubs/product-service/data.json.
    protected static final UUID BREAD = UUID.fromString("11111111-0000-4000-8000-000000000001");
    protected static final UUID MILK = UUID.fromString("11111111-0000-4000-8000-000000000002");
    protected static final UUID YELLOW_CHEESE = UUID.fromString("11111111-0000-4000-8000-000000000003");
    /** Weighted, PLU 1024. */
    protected static final UUID WHITE_CHEESE = UUID.fromString("11111111-0000-4000-8000-000000000004");
    protected static final UUID FLOUR = UUID.fromString("11111111-0000-4000-8000-000000000005");
    /** Composite: 0.080 flour and 0.050 white cheese a piece. */
    protected static final UUID PASTRY = UUID.fromString("11111111-0000-4000-8000-000000000006");
    /** Inactive, merged into MILK by the settled merge 44444444-0000-4000-8000-000000000001. */
    protected static final UUID OLD_MILK = UUID.fromString("11111111-0000-4000-8000-000000000008");
    protected static final UUID DEFAULT_LOCATION = UUID.fromString("10000000-0000-4000-8000-000000000001");

    // Picked when the class loads by letting the OS assign a free port and closing that socket
    // again, so the stub can bind it next.
    private static final int PRODUCT_PORT = freePort();
    private static Process productService;

    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected ObjectMapper json;
    @Value("${jwt.secret}")
    private String secret;
    @LocalServerPort
    private int port;

    @DynamicPropertySource
    static void productService(DynamicPropertyRegistry registry) throws Exception {
        // Static, so the stub starts only once per JVM even though Spring calls this method for
        // every test context; the shutdown hook stops the process when the JVM exits.
        if (productService == null) {
            productService = new ProcessBuilder("python3", "stubs/product-service/product_service.py",
                    "--port", String.valueOf(PRODUCT_PORT))
                    .redirectErrorStream(true).redirectOutput(new File("target/product-service.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(productService::destroy));
            // Waits until the stub accepts a TCP connection, at most 100 tries of 100 ms, about 10
            // seconds; after that the loop simply ends and startup goes on.
            for (int i = 0; i < 100 && !answers(PRODUCT_PORT); i++) {
                Thread.sleep(100);
            }
        }
        String url = "http://127.0.0.1:" + PRODUCT_PORT;
        // Both Feign client names, product-service and wmsProductClient, get the stub's URL
        // through dynamic properties, which take precedence over the application's own
        // configuration.
        registry.add("spring.cloud.openfeign.client.config.product-service.url", () -> url);
        registry.add("spring.cloud.openfeign.client.config.wmsProductClient.url", () -> url);
    }

    @BeforeEach
    void cleanDatabase() {
        // Truncates every public table except locations in one statement, with CASCADE so foreign
        // keys between them do not block it; locations is then trimmed to the default row, so
        // DEFAULT_LOCATION survives each reset. With no other tables the joined list is empty and
        // no TRUNCATE runs.
        String tables = String.join(",", jdbc.queryForList(
                "SELECT tablename FROM pg_tables WHERE schemaname = 'public' AND tablename <> 'locations'", String.class));
        if (!tables.isEmpty()) {
            jdbc.execute("TRUNCATE " + tables + " CASCADE");
        }
        jdbc.update("DELETE FROM locations WHERE id <> '10000000-0000-4000-8000-000000000001'");
    }

    /** A Bearer token of the given role, as the sign-in service issues it. */
    protected String token(String role) {
        // The username is the lower-cased role, e.g. WAREHOUSE signs as warehouse; that never ends
        // in -service, so these tokens do not mark the request as a service call.
        return token(role, role.toLowerCase());
    }

    /** A Bearer token of the given role under the given username (e.g. a service's). */
    protected String token(String role, String username) {
        // The subject is a name-based UUID of the role's UTF-8 bytes, so every token of one role
        // names the same user across tests; each token is valid for an hour.
        return Jwts.builder()
                .subject(UUID.nameUUIDFromBytes(role.getBytes(StandardCharsets.UTF_8)).toString())
                .claim("username", username)
                .claim("fullName", "Тест " + role)
                .claim("role", role)
                .issuedAt(new Date())
                .expiration(Date.from(Instant.now().plusSeconds(3600)))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                .compact();
    }

    /** Sends a request as the role (null: without a token); the answer never throws on an error status. */
    protected ResponseEntity<String> call(String role, HttpMethod method, String path, Object body) {
        return send(role == null ? null : token(role), method, path, body);
    }

    /** Sends a request with the given token (null: without one). */
    protected ResponseEntity<String> send(String token, HttpMethod method, String path, Object body) {
        // A new client per request uses the JDK HTTP client factory; exchange hands back the raw
        // answer, so 4xx and 5xx statuses reach the caller as data instead of exceptions.
        RestClient.RequestBodySpec request = RestClient.builder()
                .requestFactory(new JdkClientHttpRequestFactory())
                .baseUrl("http://127.0.0.1:" + port).build()
                .method(method).uri(path);
        if (token != null) {
            request.header(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        }
        // Only a non-null body sets the JSON content type, so a POST with a null body, such as
        // ending a markdown, goes without Content-Type.
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).body(body);
        }
        return request.exchange((req, res) -> new ResponseEntity<>(
                new String(res.getBody().readAllBytes(), StandardCharsets.UTF_8), res.getHeaders(), res.getStatusCode()));
    }

    protected ResponseEntity<byte[]> download(String role, String path) {
        return RestClient.create("http://127.0.0.1:" + port).get().uri(path)
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + token(role))
                .exchange((req, res) -> new ResponseEntity<>(res.getBody().readAllBytes(), res.getHeaders(), res.getStatusCode()));
    }

    protected JsonNode get(String role, String path) {
        return ok(call(role, HttpMethod.GET, path, null));
    }

    protected JsonNode post(String role, String path, Object body) {
        return ok(call(role, HttpMethod.POST, path, body));
    }

    protected JsonNode put(String role, String path, Object body) {
        return ok(call(role, HttpMethod.PUT, path, body));
    }

    /** The body of a 2xx answer as JSON; any other status fails the test with the answer. */
    protected JsonNode ok(ResponseEntity<String> response) {
        if (!response.getStatusCode().is2xxSuccessful()) {
            throw new AssertionError(response.getStatusCode() + " " + response.getBody());
        }
        try {
            // An empty or missing body, as with a 204, becomes a JSON null node instead of a parse
            // error; a body that is not JSON fails the test.
            return response.getBody() == null || response.getBody().isEmpty()
                    ? json.nullNode() : json.readTree(response.getBody());
        } catch (Exception notJson) {
            throw new AssertionError(notJson);
        }
    }

    private static boolean answers(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
