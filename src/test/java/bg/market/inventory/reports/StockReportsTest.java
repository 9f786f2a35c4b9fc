/*
 * Integration tests post deliveries, sales, production and stock takes through the inventory API,
 * then read the reports derived from them. These cover production cost, an article's movement
 * history, turnover, valuation, dead stock, expiring lots, reorder suggestions, daily demand and
 * control signals. Expected figures are sums of the quantities and prices each test posts, worked
 * out in the comments. The line helper picks one article's row out of a report's list. Several
 * tests use the location filter to show that stock booked at one location stays out of another's
 * reports.
 */
package bg.market.inventory.reports;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Production, movements, stock reports, daily demand and control signals. */
class StockReportsTest extends IntegrationTest {

    private static final String API = "/api/inventory";

    /** Books a delivery line at the default location and returns the new batch. */
    private JsonNode deliver(UUID article, double quantity, double price, LocalDate expiry) {
        // Map.of accepts no null values, so the body is copied into a HashMap and expiryDate is
        // added only when given. This lets the missing-ingredient test deliver flour with no
        // expiry.
        Map<String, Object> body = new HashMap<>(Map.of("articleId", article, "batchNumber", "L-" + UUID.randomUUID(),
                "supplierId", UUID.randomUUID(), "purchasePrice", price, "quantity", quantity,
                "sourceLineId", UUID.randomUUID()));
        if (expiry != null) {
            body.put("expiryDate", expiry.toString());
        }
        return post("WAREHOUSE", API + "/deliveries", body);
    }

    /**
     * The sale names no batch, and its reference is what movement queries can filter on.
     */
    private JsonNode sell(UUID article, double quantity, String reference) {
        return post("CASHIER", API + "/deductions", Map.of("articleId", article, "quantity", quantity,
                "reference", reference));
    }

    /** Job 9: producing pastries consumes flour and white cheese by the recipe and costs the new batch. */
    @Test
    void productionConsumesRecipeAndCostsBatch() {
        // Both recipe ingredients get stock: 10 flour at 1.45 and 5 white cheese at 10.50.
        deliver(FLOUR, 10, 1.45, LocalDate.now().plusDays(200));
        deliver(WHITE_CHEESE, 5, 10.50, LocalDate.now().plusDays(20));

        JsonNode made = post("WAREHOUSE", API + "/production", Map.of("articleId", PASTRY, "quantity", 10,
                "expiryDate", LocalDate.now().plusDays(1).toString()));

        // 0.800 × 1.45 + 0.500 × 10.50 = 6.41 for 10 pieces.
        assertThat(made.get("totalCost").decimalValue()).isEqualByComparingTo("6.41");
        // Unit cost is total over quantity: 6.41 / 10 = 0.641.
        assertThat(made.get("unitCost").decimalValue()).isEqualByComparingTo("0.641");
        assertThat(made.get("consumed")).hasSize(2);
        // Flour falls by the 0.800 the recipe takes: 10 - 0.8 = 9.2.
        assertThat(get("WAREHOUSE", API + "/articles/" + FLOUR + "/stock").get("totalQuantity").decimalValue())
                .isEqualByComparingTo("9.2");
        JsonNode history = get("WAREHOUSE", API + "/production");
        assertThat(history).hasSize(1);
        // The history entry points at the new batch, and nothing has been sold from it, so all 10
        // remain.
        assertThat(history.get(0).get("batchId")).isEqualTo(made.get("batchId"));
        assertThat(history.get(0).get("remainingQuantity").decimalValue()).isEqualByComparingTo("10");
        // A plain article has no recipe to produce from; a cashier may not produce.
        assertThat(call("WAREHOUSE", HttpMethod.POST, API + "/production",
                Map.of("articleId", FLOUR, "quantity", 1)).getStatusCode().value()).isEqualTo(400);
        assertThat(call("CASHIER", HttpMethod.POST, API + "/production",
                Map.of("articleId", PASTRY, "quantity", 1)).getStatusCode().value()).isEqualTo(403);
    }

    /** Job 10: the movements of an article run from the opening to the closing quantity. */
    @Test
    void articleMovementsWalkFromOpeningToClosing() {
        deliver(BREAD, 10, 1.10, LocalDate.now().plusDays(3));
        sell(BREAD, 4, "S-1");

        JsonNode movements = get("WAREHOUSE", API + "/articles/" + BREAD + "/movements");

        assertThat(movements.get("openingQuantity").decimalValue()).isEqualByComparingTo("0");
        assertThat(movements.get("closingQuantity").decimalValue()).isEqualByComparingTo("6");
        assertThat(movements.get("movements")).hasSize(2);
        // The sale is the second movement, so movements run oldest first and the balance after it
        // is 10 - 4 = 6.
        assertThat(movements.at("/movements/1/quantity").decimalValue()).isEqualByComparingTo("-4");
        assertThat(movements.at("/movements/1/runningBalance").decimalValue()).isEqualByComparingTo("6");
        assertThat(call("CASHIER", HttpMethod.GET, API + "/articles/" + BREAD + "/movements", null)
                .getStatusCode().value()).isEqualTo(403);
    }

