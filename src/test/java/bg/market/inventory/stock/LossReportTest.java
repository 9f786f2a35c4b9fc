/*
 * Integration tests of the loss report endpoint for shortages from stock-takes and transfers, with
 * a write-off as a second source. Each test books stock with deliver, then runs the process
 * through the API: create, count, set reasons, submit and complete a stock-take, or create, send
 * and receive a transfer. It then reads /reports/losses, unfiltered or filtered by location and
 * dates, and checks rows, unit costs and totals.
 */
package bg.market.inventory.stock;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The loss report's other books: stock-take shortages and surpluses, and transfer shortages. */
class LossReportTest extends IntegrationTest {

    private static final String INV = "/api/inventory";
    /**
     * Base path of the stock-take endpoints; each take is addressed by its id below it.
     */
    private static final String ST = INV + "/stock-takes";

    /**
     * A stock-take shortage is valued at the lots it was taken from, weighted by quantity, and
     * categorised by its reason code; a surplus gets no row, only the surplus total at the net
     * line price.
     */
    @Test
    void stockTakeShortagesByReasonAndSurplus() {
        // BREAD gets 2 at 1.00 expiring first and 10 at 1.60, 12 in all. A count of 9 leaves a
        // shortage of 3: 2 from the first lot and 1 from the second.
        deliver(BREAD, "2", "1.00", "2030-01-01");
        deliver(BREAD, "10", "1.60", "2030-02-01");
        // MILK 8 counted 6 is a shortage of 2 at 2.00, that is 4.00. FLOUR 2 counted 4 is a
        // surplus of 2.
        deliver(MILK, "8", "2.00", "2030-01-01");
        deliver(FLOUR, "2", "1.45", "2030-01-01");
        String id = post("WAREHOUSE", ST, Map.of("articleIds", List.of(BREAD, MILK, FLOUR))).get("id").asText();
        count(id, BREAD, 9);
        count(id, MILK, 6);
        count(id, FLOUR, 4);
        // Reasons are set per line before submitting: MILK gets THEFT, BREAD gets COUNT_ERROR,
        // which shows as category STOCK_TAKE_SHORTAGE. FLOUR, a surplus, gets none.
        ok(call("WAREHOUSE", HttpMethod.PATCH, ST + "/" + id + "/lines/" + MILK, Map.of("reasonCode", "THEFT")));
        ok(call("WAREHOUSE", HttpMethod.PATCH, ST + "/" + id + "/lines/" + BREAD, Map.of("reasonCode", "COUNT_ERROR")));
        // WAREHOUSE submits and ADMIN completes; the report is read only after completion.
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        post("ADMIN", ST + "/" + id + "/complete", null);

        JsonNode report = get("WAREHOUSE", INV + "/reports/losses");

        JsonNode rows = report.get("rows");
        // Two rows, BREAD then MILK; the FLOUR surplus adds no row.
        assertThat(rows).hasSize(2);
        assertThat(rows.findValuesAsText("category")).containsExactly("STOCK_TAKE_SHORTAGE", "THEFT");
        JsonNode bread = rows.get(0);
        assertThat(bread.get("source").asText()).isEqualTo("STOCK_TAKE");
        assertThat(bread.get("quantity").decimalValue()).isEqualByComparingTo("3");
        // 2 × 1.00 + 1 × 1.60 over 3
        assertThat(bread.get("unitCost").decimalValue()).isEqualByComparingTo("1.20");
        assertThat(bread.get("costEstimated").asBoolean()).isFalse();
        // 3 × 1.20 = 3.60.
        assertThat(bread.get("value").decimalValue()).isEqualByComparingTo("3.60");
        assertThat(bread.get("proven").asBoolean()).isFalse();
        // Only checks that the blocking note contains the expected phrase.
        assertThat(bread.get("protocolBlocked").asText()).contains("сравнителната ведомост");
        JsonNode milk = rows.get(1);
        assertThat(milk.get("batchId").isNull()).isFalse();
        assertThat(milk.get("value").decimalValue()).isEqualByComparingTo("4.00");
        assertThat(milk.get("zkpo").asText()).isEqualTo("BASKET");
        // 3.60 + 4.00 = 7.60; the VAT 1.52 is 20 % of 7.60.
        assertThat(report.get("totalValue").decimalValue()).isEqualByComparingTo("7.60");
        assertThat(report.get("vatToCharge").decimalValue()).isEqualByComparingTo("1.52");
        // The second category sums to 4.00, the MILK row's value.
        assertThat(report.at("/categories/1/value").decimalValue()).isEqualByComparingTo("4.00");
        // 2 × 1.74 with VAT is 2 × 1.45 net
        assertThat(report.get("stockTakeSurplusValue").decimalValue()).isEqualByComparingTo("2.90");
        assertThat(report.get("estimatedRows").asInt()).isZero();
    }

