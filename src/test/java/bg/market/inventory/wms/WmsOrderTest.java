/*
 * Covers the back-office order endpoints on top of WmsStoreFixtures, with every call made as
 * WAREHOUSE. It covers opening, filling and submitting an order, the line rules, locking from the
 * cut-off, and templates copied into orders. It then checks the day's collection and the stock
 * allocation across stores. Private helpers at the end wrap the repeated steps: deliver books
 * bread stock, open and lines create and fill an order for the fixed delivery date, sent does both
 * and submits, allocated reads one order's amount from an allocation response, and status keeps
 * only the HTTP code.
 */
package bg.market.inventory.wms;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Back-office store orders, templates, collection and allocation (jobs 41, 42, 44). */
class WmsOrderTest extends WmsStoreFixtures {

    /**
     * Every order made through open() uses this date, so collection, allocation and cut-off checks
     * in a test all refer to the same day.
     */
    private final LocalDate delivery = day(3);

    /** Job 41: an order is opened, filled, listed, read and submitted. */
    @Test
    void orderIsOpenedFilledAndSubmitted() {
        String store = store("A-1", 1, 0).get("id").asText();
        String order = open(store).get("id").asText();

        // The note is sent padded with spaces and read back trimmed.
        JsonNode filled = lines(order, Map.of("articleId", BREAD, "requestedQuantity", 5, "note", " рафт "));
        assertThat(filled.at("/lines/0/note").asText()).isEqualTo("рафт");
        // Filtering by both store and delivery date returns just this order.
        JsonNode listed = get("WAREHOUSE", WMS + "/orders?storeId=" + store + "&deliveryDate=" + delivery);
        assertThat(listed).hasSize(1);
        assertThat(listed.at("/0/id").asText()).isEqualTo(order);
        JsonNode submitted = post("WAREHOUSE", WMS + "/orders/" + order + "/submit", null);
        assertThat(submitted.get("status").asText()).isEqualTo("SUBMITTED");
        // Right after submit the order is not yet locked, which the cut-off test later changes.
        assertThat(submitted.get("locked").asBoolean()).isFalse();
        assertThat(get("WAREHOUSE", WMS + "/orders/" + order).at("/lines/0/requestedQuantity").decimalValue())
                .isEqualByComparingTo("5");
    }

    /**
     * Lines follow the article's order multiple; a repeated article, an empty submit and a day
     * without delivery are refused; a sent empty collection clears the lines, an absent one keeps them.
     */
    @Test
    void orderLinesFollowTheRules() {
        put("WAREHOUSE", WMS + "/article-settings/" + BREAD, Map.of("orderMultiple", 6));
        String store = store("A-1", 1, 0).get("id").asText();
        String order = open(store).get("id").asText();

        // Submitting an order with no lines is refused with 400.
        assertThat(status(HttpMethod.POST, WMS + "/orders/" + order + "/submit", null)).isEqualTo(400);
        // 7 is not a multiple of the bread's order multiple 6, so the line is refused.
        assertThat(status(HttpMethod.PUT, WMS + "/orders/" + order + "/lines",
                Map.of("lines", List.of(Map.of("articleId", BREAD, "requestedQuantity", 7))))).isEqualTo(400);
        // The same article twice in one request is refused, even with both quantities valid.
        assertThat(status(HttpMethod.PUT, WMS + "/orders/" + order + "/lines", Map.of("lines", List.of(
                Map.of("articleId", MILK, "requestedQuantity", 1),
                Map.of("articleId", MILK, "requestedQuantity", 2))))).isEqualTo(400);
        // 12 is two steps of 6 and is accepted, and the line reports the multiple it was checked
        // against.
        JsonNode ok = lines(order, Map.of("articleId", BREAD, "requestedQuantity", 12));
        assertThat(ok.at("/lines/0/multipleOf").decimalValue()).isEqualByComparingTo("6");
        // A body without "lines" leaves the one line in place; an explicit empty list then clears
        // it.
        assertThat(put("WAREHOUSE", WMS + "/orders/" + order + "/lines", Map.of()).get("lines")).hasSize(1);
        assertThat(put("WAREHOUSE", WMS + "/orders/" + order + "/lines", Map.of("lines", List.of()))
                .get("lines")).isEmpty();

        // The % binds tighter than <<, so the mask is 1 << (day value % 7): a Wednesday gives 1 <<
        // 3 = 8, and a Sunday gives 7 % 7 = 0 and so 1. The test expects this single-bit mask to
        // leave the delivery date out, so opening an order for it fails with 400.
        put("WAREHOUSE", WMS + "/stores/" + store, Map.of("deliveryDays", 1 << delivery.getDayOfWeek().getValue() % 7));
        assertThat(status(HttpMethod.POST, WMS + "/orders",
                Map.of("storeId", store, "deliveryDate", delivery.toString()))).isEqualTo(400);
    }

