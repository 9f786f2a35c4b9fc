/*
 * Integration tests of taking stock out and putting it back through the API. They cover
 * deduct-sale settlements keyed by saleId, single deductions, line and whole-sale returns,
 * markdowns, backorders, recipes and revisions. Each test delivers lots with a chosen price and
 * expiry and calls the endpoints as WAREHOUSE or CASHIER, or with a service token through
 * serviceCall. It reads the article total from the stock endpoint and lot balances straight from
 * the batches table. Request bodies come from the line and sale helpers; sale adds a revision only
 * when one is given.
 */
package bg.market.inventory.stock;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Sales, single deductions and returns (jobs 3, 4, 5) and the stock rules behind them. */
class SaleTest extends IntegrationTest {

    private static final String INV = "/api/inventory";

    /** Job 3: a sale is deducted, a repeated call puts back what was dropped, a release puts back the rest. */
    @Test
    void saleIsSettledReplayedAndReleased() {
        // 10 BREAD at 1.10; its id is needed later to find the put-backs made from it.
        UUID lot = deliver(BREAD, "10", "1.10", "2030-01-01");
        UUID sale = UUID.randomUUID();
        UUID line = UUID.randomUUID();

        // The first settlement takes 3: the cost is 3 × 1.10 = 3.30 and the stock falls to 7.
        JsonNode first = post("WAREHOUSE", INV + "/stock/deduct-sale", sale(sale, null, line(line, BREAD, "3")));
        assertThat(first.get("replayed").asBoolean()).isFalse();
        assertThat(first.at("/lines/0/costOfBatches").decimalValue()).isEqualByComparingTo("3.30");
        assertThat(stock(BREAD)).isEqualByComparingTo("7");

        // The same sale and line id with quantity 2 is a replay. It adjusts to the new quantity
        // instead of adding: 10 − 2 = 8, and the cost is 2 × 1.10 = 2.20.
        JsonNode again = post("WAREHOUSE", INV + "/stock/deduct-sale", sale(sale, null, line(line, BREAD, "2")));
        assertThat(again.get("replayed").asBoolean()).isTrue();
        assertThat(again.at("/lines/0/costOfBatches").decimalValue()).isEqualByComparingTo("2.20");
        assertThat(stock(BREAD)).isEqualByComparingTo("8");

        // The release puts back the 2 still taken, so the stock is 10 again.
        post("CASHIER", INV + "/stock/release-sale", Map.of("saleId", sale, "reason", "CANCELLED"));
        assertThat(stock(BREAD)).isEqualByComparingTo("10");
        // The put-backs carry the sold lot's price.
        assertThat(jdbc.queryForList("SELECT purchase_price FROM batches WHERE origin_batch_id = ?",
                BigDecimal.class, lot)).hasSize(2).allMatch(p -> p.compareTo(new BigDecimal("1.10")) == 0);
    }

    /** Job 4: a single deduction takes the earliest expiry first. */
    @Test
    void deductionTakesEarliestExpiryFirst() {
        // The later expiry is delivered first, so delivery order and expiry order differ.
        UUID late = deliver(MILK, "5", "2.00", "2030-02-01");
        UUID early = deliver(MILK, "5", "2.10", "2030-01-01");

        // All 3 come from the earlier-expiring lot: 3 × 2.10 = 6.30. That leaves 2 in it, and the
        // other lot is untouched.
        JsonNode taken = post("WAREHOUSE", INV + "/deductions", Map.of("articleId", MILK, "quantity", 3));

        assertThat(taken.get("costOfBatches").decimalValue()).isEqualByComparingTo("6.30");
        assertThat(remaining(early)).isEqualByComparingTo("2");
        assertThat(remaining(late)).isEqualByComparingTo("5");
    }

    /** Job 5: a line return goes back at its lot's price; a whole-sale return is booked once. */
    @Test
    void returnsComeBackOnceAtTheLotsPrice() {
        // A sale of 4 from a lot of 10 at 1.10 sets up the returns.
        UUID lot = deliver(BREAD, "10", "1.10", "2030-01-01");
        UUID sale = UUID.randomUUID();
        post("CASHIER", INV + "/stock/deduct-sale", sale(sale, null, line(UUID.randomUUID(), BREAD, "4")));

        // A return of 1 that names the lot and has the sale's id as reference. After it, the
        // whole-sale return for the same sale is answered as replayed.
        ok(call("CASHIER", org.springframework.http.HttpMethod.POST, INV + "/returns",
                Map.of("articleId", BREAD, "quantity", 1, "reference", sale.toString(), "batchId", lot)));
        Map<String, Object> whole = Map.of("saleId", sale,
                "lines", List.of(Map.of("articleId", BREAD, "quantity", 2)));
        assertThat(post("CASHIER", INV + "/stock/return-sale", whole).get("replayed").asBoolean()).isTrue();

        // A second sale of 2: its first whole-sale return is new, and the same return again is a
        // replay.
        UUID other = UUID.randomUUID();
        post("CASHIER", INV + "/stock/deduct-sale", sale(other, null, line(UUID.randomUUID(), BREAD, "2")));
        Map<String, Object> otherReturn = Map.of("saleId", other,
                "lines", List.of(Map.of("articleId", BREAD, "quantity", 2)));
        assertThat(post("CASHIER", INV + "/stock/return-sale", otherReturn).get("replayed").asBoolean()).isFalse();
        assertThat(post("CASHIER", INV + "/stock/return-sale", otherReturn).get("replayed").asBoolean()).isTrue();
        // 10 − 4 + 1 − 2 + 2 = 7: the replayed returns add nothing.
        assertThat(stock(BREAD)).isEqualByComparingTo("7");
        // A line with its lot returns at the lot's price, a whole-sale line without one at zero.
        assertThat(jdbc.queryForList("SELECT purchase_price FROM batches WHERE origin_batch_id = ? "
                + "ORDER BY purchase_price", BigDecimal.class, lot))
                .usingElementComparator(BigDecimal::compareTo).containsExactly(BigDecimal.ZERO, new BigDecimal("1.10"));
    }