    /** Job 11: turnover, valuation, dead stock, expiring lots and reorder suggestions over the same stock. */
    @Test
    void stockReportsShowTheStock() {
        deliver(MILK, 8, 2.00, LocalDate.now().plusDays(2));
        deliver(YELLOW_CHEESE, 3, 7.20, LocalDate.now().plusDays(60));
        sell(MILK, 3, "S-1");
        // With 8 delivered and 3 sold, 5 milk are on hand, below the minimum of 6, so the reorder
        // tops up to the maximum: 20 - 5 = 15.
        put("WAREHOUSE", API + "/articles/" + MILK + "/stock-settings", Map.of("minQuantity", 6, "maxQuantity", 20));

        JsonNode turnover = get("WAREHOUSE", API + "/reports/turnover");
        JsonNode milk = line(turnover.get("lines"), MILK);
        assertThat(milk.get("deliveries").decimalValue()).isEqualByComparingTo("8");
        assertThat(milk.get("sales").decimalValue()).isEqualByComparingTo("3");
        assertThat(milk.get("closing").decimalValue()).isEqualByComparingTo("5");

        JsonNode valuation = get("WAREHOUSE", API + "/reports/valuation");
        // 5 × 2.00 + 3 × 7.20
        assertThat(valuation.get("purchaseValue").decimalValue()).isEqualByComparingTo("31.60");

        // Both articles had a delivery today, so nothing counts as dead over 30 days.
        assertThat(get("WAREHOUSE", API + "/reports/dead-stock?days=30").get("lines")).isEmpty();

        // Only the milk lot, expiring in 2 days, falls within 7 days; the cheese lot at 60 days
        // does not.
        JsonNode expiring = get("WAREHOUSE", API + "/alerts/expiring?days=7");
        assertThat(expiring).hasSize(1);
        assertThat(expiring.get(0).get("articleId").asText()).isEqualTo(MILK.toString());

        JsonNode reorder = get("WAREHOUSE", API + "/reorder-suggestions");
        assertThat(reorder).hasSize(1);
        assertThat(reorder.get(0).get("suggestedQuantity").decimalValue()).isEqualByComparingTo("15");
        assertThat(reorder.get(0).get("dailySales").decimalValue()).isEqualByComparingTo("0.1");
    }

    /** Job 12: daily demand counts the day's sales and the stock on hand. */
    @Test
    void dailyDemandCountsSales() {
        deliver(BREAD, 10, 1.10, LocalDate.now().plusDays(3));
        sell(BREAD, 4, "S-1");
        LocalDate today = LocalDate.now();

        // The range covers yesterday and today; consumed holds one value per day, so index 1 is
        // today with the 4 sold.
        JsonNode demand = get("WAREHOUSE", API + "/demand/daily?from=" + today.minusDays(1) + "&to=" + today);

        assertThat(demand.get("openDays")).hasSize(1);
        JsonNode bread = line(demand.get("articles"), BREAD);
        assertThat(bread.get("onHand").decimalValue()).isEqualByComparingTo("6");
        assertThat(bread.at("/consumed/1").decimalValue()).isEqualByComparingTo("4");
        assertThat(bread.get("openingStock").decimalValue()).isEqualByComparingTo("0");
        // A range whose start is after its end is refused with 400.
        assertThat(call("WAREHOUSE", HttpMethod.GET, API + "/demand/daily?from=" + today + "&to=" + today.minusDays(1),
                null).getStatusCode().value()).isEqualTo(400);
        // A span of 1100 days is refused as well.
        assertThat(call("WAREHOUSE", HttpMethod.GET, API + "/demand/daily?from=" + today.minusDays(1100) + "&to=" + today,
                null).getStatusCode().value()).isEqualTo(400);
    }

    /** Job 17: a day on which an expired lot was sold gives an EXPIRED_SOLD signal at its location. */
    @Test
    void controlSignalsReportExpiredLotSold() {
        // The lot expired two days ago, and the sale names this batch so the expired lot is the
        // one sold.
        JsonNode batch = deliver(MILK, 5, 2.00, LocalDate.now().minusDays(2));
        post("CASHIER", API + "/deductions", Map.of("articleId", MILK, "quantity", 2, "reference", "S-1",
                "batchId", batch.get("id").asText()));

        JsonNode signals = get("WAREHOUSE", API + "/alerts/control-signals");
        assertThat(signals).hasSize(1);
        assertThat(signals.get(0).get("kind").asText()).isEqualTo("EXPIRED_SOLD");
        assertThat(signals.get(0).get("locationId").asText()).isEqualTo(DEFAULT_LOCATION.toString());
        // A location with no activity gives no signals.
        assertThat(get("WAREHOUSE", API + "/alerts/control-signals?locationId=" + UUID.randomUUID())).isEmpty();
    }