    /** Past the store's cut-off an order is locked: edits and submit answer 409, and so does a new order. */
    @Test
    void orderIsLockedFromTheCutoff() {
        String store = store("A-1", 1, 0).get("id").asText();
        String order = open(store).get("id").asText();
        lines(order, Map.of("articleId", BREAD, "requestedQuantity", 1));

        // With the cut-off moved to 5 days before delivery, the already open order reads as
        // locked.
        put("WAREHOUSE", WMS + "/stores/" + store, Map.of("cutoffDaysBefore", 5));
        assertThat(get("WAREHOUSE", WMS + "/orders/" + order).get("locked").asBoolean()).isTrue();
        assertThat(status(HttpMethod.PUT, WMS + "/orders/" + order + "/lines",
                Map.of("lines", List.of(Map.of("articleId", BREAD, "requestedQuantity", 2))))).isEqualTo(409);
        assertThat(status(HttpMethod.POST, WMS + "/orders/" + order + "/submit", null)).isEqualTo(409);
        // A new order for a locked date is a 409 conflict, not a 400 validation error.
        assertThat(status(HttpMethod.POST, WMS + "/orders",
                Map.of("storeId", store, "deliveryDate", delivery.toString()))).isEqualTo(409);
    }

    /** Job 42: templates are kept per store and copied into orders; the last sent order is repeated. */
    @Test
    void templatesAreKeptAndCopiedIntoOrders() {
        String store = store("A-1", 1, 0).get("id").asText();
        UUID id = UUID.randomUUID();
        Map<String, Object> template = Map.of("id", id, "name", "Седмична",
                "lines", List.of(Map.of("articleId", BREAD, "quantity", 10), Map.of("articleId", MILK, "quantity", 4)));

        // The first POST with a client-chosen id creates the template (201).
        assertThat(call("WAREHOUSE", HttpMethod.POST, WMS + "/stores/" + store + "/templates", template)
                .getStatusCode().value()).isEqualTo(201);
        // A second POST with the same id but another name answers 200, and the listing still shows
        // only the first name, so the replay returns the existing template unchanged.
        assertThat(call("WAREHOUSE", HttpMethod.POST, WMS + "/stores/" + store + "/templates",
                Map.of("id", id, "name", "Друга")).getStatusCode().value()).isEqualTo(200);
        assertThat(get("WAREHOUSE", WMS + "/stores/" + store + "/templates").findValuesAsText("name"))
                .containsExactly("Седмична");
        // A PUT with only lines keeps the template's name.
        JsonNode changed = put("WAREHOUSE", WMS + "/templates/" + id,
                Map.of("lines", List.of(Map.of("articleId", BREAD, "quantity", 10))));
        assertThat(changed.get("name").asText()).isEqualTo("Седмична");
        assertThat(get("WAREHOUSE", WMS + "/templates/" + id).get("lines")).hasSize(1);

        UUID orderId = UUID.randomUUID();
        // The copy uses the caller's orderId and wraps the new order under "order" in the
        // response.
        JsonNode copy = post("WAREHOUSE", WMS + "/orders/from-template/" + id + "?date=" + delivery,
                Map.of("orderId", orderId));
        assertThat(copy.at("/order/id").asText()).isEqualTo(orderId.toString());
        assertThat(copy.at("/order/lines/0/requestedQuantity").decimalValue()).isEqualByComparingTo("10");
        // The copy is submitted so repeat-last has a sent order to repeat for day(4).
        post("WAREHOUSE", WMS + "/orders/" + orderId + "/submit", null);

        UUID repeated = UUID.randomUUID();
        JsonNode last = post("WAREHOUSE", WMS + "/orders/repeat-last?storeId=" + store + "&date=" + day(4),
                Map.of("orderId", repeated));
        assertThat(last.at("/order/deliveryDate").asText()).isEqualTo(day(4).toString());
        assertThat(last.at("/order/lines/0/articleId").asText()).isEqualTo(BREAD.toString());

        assertThat(call("WAREHOUSE", HttpMethod.DELETE, WMS + "/templates/" + id, null).getStatusCode().value())
                .isEqualTo(204);
        // After a 204 delete the template is gone and reads as 404.
        assertThat(status(HttpMethod.GET, WMS + "/templates/" + id, null)).isEqualTo(404);
    }