    /** Marked-down lots are sold last, even when they expire first, and take their put-backs back. */
    @Test
    void markedDownLotsGoLast() {
        // The lot to be marked down expires in 2 days, the regular one in 9, and both cost 2.00;
        // the markdown is 30 %.
        UUID reduced = deliver(MILK, "5", "2.00", LocalDate.now().plusDays(2).toString());
        UUID regular = deliver(MILK, "5", "2.00", LocalDate.now().plusDays(9).toString());
        post("WAREHOUSE", INV + "/markdowns", Map.of("batchId", reduced, "percent", 30));

        UUID sale = UUID.randomUUID();
        // 6 are sold: all 5 of the regular lot first, then 1 from the marked-down lot, which keeps
        // 4.
        post("CASHIER", INV + "/stock/deduct-sale", sale(sale, null, line(UUID.randomUUID(), MILK, "6")));

        assertThat(remaining(regular)).isEqualByComparingTo("0");
        assertThat(remaining(reduced)).isEqualByComparingTo("4");
        // Released goods of a marked-down lot go back into that same lot.
        post("CASHIER", INV + "/stock/release-sale", Map.of("saleId", sale, "reason", "PARKED"));
        // The released 1 lands back in the marked-down lot (5), and the total is 10 again.
        assertThat(remaining(reduced)).isEqualByComparingTo("5");
        assertThat(stock(MILK)).isEqualByComparingTo("10");
    }