    /**
     * Reports: a sale put back after an interrupted checkout counts neither as sold nor as returned,
     * and a location's reports see only that location's stock.
     */
    @Test
    void reportsNetPutBacksAndKeepToTheLocation() {
        UUID shop = UUID.fromString(ok(call("ADMIN", HttpMethod.POST, API + "/locations",
                Map.of("code", "M2", "name", "Магазин 2", "kind", "SHOP"))).get("id").asText());
        deliver(BREAD, 10, 1.10, LocalDate.now().plusDays(3));
        // Posted directly because the helper books only at the default location; this line puts 4
        // units at the new shop.
        post("WAREHOUSE", API + "/deliveries", Map.of("articleId", BREAD, "batchNumber", "M2-1",
                "supplierId", UUID.randomUUID(), "purchasePrice", 2.00, "quantity", 4, "locationId", shop));
        UUID sale = UUID.randomUUID();
        // A sale of 3 is deducted and then released, which puts the 3 back. With the later sale of
        // 2, closing is 10 - 3 + 3 - 2 = 8, with sales 2 and returns 0.
        post("CASHIER", API + "/stock/deduct-sale", Map.of("saleId", sale, "locationId", DEFAULT_LOCATION,
                "lines", List.of(Map.of("lineId", UUID.randomUUID(), "articleId", BREAD, "quantity", 3))));
        post("CASHIER", API + "/stock/release-sale", Map.of("saleId", sale, "locationId", DEFAULT_LOCATION));
        sell(BREAD, 2, "S-2");

        JsonNode here = line(get("WAREHOUSE", API + "/reports/turnover?locationId=" + DEFAULT_LOCATION).get("lines"), BREAD);
        assertThat(here.get("sales").decimalValue()).isEqualByComparingTo("2");
        assertThat(here.get("saleReturns").decimalValue()).isEqualByComparingTo("0");
        assertThat(here.get("closing").decimalValue()).isEqualByComparingTo("8");
        JsonNode there = line(get("WAREHOUSE", API + "/reports/turnover?locationId=" + shop).get("lines"), BREAD);
        assertThat(there.get("closing").decimalValue()).isEqualByComparingTo("4");
        // Only the shop's 4 units at 2.00 count, giving 8.00.
        assertThat(get("WAREHOUSE", API + "/reports/valuation?locationId=" + shop).get("purchaseValue").decimalValue())
                .isEqualByComparingTo("8.00");

        LocalDate today = LocalDate.now();
        JsonNode demand = line(get("WAREHOUSE", API + "/demand/daily?from=" + today + "&to=" + today).get("articles"), BREAD);
        assertThat(demand.get("sold").decimalValue()).isEqualByComparingTo("2");
        assertThat(demand.get("returned").decimalValue()).isEqualByComparingTo("0");
        assertThat(demand.get("onHand").decimalValue()).isEqualByComparingTo("8");
        assertThat(demand.at("/stockDays/0/close").decimalValue()).isEqualByComparingTo("8");
        assertThat(demand.at("/stockDays/0/low").decimalValue()).isEqualByComparingTo("0");
    }

    /** Dead stock: stock with no sale or delivery within the days asked for is listed, with its value. */
    @Test
    void deadStockListsQuietStockOnly() {
        deliver(YELLOW_CHEESE, 2, 7.20, LocalDate.now().plusDays(60));
        deliver(BREAD, 5, 1.10, LocalDate.now().plusDays(3));
        // The cheese movements are moved 90 days into the past directly in the database so the
        // cheese looks quiet, while the bread keeps today's delivery.
        jdbc.update("UPDATE stock_movements SET occurred_at = now() - interval '90 days' WHERE article_id = ?",
                YELLOW_CHEESE);

        // With 60 days, the 90-day-old cheese is listed, valued at 2 × 7.20 = 14.40.
        JsonNode dead = get("WAREHOUSE", API + "/reports/dead-stock?days=60");
        assertThat(dead.get("lines")).hasSize(1);
        assertThat(dead.at("/lines/0/articleId").asText()).isEqualTo(YELLOW_CHEESE.toString());
        assertThat(dead.get("purchaseValue").decimalValue()).isEqualByComparingTo("14.40");
        // With 120 days, the 90-day-old movement falls inside the window, so nothing is listed.
        assertThat(get("WAREHOUSE", API + "/reports/dead-stock?days=120").get("lines")).isEmpty();
    }