    /**
     * A copy rounds quantities up to the order multiple, skips inactive articles and zero lines,
     * answers a replay of its order id with the same order, and refuses a copy with nothing left.
     */
    @Test
    void copyRoundsToMultiplesSkipsWhatCannotBeOrderedAndIsIdempotent() {
        put("WAREHOUSE", WMS + "/article-settings/" + BREAD, Map.of("orderMultiple", 6));
        String store = store("A-1", 1, 0).get("id").asText();
        UUID id = UUID.randomUUID();
        // Bread 7 will be rounded; OLD_MILK and the zero MILK line are the two the copy is
        // expected to skip.
        post("WAREHOUSE", WMS + "/stores/" + store + "/templates", Map.of("id", id, "name", "Т", "lines", List.of(
                Map.of("articleId", BREAD, "quantity", 7), Map.of("articleId", OLD_MILK, "quantity", 2),
                Map.of("articleId", MILK, "quantity", 0))));

        UUID orderId = UUID.randomUUID();
        String path = WMS + "/orders/from-template/" + id + "?date=" + delivery;
        JsonNode copy = post("WAREHOUSE", path, Map.of("orderId", orderId));
        assertThat(copy.at("/order/lines")).hasSize(1);
        // 7 is rounded up to the next multiple of 6, giving 12, and the change is also listed
        // under adjusted.
        assertThat(copy.at("/order/lines/0/requestedQuantity").decimalValue()).isEqualByComparingTo("12");
        assertThat(copy.at("/adjusted/0/newQuantity").decimalValue()).isEqualByComparingTo("12");
        assertThat(copy.get("skipped").findValuesAsText("articleId"))
                .containsExactlyInAnyOrder(OLD_MILK.toString(), MILK.toString());
        // Replaying the same orderId returns the same order, and the order list still holds one.
        JsonNode replay = post("WAREHOUSE", path, Map.of("orderId", orderId));
        assertThat(replay.at("/order/id").asText()).isEqualTo(orderId.toString());
        assertThat(get("WAREHOUSE", WMS + "/orders")).hasSize(1);

        // With only OLD_MILK left, the copy would be empty and is refused with 409.
        put("WAREHOUSE", WMS + "/templates/" + id, Map.of("lines", List.of(Map.of("articleId", OLD_MILK, "quantity", 1))));
        assertThat(status(HttpMethod.POST, path, Map.of("orderId", UUID.randomUUID()))).isEqualTo(409);
        // No order was submitted in this test, so repeat-last has nothing to repeat and answers
        // 404.
        assertThat(status(HttpMethod.POST, WMS + "/orders/repeat-last?storeId=" + store + "&date=" + delivery,
                Map.of("orderId", UUID.randomUUID()))).isEqualTo(404);
    }

    /**
     * Job 44: the collection sums a day's sent orders against stock; allocation serves locked
     * orders by store priority in steps of the order multiple and marks them allocated.
     */
    @Test
    void collectionAndAllocationServeStoresByPriorityAndMultiples() {
        deliver(22);
        put("WAREHOUSE", WMS + "/article-settings/" + BREAD, Map.of("orderMultiple", 4));
        // B-2 and B-1 share the same second argument and differ only in code, which gives the tie
        // that the allocation splits in turns.
        String second = store("B-2", 2, 0).get("id").asText();
        String first = store("A-1", 1, 0).get("id").asText();
        String sameAsSecond = store("B-1", 2, 0).get("id").asText();
        String late = store("C-3", 0, 0).get("id").asText();
        String secondOrder = sent(second, 8);
        String firstOrder = sent(first, 8);
        String sameOrder = sent(sameAsSecond, 8);
        // C-3 gets no cut-off change below, so its order is the one waiting for its cut-off.
        sent(late, 8);
        for (String locked : List.of(first, second, sameAsSecond)) {
            put("WAREHOUSE", WMS + "/stores/" + locked, Map.of("cutoffDaysBefore", 5));
        }

        JsonNode collection = get("WAREHOUSE", WMS + "/collection?date=" + delivery);
        // The collection reads 4 orders of 8, so 32 requested; 22 delivered are available, leaving
        // 10 needed.
        assertThat(collection.at("/lines/0/requested").decimalValue()).isEqualByComparingTo("32");
        assertThat(collection.at("/lines/0/available").decimalValue()).isEqualByComparingTo("22");
        assertThat(collection.at("/lines/0/needed").decimalValue()).isEqualByComparingTo("10");

        JsonNode allocation = post("WAREHOUSE", WMS + "/allocations?date=" + delivery, null);
        // Only the three locked orders are allocated, and the unlocked one is counted as waiting.
        assertThat(allocation.get("orders").asInt()).isEqualTo(3);
        assertThat(allocation.get("waitingForCutoff").asInt()).isEqualTo(1);
        assertThat(allocated(allocation, firstOrder)).isEqualByComparingTo("8");
        // 14 left for two stores of equal priority: steps of 4 in turn by store code, B-1 first.
        assertThat(allocated(allocation, sameOrder)).isEqualByComparingTo("8");
        // Of the 14 left, B-1 takes 4, B-2 takes 4, and B-1 takes 4 more; the 2 remaining are less
        // than a step of 4, so B-2 ends at 4.
        assertThat(allocated(allocation, secondOrder)).isEqualByComparingTo("4");
        JsonNode order = get("WAREHOUSE", WMS + "/orders/" + secondOrder);
        assertThat(order.get("status").asText()).isEqualTo("ALLOCATED");
        // The allocated amount is written onto the order's line as well as returned in the
        // allocation.
        assertThat(order.at("/lines/0/allocatedQuantity").decimalValue()).isEqualByComparingTo("4");
    }

