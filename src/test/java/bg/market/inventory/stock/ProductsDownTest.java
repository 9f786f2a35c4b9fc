package bg.market.inventory.stock;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Error answers, the WMS side: the catalogue of a product service that does not answer is a 503, never an empty list. */
class ProductsDownTest extends IntegrationTest {

    private static final int CLOSED_PORT = closedPort();

    // The base class sets the catalogue's url after this class could, so the calls are redirected instead.
    @DynamicPropertySource
    static void deadCatalogue(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.openfeign.client.config.wmsProductClient.request-interceptors[0]",
                DeadCatalogue.class::getName);
    }

    /** Sends the WMS catalogue calls to a port where nothing listens. */
    public static class DeadCatalogue implements RequestInterceptor {
        @Override
        public void apply(RequestTemplate template) {
            template.target("http://127.0.0.1:" + CLOSED_PORT);
        }
    }

    private static int closedPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A catalogue that cannot be read is answered 503. */
    @Test
    void unreadableCatalogueIsUnavailable() {
        ResponseEntity<String> answer = call("STORE", HttpMethod.GET, "/api/inventory/wms/store/catalog", null);

        assertThat(answer.getStatusCode().value()).isEqualTo(503);
        assertThat(answer.getBody()).contains("message");
    }
}
