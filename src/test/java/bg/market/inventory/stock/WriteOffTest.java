/*
 * Checks write-offs over HTTP as the WAREHOUSE role, reading results both from the JSON answers
 * and straight from the batches and write_offs tables. Each test delivers lots at a purchase price
 * of 1.10, posts write-offs against them, and then reads the loss report or asks for protocols.
 * deliver returns the new lot id, writeOff requires success while status returns the code of a
 * request meant to fail, and writeOffIds reads write-off ids back from the report rows.
 */
package bg.market.inventory.stock;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Write-offs, their protocols and the loss report (jobs 6, 7, 8) with their rules. */
class WriteOffTest extends IntegrationTest {

    private static final String INV = "/api/inventory";
    /**
     * The expected day and month come from the Europe/Sofia calendar, not from the default zone of
     * the machine running the tests.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    /** Job 6: a write-off takes the quantity out of its lot and records cost and VAT. */
    @Test
    void writeOffTakesStockOut() {
        UUID lot = deliver(BREAD, "10", "2030-01-01");

        writeOff(lot, BREAD, "3", "DAMAGED", "DAMAGED");

        // Three of ten leave 7; queryForMap below requires exactly one row, so it also proves a
        // single write-off was stored, with the lot's cost 1.10 and a 20 percent VAT rate.
        assertThat(jdbc.queryForObject("SELECT remaining_quantity FROM batches WHERE id = ?", BigDecimal.class, lot))
                .isEqualByComparingTo("7");
        Map<String, Object> act = jdbc.queryForMap("SELECT unit_cost, vat_percent, category FROM write_offs");
        assertThat((BigDecimal) act.get("unit_cost")).isEqualByComparingTo("1.10");
        assertThat((BigDecimal) act.get("vat_percent")).isEqualByComparingTo("20");
        assertThat(act.get("category")).isEqualTo("DAMAGED");
    }

    /** No write-off below zero; only write-off categories; the whole rest ends the lot as WRITTEN_OFF. */
    @Test
    void writeOffLimits() {
        UUID lot = deliver(BREAD, "5", "2030-01-01");

        // Six from a lot of five would go below zero; nothing is written, so all five remain for
        // the last write-off.
        assertThat(status(lot, BREAD, "6", "DAMAGED", null)).isEqualTo(400);
        // THEFT and RETURNED_TO_SUPPLIER are not accepted as write-off categories.
        assertThat(status(lot, BREAD, "1", "OTHER", "THEFT")).isEqualTo(400);
        assertThat(status(lot, BREAD, "1", "OTHER", "RETURNED_TO_SUPPLIER")).isEqualTo(400);
        assertThat(status(UUID.randomUUID(), BREAD, "1", "OTHER", null)).isEqualTo(404);
        // Without a lot, the first active lot of the article is taken.
        writeOff(null, BREAD, "5", "OTHER", " natural_shrinkage ");

        // Writing off all five empties the lot, which ends as WRITTEN_OFF; the category, sent in
        // lower case with spaces around it, is stored trimmed and upper-cased.
        assertThat(jdbc.queryForMap("SELECT remaining_quantity, status FROM batches WHERE id = ?", lot))
                .containsEntry("status", "WRITTEN_OFF");
        assertThat(jdbc.queryForObject("SELECT category FROM write_offs", String.class)).isEqualTo("NATURAL_SHRINKAGE");
    }

    /** Job 8: the loss report values write-offs at their lot's cost and keeps supplier returns apart. */
    @Test
    void lossReportValuesWriteOffs() {
        UUID lot = deliver(BREAD, "10", "2030-01-01");
        writeOff(lot, BREAD, "3", "DAMAGED", "DAMAGED");
        // A supplier return is not a loss: it stays out of the rows and is summed apart, 2 × 1.10
        // = 2.20.
        writeOff(lot, BREAD, "2", "RETURNED_TO_SUPPLIER", null);

        JsonNode report = get("WAREHOUSE", INV + "/reports/losses");

        assertThat(report.get("rows")).hasSize(1);
        // The damaged row is valued at lot cost, 3 × 1.10 = 3.30, and VAT to charge is 20 percent
        // of it, 0.66.
        assertThat(report.at("/rows/0/value").decimalValue()).isEqualByComparingTo("3.30");
        assertThat(report.at("/rows/0/zkpo").asText()).isEqualTo("BASKET");
        assertThat(report.get("totalValue").decimalValue()).isEqualByComparingTo("3.30");
        assertThat(report.get("vatToCharge").decimalValue()).isEqualByComparingTo("0.66");
        assertThat(report.get("returnedToSupplierValue").decimalValue()).isEqualByComparingTo("2.20");
        // A from date after the to date is refused.
        assertThat(call("WAREHOUSE", HttpMethod.GET, INV + "/reports/losses?from=2030-02-01&to=2030-01-01", null)
                .getStatusCode().value()).isEqualTo(400);
    }