    /**
     * Stock allocated to another coming day is held back from this day's collection and
     * allocation; an allocated order is no longer changed.
     */
    @Test
    void stockAllocatedToAnotherDayIsHeldBack() {
        deliver(14);
        String store = store("A-1", 1, 0).get("id").asText();
        String today = sent(store, 8);
        LocalDate later = day(4);
        String next = post("WAREHOUSE", WMS + "/orders", Map.of("storeId", store, "deliveryDate", later.toString()))
                .get("id").asText();
        lines(next, Map.of("articleId", BREAD, "requestedQuantity", 8));
        post("WAREHOUSE", WMS + "/orders/" + next + "/submit", null);
        // The cut-off of 6 days locks both orders before the first allocation.
        put("WAREHOUSE", WMS + "/stores/" + store, Map.of("cutoffDaysBefore", 6));
        post("WAREHOUSE", WMS + "/allocations?date=" + delivery, null);

        // The 14 delivered minus the 8 already allocated to the earlier date leaves 6 available
        // for the later one.
        assertThat(get("WAREHOUSE", WMS + "/collection?date=" + later).at("/lines/0/available").decimalValue())
                .isEqualByComparingTo("6");
        // The later order gets the 6 left, not its full 8.
        assertThat(allocated(post("WAREHOUSE", WMS + "/allocations?date=" + later, null), next))
                .isEqualByComparingTo("6");
        // Allocating the earlier date again still gives 8, so the 6 held by the later date are not
        // taken back.
        assertThat(allocated(post("WAREHOUSE", WMS + "/allocations?date=" + delivery, null), today))
                .isEqualByComparingTo("8");
        put("WAREHOUSE", WMS + "/stores/" + store, Map.of("cutoffDaysBefore", 0));
        // Even with the cut-off set back to 0, the allocated order refuses edits with 409.
        assertThat(status(HttpMethod.PUT, WMS + "/orders/" + today + "/lines",
                Map.of("lines", List.of(Map.of("articleId", BREAD, "requestedQuantity", 1))))).isEqualTo(409);
    }

    private void deliver(int bread) {
        // Each call books a delivery under batch L-1 with a new random supplier and source line
        // id, so repeated deliveries never reuse those ids.
        post("WAREHOUSE", "/api/inventory/deliveries", Map.of("articleId", BREAD, "batchNumber", "L-1",
                "supplierId", UUID.randomUUID(), "purchasePrice", 1.10, "quantity", bread,
                "expiryDate", "2030-01-01", "sourceDocumentNumber", "ДС-1", "sourceLineId", UUID.randomUUID()));
    }

    private JsonNode open(String store) {
        return post("WAREHOUSE", WMS + "/orders", Map.of("storeId", store, "deliveryDate", delivery.toString()));
    }

    private JsonNode lines(String order, Map<String, Object> line) {
        return put("WAREHOUSE", WMS + "/orders/" + order + "/lines", Map.of("lines", List.of(line)));
    }

    /** A submitted order of bread for the test's delivery date. */
    private String sent(String store, int bread) {
        String order = open(store).get("id").asText();
        lines(order, Map.of("articleId", BREAD, "requestedQuantity", bread));
        post("WAREHOUSE", WMS + "/orders/" + order + "/submit", null);
        return order;
    }

    /**
     * The order's line is found by a linear search of the response's lines.
     */
    private static BigDecimal allocated(JsonNode allocation, String order) {
        for (JsonNode line : allocation.get("lines")) {
            if (line.get("orderId").asText().equals(order)) {
                return line.get("allocated").decimalValue();
            }
        }
        // A missing order fails the test with its id rather than with a null value.
        throw new AssertionError("no line of " + order);
    }

    private int status(HttpMethod method, String path, Object body) {
        return call("WAREHOUSE", method, path, body).getStatusCode().value();
    }
}