    /** What no lot covers is a backorder: a negative batch that lowers the stock; a named lot never borrows. */
    @Test
    void shortfallsAreBackordered() {
        // 2 in an early lot and 5 in a later one, 7 in all.
        UUID lot = deliver(BREAD, "2", "1.10", "2030-01-01");
        deliver(BREAD, "5", "1.10", "2030-03-01");

        // Naming the early lot takes its 2 and backorders 1, although the other lot has 5. The
        // stock is 7 − 3 = 4.
        JsonNode single = post("CASHIER", INV + "/deductions",
                Map.of("articleId", BREAD, "quantity", 3, "batchId", lot));
        assertThat(single.get("backordered").decimalValue()).isEqualByComparingTo("1");
        assertThat(stock(BREAD)).isEqualByComparingTo("4");

        // Without a lot, 7 takes the later lot's 5 and backorders 2, so the stock is 4 − 7 = −3.
        // That total is held as two negative backorder batches, −1 and −2.
        JsonNode sale = post("CASHIER", INV + "/stock/deduct-sale",
                sale(UUID.randomUUID(), null, line(UUID.randomUUID(), BREAD, "7")));
        assertThat(sale.at("/lines/0/backordered").decimalValue()).isEqualByComparingTo("2");
        assertThat(stock(BREAD)).isEqualByComparingTo("-3");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM batches WHERE source_type = 'BACKORDER' "
                + "AND status = 'ACTIVE' AND remaining_quantity < 0", Integer.class)).isEqualTo(2);
    }

    /** A composite article sells its own stock first and the rest from its recipe; a replay puts back ingredients. */
    @Test
    void recipeDrawsIngredientsAndReplayPutsThemBack() {
        // PASTRY has 2 of its own, and its ingredients have 10 each.
        deliver(PASTRY, "2", "0.45", "2030-01-01");
        deliver(FLOUR, "10", "1.45", "2030-01-01");
        deliver(WHITE_CHEESE, "10", "10.50", "2030-01-01");
        UUID sale = UUID.randomUUID();
        UUID line = UUID.randomUUID();

        // Of 12 sold, 2 come from PASTRY's own stock and 10 from the recipe. FLOUR drops 0.8 and
        // WHITE_CHEESE 0.5, that is 0.08 and 0.05 per piece.
        post("CASHIER", INV + "/stock/deduct-sale", sale(sale, null, line(line, PASTRY, "12")));
        assertThat(stock(PASTRY)).isEqualByComparingTo("0");
        assertThat(stock(FLOUR)).isEqualByComparingTo("9.2");
        assertThat(stock(WHITE_CHEESE)).isEqualByComparingTo("9.5");

        // Replaying the line with 7 leaves 5 made from the recipe. The ingredients for the other 5
        // go back: FLOUR 9.2 + 0.4 = 9.6 and WHITE_CHEESE 9.5 + 0.25 = 9.75.
        post("CASHIER", INV + "/stock/deduct-sale", sale(sale, null, line(line, PASTRY, "7")));
        assertThat(stock(PASTRY)).isEqualByComparingTo("0");
        assertThat(stock(FLOUR)).isEqualByComparingTo("9.6");
        assertThat(stock(WHITE_CHEESE)).isEqualByComparingTo("9.75");

        // A return of a composite article without own lots here goes back as its ingredients.
        UUID shop = UUID.randomUUID();
        // A random location has no PASTRY lots. Returning 10 there gives back the ingredients:
        // FLOUR 10 × 0.08 = 0.8.
        ok(call("CASHIER", org.springframework.http.HttpMethod.POST, INV + "/returns",
                Map.of("articleId", PASTRY, "quantity", 10, "locationId", shop)));
        assertThat(get("WAREHOUSE", INV + "/articles/" + FLOUR + "/stock?locationId=" + shop)
                .get("totalQuantity").decimalValue()).isEqualByComparingTo("0.8");
    }

    /** Only a service caller's revision counts: an older one after a newer moves nothing; a user's is ignored. */
    @Test
    void olderRevisionOfAServiceCallerMovesNothing() {
        // 10 BREAD; the service sale takes 3 of it and the user sale 4 more.
        deliver(BREAD, "10", "1.10", "2030-01-01");
        UUID line = UUID.randomUUID();
        UUID sale = UUID.randomUUID();
        // The service caller sends revision 5 for 3, which leaves 7.
        assertThat(serviceCall(sale(sale, 5L, line(line, BREAD, "3"))).get("superseded").asBoolean()).isFalse();

        // Revision 4 after 5 is superseded: it reports the stored 5 and the stock stays at 7.
        JsonNode older = serviceCall(sale(sale, 4L, line(line, BREAD, "1")));
        assertThat(older.get("superseded").asBoolean()).isTrue();
        assertThat(older.get("storedRevision").asLong()).isEqualTo(5);
        assertThat(stock(BREAD)).isEqualByComparingTo("7");

        UUID userSale = UUID.randomUUID();
        // The same revisions sent as a plain CASHIER user are ignored. The second call replays to
        // 1, so 7 − 1 = 6.
        post("CASHIER", INV + "/stock/deduct-sale", sale(userSale, 5L, line(line, BREAD, "3")));
        JsonNode user = post("CASHIER", INV + "/stock/deduct-sale", sale(userSale, 4L, line(line, BREAD, "1")));
        assertThat(user.get("superseded").asBoolean()).isFalse();
        assertThat(stock(BREAD)).isEqualByComparingTo("6");
        // The settlement table holds a single row after both sales.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM sale_stock_settlements", Integer.class)).isEqualTo(1);
    }

    private JsonNode serviceCall(Object body) {
        // Sends as CASHIER with a token built with "pos-service", which the tests treat as a
        // service caller; ok wraps the response.
        return ok(send(token("CASHIER", "pos-service"), HttpMethod.POST, INV + "/stock/deduct-sale", body));
    }

    /**
     * The batch number comes from the expiry alone; each test here delivers one lot per expiry and
     * article.
     */
    private UUID deliver(UUID article, String quantity, String price, String expiry) {
        return UUID.fromString(post("WAREHOUSE", INV + "/deliveries", Map.of("articleId", article,
                "batchNumber", "L-" + expiry, "supplierId", UUID.randomUUID(), "purchasePrice", new BigDecimal(price),
                "quantity", new BigDecimal(quantity), "expiryDate", expiry)).get("id").asText());
    }

    private BigDecimal stock(UUID article) {
        // The article total from the stock endpoint, read as WAREHOUSE with no location filter.
        return get("WAREHOUSE", INV + "/articles/" + article + "/stock").get("totalQuantity").decimalValue();
    }

    private BigDecimal remaining(UUID batch) {
        // One lot's balance read straight from the table, bypassing the API.
        return jdbc.queryForObject("SELECT remaining_quantity FROM batches WHERE id = ?", BigDecimal.class, batch);
    }

    private static Map<String, Object> line(UUID lineId, UUID article, String quantity) {
        // The quantity is built from a string as BigDecimal, so decimals such as 0.08 per piece
        // stay exact.
        return Map.of("lineId", lineId, "articleId", article, "quantity", new BigDecimal(quantity));
    }

    private static Map<String, Object> sale(UUID saleId, Long revision, Map<String, Object> line) {
        // A HashMap lets the revision be added; with a null revision the key is left out entirely.
        Map<String, Object> body = new HashMap<>(Map.of("saleId", saleId, "lines", List.of(line)));
        if (revision != null) {
            body.put("revision", revision);
        }
        return body;
    }
}