    /** An expired lot proves the loss; an unexpired one leaves it in the basket and blocks a protocol. */
    @Test
    void expiredLossIsRecognisedOnlyWhenTheLotHasExpired() {
        // Expiry is set relative to TODAY, one day past and five days ahead, so the outcome does
        // not depend on the run date.
        UUID expired = deliver(MILK, "4", TODAY.minusDays(1).toString());
        UUID fresh = deliver(MILK, "4", TODAY.plusDays(5).toString());
        writeOff(expired, MILK, "1", "EXPIRED", "EXPIRED");
        writeOff(fresh, MILK, "1", "EXPIRED", "EXPIRED");

        JsonNode rows = get("WAREHOUSE", INV + "/reports/losses").get("rows");

        // The expired lot's loss is RECOGNISED, charges no VAT and has no protocol block, which
        // shows as a JSON null.
        JsonNode proven = row(rows, expired);
        assertThat(proven.get("zkpo").asText()).isEqualTo("RECOGNISED");
        assertThat(proven.get("vatCharged").asBoolean()).isFalse();
        assertThat(proven.get("protocolBlocked").isNull()).isTrue();
        // The fresh lot's loss stays in BASKET with VAT charged and a block message, and a
        // protocol asked for it is refused.
        JsonNode basket = row(rows, fresh);
        assertThat(basket.get("zkpo").asText()).isEqualTo("BASKET");
        assertThat(basket.get("vatCharged").asBoolean()).isTrue();
        assertThat(basket.get("protocolBlocked").asText()).contains("не е изтекъл");
        assertThat(call("WAREHOUSE", HttpMethod.POST, INV + "/write-offs/protocol",
                Map.of("writeOffIds", List.of(basket.get("sourceId").asText()))).getStatusCode().value())
                .isEqualTo(400);
    }

    /** Job 7: a protocol numbers the selected write-offs once; asking again gives the same protocol. */
    @Test
    void protocolNumbersWriteOffsOnce() {
        UUID lot = deliver(BREAD, "10", "2030-01-01");
        writeOff(lot, BREAD, "1", "DAMAGED", "DAMAGED");
        writeOff(lot, BREAD, "2", "DAMAGED", "SPOILED");
        List<String> ids = writeOffIds();

        JsonNode protocol = post("WAREHOUSE", INV + "/write-offs/protocol", Map.of("writeOffIds", ids));
        // The second request with the same ids must return the stored number, not draw a new one.
        JsonNode again = post("WAREHOUSE", INV + "/write-offs/protocol", Map.of("writeOffIds", ids));

        // The number is today's yyMMdd plus four digits; the tax period is today's yyyy-MM, the
        // first seven characters of the ISO date.
        assertThat(protocol.get("protocolNumber").asText()).matches(TODAY.format(DateTimeFormatter.ofPattern("yyMMdd")) + "\\d{4}");
        assertThat(again.get("protocolNumber")).isEqualTo(protocol.get("protocolNumber"));
        assertThat(protocol.get("taxPeriod").asText()).isEqualTo(TODAY.toString().substring(0, 7));
        // count(DISTINCT) skips NULL, so a result of one means both write-offs carry the same
        // number.
        assertThat(jdbc.queryForObject("SELECT count(DISTINCT protocol_number) FROM write_offs", Integer.class))
                .isEqualTo(1);
    }

    /** The number is the day plus four digits of the first write-off's id, moving on past a taken one; no mixing. */
    @Test
    void protocolNumberSkipsTakenNumbersAndRefusesMixing() {
        UUID lot = deliver(BREAD, "10", "2030-01-01");
        writeOff(lot, BREAD, "1", "DAMAGED", "DAMAGED");
        String numbered = writeOffIds().get(0);
        // The first write-off gets its protocol before the second exists, so the second stays
        // unnumbered.
        post("WAREHOUSE", INV + "/write-offs/protocol", Map.of("writeOffIds", List.of(numbered)));
        writeOff(lot, BREAD, "1", "DAMAGED", "DAMAGED");
        String loose = writeOffIds().stream().filter(id -> !id.equals(numbered)).findFirst().orElseThrow();

        // Numbered and unnumbered write-offs may not share a protocol.
        assertThat(call("WAREHOUSE", HttpMethod.POST, INV + "/write-offs/protocol",
                Map.of("writeOffIds", List.of(numbered, loose))).getStatusCode().value()).isEqualTo(400);
        String day = TODAY.format(DateTimeFormatter.ofPattern("yyMMdd"));
        // This is the suffix the loose write-off would get: the unsigned remainder of its id's
        // most significant 64 bits divided by 10 000, zero-padded to four digits.
        long suffix = Long.remainderUnsigned(UUID.fromString(loose).getMostSignificantBits(), 10_000);
        // The numbered write-off is given exactly that number, so the service must step past a
        // taken one.
        jdbc.update("UPDATE write_offs SET protocol_number = ? WHERE id = ?::uuid",
                day + String.format("%04d", suffix), numbered);

        JsonNode protocol = post("WAREHOUSE", INV + "/write-offs/protocol", Map.of("writeOffIds", List.of(loose)));

        // The next suffix is expected, wrapping at 10 000, so 9999 would become 0000.
        assertThat(protocol.get("protocolNumber").asText()).isEqualTo(day + String.format("%04d", (suffix + 1) % 10_000));
        assertThat(call("WAREHOUSE", HttpMethod.POST, INV + "/write-offs/protocol", Map.of("writeOffIds", List.of()))
                .getStatusCode().value()).isEqualTo(400);
    }

