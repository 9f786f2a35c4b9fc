package bg.market.inventory.stock;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class DeliveryTest extends IntegrationTest {

    /** Job 1: a delivery line is booked once; job 2: the stock level shows it. */
    @Test
    void deliveryIsBookedOncePerLineAndShowsInStock() {
        UUID line = UUID.randomUUID();
        Map<String, Object> delivery = Map.of("articleId", BREAD, "batchNumber", "L-1",
                "supplierId", UUID.randomUUID(), "purchasePrice", 1.10, "quantity", 10,
                "expiryDate", "2030-01-01", "sourceDocumentNumber", "ДС-1", "sourceLineId", line);
        JsonNode first = post("WAREHOUSE", "/api/inventory/deliveries", delivery);
        JsonNode again = post("WAREHOUSE", "/api/inventory/deliveries", delivery);

        assertThat(again.get("id")).isEqualTo(first.get("id"));
        JsonNode stock = get("WAREHOUSE", "/api/inventory/articles/" + BREAD + "/stock");
        assertThat(stock.get("totalQuantity").decimalValue()).isEqualByComparingTo("10");
        assertThat(get("CASHIER", "/api/inventory/articles/" + BREAD + "/stock")
                .at("/activeBatches/0/purchasePrice").isNull()).isTrue();
        assertThat(call("WAREHOUSE", HttpMethod.POST, "/api/inventory/deliveries",
                Map.of("articleId", UUID.randomUUID(), "batchNumber", "L-2", "supplierId", UUID.randomUUID(),
                        "purchasePrice", 1, "quantity", 1)).getStatusCode().value()).isEqualTo(404);
    }
}
