/*
 * Exercises stock movement between locations through the API: internal orders from a shop to the
 * warehouse, transfers drafted, sent and received, and the checks that refuse actions in the wrong
 * status. Before each test a second location of kind SHOP is created beside DEFAULT_LOCATION.
 * Helpers order from that shop, draft transfers from the default location to it, deliver batches
 * and read MILK stock per location. Some tests also read the batches and stock_movements tables
 * through jdbc to check that send draws lots FEFO and that receipt lands TRANSFER batches and
 * books shortages.
 */
package bg.market.inventory.transfer;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class TransferTest extends IntegrationTest {

    private static final String API = "/api/inventory";

    /** A shop beside the default location, the central warehouse. */
    private UUID shop;

    @BeforeEach
    void secondLocation() {
        // Created as ADMIN before each test; the returned id is kept in shop for the tests and
        // helpers.
        shop = UUID.fromString(ok(call("ADMIN", HttpMethod.POST, API + "/locations",
                Map.of("code", "M2", "name", "Магазин 2", "kind", "SHOP"))).get("id").asText());
    }

    /** Job 33: a shop orders from the warehouse, the warehouse turns the order into a transfer. */
    @Test
    void internalOrderBecomesTransfer() {
        // CASHIER orders 4 MILK from the shop, and a new order starts OPEN.
        JsonNode order = order("CASHIER", 4);
        String id = order.get("id").asText();
        assertThat(order.get("status").asText()).isEqualTo("OPEN");
        // Filtering by the shop's location finds this one order.
        assertThat(get("WAREHOUSE", API + "/internal-orders?locationId=" + shop)).hasSize(1);
        assertThat(get("CASHIER", API + "/internal-orders/" + id).at("/lines/0/requestedQuantity")
                .decimalValue()).isEqualByComparingTo("4");
        // With min 5, max 12 and no MILK in the shop, the suggestion is the full 12, ordered from
        // the warehouse.
        put("WAREHOUSE", API + "/articles/" + MILK + "/stock-settings", Map.of("minQuantity", 5, "maxQuantity", 12));
        JsonNode suggested = get("WAREHOUSE", API + "/internal-orders/suggest?shopId=" + shop
                + "&warehouseId=" + DEFAULT_LOCATION);
        assertThat(suggested.get("toLocationId").asText()).isEqualTo(DEFAULT_LOCATION.toString());
        assertThat(suggested.at("/lines/0/quantity").decimalValue()).isEqualByComparingTo("12");

        // Turning the order into a transfer reverses the direction, so goods go from the warehouse
        // to the shop. The order then moves to PREPARING and carries the transfer's number.
        JsonNode transfer = post("WAREHOUSE", API + "/internal-orders/" + id + "/transfer", null);
        assertThat(transfer.get("fromLocationId").asText()).isEqualTo(DEFAULT_LOCATION.toString());
        assertThat(transfer.get("toLocationId").asText()).isEqualTo(shop.toString());
        assertThat(transfer.get("internalOrderId").asText()).isEqualTo(id);
        JsonNode after = get("WAREHOUSE", API + "/internal-orders/" + id);
        assertThat(after.get("status").asText()).isEqualTo("PREPARING");
        assertThat(after.get("transferNumber").asText()).isEqualTo(transfer.get("number").asText());

        // Another order that is still OPEN can be cancelled by CASHIER.
        JsonNode other = order("CASHIER", 1);
        assertThat(post("CASHIER", API + "/internal-orders/" + other.get("id").asText() + "/cancel", null)
                .get("status").asText()).isEqualTo("CANCELLED");
    }

    /** Job 34: a transfer is drafted, edited, sent, received, listed and printed. */
    @Test
    void transferIsSentAndReceived() {
        // 8 MILK at 2.00 in the default location; a null location leaves locationId out of the
        // body.
        deliver(MILK, 8, 2.00, LocalDate.now().plusDays(9), null);
        JsonNode draft = ok(call("WAREHOUSE", HttpMethod.POST, API + "/transfers", Map.of(
                "fromLocationId", DEFAULT_LOCATION, "toLocationId", shop, "note", "За магазина",
                "lines", List.of(Map.of("articleId", MILK, "quantity", 3)))));
        String id = draft.get("id").asText();
        assertThat(draft.get("status").asText()).isEqualTo("DRAFT");

        // the note is not sent, so it stays; repeated articles merge into one line
        JsonNode edited = put("WAREHOUSE", API + "/transfers/" + id, Map.of(
                "fromLocationId", DEFAULT_LOCATION, "toLocationId", shop,
                "lines", List.of(Map.of("articleId", MILK, "quantity", 4), Map.of("articleId", MILK, "quantity", 1))));
        assertThat(edited.get("note").asText()).isEqualTo("За магазина");
        assertThat(edited.get("lines")).hasSize(1);

        JsonNode sent = post("WAREHOUSE", API + "/transfers/" + id + "/send", null);
        assertThat(sent.get("status").asText()).isEqualTo("SENT");
        // The edited quantity of 4 + 1 = 5 at 2.00 gives a totalCost of 10.00.
        assertThat(sent.get("totalCost").decimalValue()).isEqualByComparingTo("10.00");
        // Receiving with no body takes in the full sent quantity.
        JsonNode received = post("WAREHOUSE", API + "/transfers/" + id + "/receive", null);
        assertThat(received.get("status").asText()).isEqualTo("RECEIVED");

        assertThat(stock(shop)).isEqualByComparingTo("5");
        // The warehouse keeps 8 - 5 = 3.
        assertThat(stock(DEFAULT_LOCATION)).isEqualByComparingTo("3");
        assertThat(get("WAREHOUSE", API + "/transfers?locationId=" + shop + "&status=RECEIVED")).hasSize(1);
        assertThat(get("WAREHOUSE", API + "/transfers/" + id).get("number").asText()).startsWith("ПР");

        ResponseEntity<byte[]> pdf = download("WAREHOUSE", API + "/transfers/" + id + "/note/pdf");
        assertThat(pdf.getStatusCode().value()).isEqualTo(200);
        assertThat(new String(pdf.getBody(), 0, 4, StandardCharsets.ISO_8859_1)).isEqualTo("%PDF");
        // The header's file name stays within printable ASCII and starts with transfer-PR.
        assertThat(pdf.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).matches("inline; filename=\"transfer-PR[\\x20-\\x7e]*\\.pdf\"");
    }

    /**
     * Sending draws FEFO from the source and remembers the lots; receiving a short count lands one
     * TRANSFER batch per drawn lot (all with the line's id) and books the shortage.
     */
    @Test
    void sendDrawsFefoAndReceiveLandsTransferBatches() {
        // There are two lots: the later-expiring one has 5 at 3.00, and the sooner one has 3 at
        // 2.00.
        UUID later = deliver(MILK, 5, 3.00, LocalDate.now().plusDays(10), null);
        UUID sooner = deliver(MILK, 3, 2.00, LocalDate.now().plusDays(5), null);
        JsonNode transfer = draft(MILK, 6);
        String id = transfer.get("id").asText();

        JsonNode sent = post("WAREHOUSE", API + "/transfers/" + id + "/send", null);
        JsonNode line = sent.at("/lines/0");
        // Sending 6 takes all 3 from the sooner lot and 3 from the later one, so both are listed,
        // sooner first.
        assertThat(line.get("drawnBatches")).hasSize(2);
        assertThat(line.at("/drawnBatches/0/batchId").asText()).isEqualTo(sooner.toString());
        // 3 × 2.00 + 3 × 3.00 over 6
        assertThat(line.get("unitCost").decimalValue()).isEqualByComparingTo("2.5");
        // The emptied lot is DEPLETED, and the later lot keeps 5 - 3 = 2.
        assertThat(jdbc.queryForObject("SELECT status FROM batches WHERE id = ?", String.class, sooner)).isEqualTo("DEPLETED");
        assertThat(jdbc.queryForObject("SELECT remaining_quantity FROM batches WHERE id = ?", BigDecimal.class, later))
                .isEqualByComparingTo("2");
        // nothing arrives before the receipt
        assertThat(stock(shop)).isEqualByComparingTo("0");

        // Receiving 5 of the 6 sent leaves a shortage of 1.
        JsonNode received = post("WAREHOUSE", API + "/transfers/" + id + "/receive", Map.of(
                "lines", List.of(Map.of("lineId", line.get("id").asText(), "receivedQuantity", 5))));
        assertThat(received.at("/lines/0/shortage").decimalValue()).isEqualByComparingTo("1");
        // Sorted by expiry so that the batch coming from the sooner lot is first.
        List<Map<String, Object>> landed = jdbc.queryForList("SELECT origin_batch_id, remaining_quantity, "
                + "purchase_price, source_line_id FROM batches WHERE location_id = ? AND source_type = 'TRANSFER' "
                + "ORDER BY expiry_date", shop);
        assertThat(landed).hasSize(2);
        // The sooner lot lands in full (3), and the later one lands 3 - 1 = 2 at its own price of
        // 3.00. Both batches share the transfer line's id.
        assertThat(landed.get(0).get("origin_batch_id")).isEqualTo(sooner);
        assertThat((BigDecimal) landed.get(0).get("remaining_quantity")).isEqualByComparingTo("3");
        assertThat((BigDecimal) landed.get(1).get("remaining_quantity")).isEqualByComparingTo("2");
        assertThat((BigDecimal) landed.get(1).get("purchase_price")).isEqualByComparingTo("3.00");
        assertThat(landed.get(1).get("source_line_id")).isEqualTo(landed.get(0).get("source_line_id"));
        // The missing unit is booked at the shop as a TRANSFER_SHORTAGE movement.
        assertThat(jdbc.queryForObject("SELECT quantity FROM stock_movements WHERE movement_type = "
                + "'TRANSFER_SHORTAGE' AND location_id = ?", BigDecimal.class, shop)).isEqualByComparingTo("1");
    }

    /**
     * Status rules: a sent transfer is not sent again, edited or cancelled; only a sent one is
     * received, never with more than was sent; a draft is cancelled; a send without stock moves
     * nothing.
     */
    @Test
    void statusRules() {
        UUID lot = deliver(MILK, 5, 2.00, LocalDate.now().plusDays(5), null);
        String id = draft(MILK, 2).get("id").asText();
        String base = API + "/transfers/" + id;
        // A draft cannot be received.
        assertThat(status(HttpMethod.POST, base + "/receive", null)).isEqualTo(400);
        post("WAREHOUSE", base + "/send", null);

        // Once the transfer is SENT, sending again, cancelling and editing are all refused.
        assertThat(status(HttpMethod.POST, base + "/send", null)).isEqualTo(400);
        assertThat(status(HttpMethod.POST, base + "/cancel", null)).isEqualTo(400);
        assertThat(status(HttpMethod.PUT, base, Map.of("fromLocationId", DEFAULT_LOCATION,
                "toLocationId", shop, "lines", List.of(Map.of("articleId", MILK, "quantity", 1))))).isEqualTo(400);
        String lineId = get("WAREHOUSE", base).at("/lines/0/id").asText();
        // Receiving 3 when only 2 were sent is refused.
        assertThat(status(HttpMethod.POST, base + "/receive",
                Map.of("lines", List.of(Map.of("lineId", lineId, "receivedQuantity", 3))))).isEqualTo(400);

        // Only 3 remain in the lot after sending 2, so a send of 4 fails and the lot still holds
        // 3.
        String tooMuch = draft(MILK, 4).get("id").asText();
        assertThat(status(HttpMethod.POST, API + "/transfers/" + tooMuch + "/send", null)).isEqualTo(400);
        assertThat(jdbc.queryForObject("SELECT remaining_quantity FROM batches WHERE id = ?", BigDecimal.class, lot))
                .isEqualByComparingTo("3");
        assertThat(post("WAREHOUSE", API + "/transfers/" + tooMuch + "/cancel", null).get("status").asText())
                .isEqualTo("CANCELLED");
        // Source and destination must differ.
        assertThat(status(HttpMethod.POST, API + "/transfers", Map.of("fromLocationId", shop,
                "toLocationId", shop, "lines", List.of(Map.of("articleId", MILK, "quantity", 1))))).isEqualTo(400);
    }

    /**
     * The order follows its transfer: sending marks it SENT, receiving closes it with the counted
     * quantity; cancelling the draft transfer reopens the order. Only OPEN orders are taken or
     * cancelled, and a cashier orders only from a shop to the warehouse.
     */
    @Test
    void orderFollowsItsTransfer() {
        deliver(MILK, 10, 2.00, LocalDate.now().plusDays(5), null);
        String id = order("CASHIER", 4).get("id").asText();
        String orderPath = API + "/internal-orders/" + id;

        String first = post("WAREHOUSE", orderPath + "/transfer", null).get("id").asText();
        // While the order has a transfer, taking it again or cancelling it is refused.
        assertThat(status(HttpMethod.POST, orderPath + "/transfer", null)).isEqualTo(400);
        assertThat(status(HttpMethod.POST, orderPath + "/cancel", null)).isEqualTo(400);
        // Cancelling the draft transfer puts the order back to OPEN and clears transferId.
        post("WAREHOUSE", API + "/transfers/" + first + "/cancel", null);
        JsonNode reopened = get("WAREHOUSE", orderPath);
        assertThat(reopened.get("status").asText()).isEqualTo("OPEN");
        assertThat(reopened.get("transferId").isNull()).isTrue();

        // A new transfer is made from the reopened order, and sending it marks the order SENT.
        JsonNode transfer = post("WAREHOUSE", orderPath + "/transfer", null);
        String tid = transfer.get("id").asText();
        post("WAREHOUSE", API + "/transfers/" + tid + "/send", null);
        assertThat(get("WAREHOUSE", orderPath).get("status").asText()).isEqualTo("SENT");
        // Receiving 3.5 of the ordered 4 closes the order with suppliedQuantity 3.5, and the
        // shop's stock shows the same fractional quantity.
        post("WAREHOUSE", API + "/transfers/" + tid + "/receive", Map.of("lines", List.of(
                Map.of("lineId", transfer.at("/lines/0/id").asText(), "receivedQuantity", 3.5))));
        JsonNode closed = get("WAREHOUSE", orderPath);
        assertThat(closed.get("status").asText()).isEqualTo("CLOSED");
        assertThat(closed.at("/lines/0/suppliedQuantity").decimalValue()).isEqualByComparingTo("3.5");
        assertThat(stock(shop)).isEqualByComparingTo("3.5");

        // A CASHIER order from the warehouse to the shop runs the wrong way and is refused.
        assertThat(call("CASHIER", HttpMethod.POST, API + "/internal-orders", Map.of(
                "fromLocationId", DEFAULT_LOCATION, "toLocationId", shop,
                "lines", List.of(Map.of("articleId", MILK, "quantity", 1)))).getStatusCode().value()).isEqualTo(400);
    }

    // ------------------------------------------------------------------ helpers

    private JsonNode order(String role, int quantity) {
        // Always orders one MILK line from the shop to DEFAULT_LOCATION; callers vary only the
        // role and the quantity.
        return ok(call(role, HttpMethod.POST, API + "/internal-orders", Map.of(
                "fromLocationId", shop, "toLocationId", DEFAULT_LOCATION, "note", "Заявка",
                "lines", List.of(Map.of("articleId", MILK, "quantity", quantity)))));
    }

    private JsonNode draft(UUID article, int quantity) {
        // Drafts a one-line transfer from DEFAULT_LOCATION to the shop, as WAREHOUSE.
        return ok(call("WAREHOUSE", HttpMethod.POST, API + "/transfers", Map.of(
                "fromLocationId", DEFAULT_LOCATION, "toLocationId", shop,
                "lines", List.of(Map.of("articleId", article, "quantity", quantity)))));
    }

    /**
     * The batch number is built from the expiry, and locationId is sent only when a location is
     * given.
     */
    private UUID deliver(UUID article, int quantity, double price, LocalDate expiry, UUID location) {
        // Copied into a HashMap because the Map.of result does not accept the optional put.
        Map<String, Object> body = new java.util.HashMap<>(Map.of("articleId", article, "batchNumber", "L-" + expiry,
                "supplierId", UUID.randomUUID(), "purchasePrice", price, "quantity", quantity,
                "expiryDate", expiry.toString(), "sourceLineId", UUID.randomUUID()));
        if (location != null) {
            body.put("locationId", location);
        }
        return UUID.fromString(post("WAREHOUSE", API + "/deliveries", body).get("id").asText());
    }

    private BigDecimal stock(UUID location) {
        // Reads MILK stock only, filtered to one location.
        return get("WAREHOUSE", API + "/articles/" + MILK + "/stock?locationId=" + location)
                .get("totalQuantity").decimalValue();
    }

    private int status(HttpMethod method, String path, Object body) {
        // Status code of a call made as WAREHOUSE.
        return call("WAREHOUSE", method, path, body).getStatusCode().value();
    }
}