    /** One protocol covers one tax month; a protocol for last month's write-offs is marked as after its period. */
    @Test
    void protocolKeepsToOneTaxMonth() {
        UUID lot = deliver(BREAD, "10", "2030-01-01");
        writeOff(lot, BREAD, "1", "DAMAGED", "DAMAGED");
        writeOff(lot, BREAD, "1", "DAMAGED", "DAMAGED");
        List<String> ids = writeOffIds();
        // Forty days back is longer than any month, so the first write-off lies in an earlier tax
        // month.
        jdbc.update("UPDATE write_offs SET written_off_at = now() - interval '40 days' WHERE id = ?::uuid", ids.get(0));

        assertThat(call("WAREHOUSE", HttpMethod.POST, INV + "/write-offs/protocol", Map.of("writeOffIds", ids))
                .getStatusCode().value()).isEqualTo(400);
        // On its own, last month's write-off gets a protocol for that month, marked
        // afterTaxPeriod; yyyy-MM strings sort by date, so that month compares as less than
        // today's.
        JsonNode late = post("WAREHOUSE", INV + "/write-offs/protocol", Map.of("writeOffIds", List.of(ids.get(0))));
        assertThat(late.get("afterTaxPeriod").asBoolean()).isTrue();
        assertThat(late.get("taxPeriod").asText()).isLessThan(TODAY.toString().substring(0, 7));
        JsonNode current = post("WAREHOUSE", INV + "/write-offs/protocol", Map.of("writeOffIds", List.of(ids.get(1))));
        assertThat(current.get("afterTaxPeriod").asBoolean()).isFalse();
    }

    /**
     * Returns the sourceId of each loss report row, in report order; supplier returns are not
     * among them.
     */
    private List<String> writeOffIds() {
        return get("WAREHOUSE", INV + "/reports/losses").get("rows").findValuesAsText("sourceId");
    }

    /**
     * Returns the report row whose batchId is the given lot, and fails the test when none matches.
     */
    private static JsonNode row(JsonNode rows, UUID lot) {
        for (JsonNode row : rows) {
            if (lot.toString().equals(row.get("batchId").asText())) {
                return row;
            }
        }
        throw new AssertionError("no row of " + lot);
    }

    /**
     * Delivers a lot at price 1.10 from a random supplier, with batch number L- plus the expiry,
     * and returns the created lot id.
     */
    private UUID deliver(UUID article, String quantity, String expiry) {
        return UUID.fromString(post("WAREHOUSE", INV + "/deliveries", Map.of("articleId", article,
                "batchNumber", "L-" + expiry, "supplierId", UUID.randomUUID(), "purchasePrice", new BigDecimal("1.10"),
                "quantity", new BigDecimal(quantity), "expiryDate", expiry)).get("id").asText());
    }

    private void writeOff(UUID lot, UUID article, String quantity, String reason, String category) {
        ok(call("WAREHOUSE", HttpMethod.POST, INV + "/write-offs", body(lot, article, quantity, reason, category)));
    }

    private int status(UUID lot, UUID article, String quantity, String reason, String category) {
        return call("WAREHOUSE", HttpMethod.POST, INV + "/write-offs", body(lot, article, quantity, reason, category))
                .getStatusCode().value();
    }

    /**
     * Map.of rejects null and cannot be changed, so the fixed fields are copied into a HashMap,
     * and batchId and category are added only when given.
     */
    private static Map<String, Object> body(UUID lot, UUID article, String quantity, String reason, String category) {
        Map<String, Object> body = new HashMap<>(Map.of("articleId", article, "quantity", new BigDecimal(quantity),
                "reason", reason, "disposalMethod", "DESTRUCTION"));
        if (lot != null) {
            body.put("batchId", lot);
        }
        if (category != null) {
            body.put("category", category);
        }
        return body;
    }
}