    /** Production: a missing ingredient is backordered and costed at its catalogue price. */
    @Test
    void productionCostsMissingIngredientAtCataloguePrice() {
        // Only 0.5 flour at 1.00 is on hand, with no expiry, while the recipe needs 0.8, leaving
        // 0.3 short.
        deliver(FLOUR, 0.5, 1.00, null);

        JsonNode made = post("ADMIN", API + "/production", Map.of("articleId", PASTRY, "quantity", 10));

        // Flour 0.5 × 1.00 + 0.3 × 1.45, white cheese 0.5 × 10.50 from the catalogue.
        assertThat(made.get("totalCost").decimalValue()).isEqualByComparingTo("6.19");
        // The total shows rounded as 6.19, but the unit cost comes from the unrounded 6.185: 6.185
        // / 10 = 0.6185.
        assertThat(made.get("unitCost").decimalValue()).isEqualByComparingTo("0.6185");
        // Flour goes negative by the shortfall: 0.5 - 0.8 = -0.3.
        assertThat(get("WAREHOUSE", API + "/articles/" + FLOUR + "/stock").get("totalQuantity").decimalValue())
                .isEqualByComparingTo("-0.3");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // The production happened today, so a range of yesterday only finds none.
        assertThat(get("WAREHOUSE", API + "/production?from=" + yesterday + "&to=" + yesterday)).isEmpty();
    }

    /** Control signals: a write-off is big from the limit asked for, and the location filter applies. */
    @Test
    void controlSignalsWeighWriteOffsAgainstTheLimit() {
        JsonNode batch = deliver(MILK, 10, 2.00, LocalDate.now().plusDays(5));
        // Writing off all 10 at the purchase price of 2.00 gives a value of 20.
        ok(call("WAREHOUSE", HttpMethod.POST, API + "/write-offs", Map.of("articleId", MILK,
                "batchId", batch.get("id").asText(), "quantity", 10, "reason", "DAMAGED")));

        JsonNode big = get("WAREHOUSE", API + "/alerts/control-signals?limit=20&locationId=" + DEFAULT_LOCATION);
        assertThat(big).extracting(s -> s.get("kind").asText()).containsExactly("BIG_WRITE_OFF");
        // The signal appears at limit 20 but not at 20.01, so a write-off equal to the limit
        // already counts as big.
        assertThat(get("WAREHOUSE", API + "/alerts/control-signals?limit=20.01")).isEmpty();
        // A range ending yesterday leaves out today's write-off even with a limit of 1.
        assertThat(get("WAREHOUSE", API + "/alerts/control-signals?from=" + LocalDate.now().minusDays(3)
                + "&to=" + LocalDate.now().minusDays(1) + "&limit=1")).isEmpty();
    }

    /** Control signals: a completed stock take whose shortage reaches four times the limit is a bad signal. */
    @Test
    void controlSignalsEscalateBigStockTakeShortage() {
        deliver(MILK, 10, 2.00, LocalDate.now().plusDays(5));
        String take = post("WAREHOUSE", API + "/stock-takes", Map.of("articleIds", List.of(MILK),
                "orderNumber", "З-1")).get("id").asText();
        // Counting 0 of 10 leaves a shortage of all 10; the warehouse role submits the take and
        // admin completes it.
        post("WAREHOUSE", API + "/stock-takes/" + take + "/counts", Map.of("articleId", MILK, "countedQuantity", 0));
        post("WAREHOUSE", API + "/stock-takes/" + take + "/submit", null);
        post("ADMIN", API + "/stock-takes/" + take + "/complete", null);

        // The take values the shortage at the catalogue price with VAT: 10 × 2.46 = 24.60.
        JsonNode bad = get("WAREHOUSE", API + "/alerts/control-signals?limit=6.15");
        // 24.60 / 6.15 = 4 exactly, so the shortage reaches four times the limit and is bad; at
        // 6.16 four times is 24.64, above the shortage, so it is only warn.
        assertThat(bad).extracting(s -> s.get("kind").asText()).containsExactly("STOCK_TAKE_DIFFERENCE");
        assertThat(bad.get(0).get("level").asText()).isEqualTo("bad");
        assertThat(get("WAREHOUSE", API + "/alerts/control-signals?limit=6.16").get(0).get("level").asText())
                .isEqualTo("warn");
    }

    /**
     * The report's lines are scanned for the article's row. A missing row fails the test with an
     * AssertionError that prints the lines searched.
     */
    private static JsonNode line(JsonNode lines, UUID article) {
        for (JsonNode line : lines) {
            if (line.get("articleId").asText().equals(article.toString())) {
                return line;
            }
        }
        throw new AssertionError("no line for " + article + " in " + lines);
    }
}
