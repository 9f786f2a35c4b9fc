/*
 * Integration tests of booking deliveries through the API. A repeated line that carries a document
 * gives back the same lot, even when four copies are posted at once. Lines without a document each
 * create a new DIRECT lot. Results are checked by the ids in the responses, the stock endpoint and
 * direct queries on the batches table.
 */
package bg.market.inventory.stock;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class DeliveryTest extends IntegrationTest {

    /** Job 1: a delivery line is booked once; job 2: the stock level shows it. */
    @Test
    void deliveryIsBookedOncePerLineAndShowsInStock() {
        // The same sourceLineId and document go in both posts, so the second is seen as the same
        // line and returns the first id.
        UUID line = UUID.randomUUID();
        Map<String, Object> delivery = Map.of("articleId", BREAD, "batchNumber", "L-1",
                "supplierId", UUID.randomUUID(), "purchasePrice", 1.10, "quantity", 10,
                "expiryDate", "2030-01-01", "sourceDocumentNumber", "ДС-1", "sourceLineId", line);
        JsonNode first = post("WAREHOUSE", "/api/inventory/deliveries", delivery);
        JsonNode again = post("WAREHOUSE", "/api/inventory/deliveries", delivery);

        assertThat(again.get("id")).isEqualTo(first.get("id"));
        JsonNode stock = get("WAREHOUSE", "/api/inventory/articles/" + BREAD + "/stock");
        // 10, not 20, shows the repeat booked nothing.
        assertThat(stock.get("totalQuantity").decimalValue()).isEqualByComparingTo("10");
        // An article id that matches nothing gives 404.
        assertThat(call("WAREHOUSE", HttpMethod.POST, "/api/inventory/deliveries",
                Map.of("articleId", UUID.randomUUID(), "batchNumber", "L-2", "supplierId", UUID.randomUUID(),
                        "purchasePrice", 1, "quantity", 1)).getStatusCode().value()).isEqualTo(404);
    }

    /**
     * Only a line with a document is booked once, also when the same line arrives at the same
     * time; the same line with another quantity is refused, a line without a document is DIRECT.
     */
    @Test
    void deliveryLineOnceCoversDocumentLinesOnly() {
        UUID line = UUID.randomUUID();
        // Four threads make the posts run at the same time instead of queueing on the shared pool.
        ExecutorService senders = Executors.newFixedThreadPool(4);
        List<CompletableFuture<String>> sent = IntStream.range(0, 4)
                .mapToObj(i -> CompletableFuture.supplyAsync(() -> post("WAREHOUSE", "/api/inventory/deliveries",
                        delivery(line, "ДС-2", 5)).get("id").asText(), senders))
                .toList();
        // join waits for all four posts; after distinct, a single id means every post got the same
        // lot.
        List<String> ids = sent.stream().map(CompletableFuture::join).distinct().toList();
        senders.shutdown();
        assertThat(ids).hasSize(1);
        // The same line and document with quantity 6 instead of 5 is refused with 400.
        assertThat(call("WAREHOUSE", HttpMethod.POST, "/api/inventory/deliveries", delivery(line, "ДС-2", 6))
                .getStatusCode().value()).isEqualTo(400);

        UUID direct = UUID.randomUUID();
        // A null document leaves the key out and a blank one is sent as is. Both are booked as
        // DIRECT, so one line id gets two rows.
        post("WAREHOUSE", "/api/inventory/deliveries", delivery(direct, null, 5));
        post("WAREHOUSE", "/api/inventory/deliveries", delivery(direct, "  ", 5));
        assertThat(jdbc.queryForList("SELECT source_type FROM batches WHERE source_line_id = ?", String.class, direct))
                .containsExactly("DIRECT", "DIRECT");
        // queryForObject needs exactly one row, so this also shows the four concurrent posts left
        // a single batch for the line.
        assertThat(jdbc.queryForObject("SELECT source_type FROM batches WHERE source_line_id = ?", String.class, line))
                .isEqualTo("DELIVERY");
    }

    /**
     * Uses a HashMap because Map.of is immutable and takes no null; sourceDocumentNumber is added
     * only when given.
     */
    private static Map<String, Object> delivery(UUID line, String document, int quantity) {
        Map<String, Object> body = new HashMap<>(Map.of("articleId", MILK, "batchNumber", "L-3",
                "supplierId", UUID.randomUUID(), "purchasePrice", 2, "quantity", quantity, "sourceLineId", line));
        if (document != null) {
            body.put("sourceDocumentNumber", document);
        }
        return body;
    }
}