    /**
     * A transfer shortage is booked at the receiving location, valued at the lots sent, and the
     * report keeps to the location and period asked for.
     */
    @Test
    void transferShortageByLocationAndPeriod() {
        // A new SHOP location, read from the response, is the receiving end of the transfer.
        UUID shop = UUID.fromString(post("ADMIN", INV + "/locations",
                Map.of("code", "M2", "name", "Магазин 2", "kind", "SHOP")).get("id").asText());
        // MILK gets 3 at 2.00 expiring first and 5 at 3.00. Sending 6 takes all 3 of the first lot
        // and 3 of the second.
        deliver(MILK, "3", "2.00", "2030-01-01");
        deliver(MILK, "5", "3.00", "2030-02-01");
        String id = post("WAREHOUSE", INV + "/transfers", Map.of("fromLocationId", DEFAULT_LOCATION,
                "toLocationId", shop, "lines", List.of(Map.of("articleId", MILK, "quantity", 6)))).get("id").asText();
        // Sending answers with the transfer's lines; the first line's id is needed to receive it.
        String lineId = post("WAREHOUSE", INV + "/transfers/" + id + "/send", null).at("/lines/0/id").asText();
        // Receiving 4 of the 6 sent leaves a shortage of 2 at the shop: 2 × 2.50 = 5.00.
        post("WAREHOUSE", INV + "/transfers/" + id + "/receive",
                Map.of("lines", List.of(Map.of("lineId", lineId, "receivedQuantity", 4))));
        // A write-off of 1 BREAD at 1.10 at the default location adds a second loss that lies
        // outside the shop.
        UUID lot = deliver(BREAD, "5", "1.10", "2030-01-01");
        ok(call("WAREHOUSE", HttpMethod.POST, INV + "/write-offs", Map.of("batchId", lot, "articleId", BREAD,
                "quantity", 1, "reason", "DAMAGED", "disposalMethod", "DESTRUCTION")));

        JsonNode report = get("WAREHOUSE", INV + "/reports/losses?locationId=" + shop);

        // Filtered to the shop, only the transfer row is left.
        assertThat(report.get("rows")).hasSize(1);
        JsonNode row = report.at("/rows/0");
        assertThat(row.get("source").asText()).isEqualTo("TRANSFER");
        assertThat(row.get("category").asText()).isEqualTo("TRANSFER_SHORTAGE");
        assertThat(row.get("locationName").asText()).isEqualTo("Магазин 2");
        assertThat(row.get("quantity").decimalValue()).isEqualByComparingTo("2");
        // 3 × 2.00 + 3 × 3.00 sent over 6
        assertThat(row.get("unitCost").decimalValue()).isEqualByComparingTo("2.50");
        assertThat(row.get("costEstimated").asBoolean()).isFalse();
        assertThat(report.get("totalValue").decimalValue()).isEqualByComparingTo("5.00");
        // The default location shows only the write-off.
        assertThat(get("WAREHOUSE", INV + "/reports/losses?locationId=" + DEFAULT_LOCATION).get("rows"))
                .hasSize(1);
        // Unfiltered, both losses count: 5.00 + 1.10 = 6.10.
        assertThat(get("WAREHOUSE", INV + "/reports/losses").get("totalValue").decimalValue())
                .isEqualByComparingTo("6.10");
        // The period bounds are computed in Europe/Sofia, and both losses booked now fall on that
        // date.
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Sofia"));
        assertThat(get("WAREHOUSE", INV + "/reports/losses?from=" + today + "&to=" + today).get("rows")).hasSize(2);
        // A period ending yesterday excludes both rows.
        assertThat(get("WAREHOUSE", INV + "/reports/losses?to=" + today.minusDays(1)).get("rows")).isEmpty();
    }

    /**
     * The batch number joins expiry and price, so two deliveries of one article with different
     * prices or dates get different numbers.
     */
    private UUID deliver(UUID article, String quantity, String price, String expiry) {
        return UUID.fromString(post("WAREHOUSE", INV + "/deliveries", Map.of("articleId", article,
                "batchNumber", "L-" + expiry + "-" + price, "supplierId", UUID.randomUUID(),
                "purchasePrice", new BigDecimal(price), "quantity", new BigDecimal(quantity), "expiryDate", expiry))
                .get("id").asText());
    }

    /**
     * Posts one counted quantity for one article on the given stock-take.
     */
    private void count(String id, UUID article, int counted) {
        post("WAREHOUSE", ST + "/" + id + "/counts", Map.of("articleId", article, "countedQuantity", counted));
    }
}
