package bg.market.inventory.markdown;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class MarkdownTest extends IntegrationTest {

    private static final String API = "/api/inventory";
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Sofia"));

    /** Job 28: a surplus lot close to its use-by date is listed with the category's step. */
    @Test
    void expiringLotGetsTheStepOfItsDaysLeft() {
        UUID lot = deliver(MILK, 10, TODAY.plusDays(2));
        deliver(FLOUR, 5, TODAY.plusDays(200));

        JsonNode report = get("WAREHOUSE", API + "/reports/expiring-lots?days=7");

        assertThat(report.get("rows")).hasSize(1);
        JsonNode row = report.at("/rows/0");
        assertThat(row.get("batchId").asText()).isEqualTo(lot.toString());
        assertThat(row.get("daysLeft").asLong()).isEqualTo(2);
        assertThat(row.get("level").asText()).isEqualTo("RED");
        assertThat(row.get("verdict").asText()).isEqualTo("NO");
        assertThat(row.get("suggestedPercent").asInt()).isEqualTo(30);
        // 2.79 at 30 % is 1.953, rounded down to the cent
        assertThat(row.get("suggestedPrice").decimalValue()).isEqualByComparingTo("1.95");
        assertThat(report.get("totalAtRisk").decimalValue()).isEqualByComparingTo("20.50");
        assertThat(call("CASHIER", HttpMethod.GET, API + "/reports/expiring-lots", null)
                .getStatusCode().value()).isEqualTo(403);
    }

    /** Job 29: quote, create, list and end a markdown. */
    @Test
    void markdownIsQuotedCreatedListedAndEnded() {
        UUID lot = deliver(BREAD, 8, TODAY.plusDays(1));

        JsonNode quote = get("WAREHOUSE", API + "/markdowns/quote?batchId=" + lot + "&percent=15");
        assertThat(quote.get("refusal").isNull()).isTrue();
        assertThat(quote.get("newPrice").decimalValue()).isEqualByComparingTo("1.35");

        JsonNode created = create(lot, Map.of("percent", 15)).get("markdown");
        assertThat(created.get("newPrice").decimalValue()).isEqualByComparingTo("1.35");
        assertThat(created.get("previousPrice").decimalValue()).isEqualByComparingTo("1.59");
        assertThat(created.get("status").asText()).isEqualTo("ACTIVE");
        assertThat(created.get("validUntil").asText()).isEqualTo(TODAY.plusDays(1).toString());

        assertThat(get("WAREHOUSE", API + "/markdowns")).hasSize(1);
        String id = created.get("id").asText();
        assertThat(post("WAREHOUSE", API + "/markdowns/" + id + "/end", null).get("status").asText())
                .isEqualTo("ENDED");
        assertThat(get("WAREHOUSE", API + "/markdowns?locationId=" + DEFAULT_LOCATION)).isEmpty();
    }

    /** Job 30: the till reads a sticker by code and by id, and lists the live codes. */
    @Test
    void tillReadsStickerByCodeAndId() {
        UUID lot = deliver(BREAD, 8, TODAY.plusDays(1));
        JsonNode markdown = create(lot, Map.of("percent", 20)).get("markdown");
        String code = markdown.get("stickerCode").asText();

        JsonNode byCode = get("CASHIER", API + "/markdowns/by-code/" + code);
        assertThat(byCode.get("usable").asBoolean()).isTrue();
        assertThat(byCode.at("/markdown/newPrice").decimalValue()).isEqualByComparingTo("1.27");
        assertThat(get("CASHIER", API + "/markdowns/by-id/" + markdown.get("id").asText())
                .get("code").asText()).isEqualTo(code);
        assertThat(get("CASHIER", API + "/markdowns/live-codes").get("codes").toString()).contains(code);
        assertThat(call("CASHIER", HttpMethod.GET, API + "/markdowns/by-code/2800000000000", null)
                .getStatusCode().value()).isEqualTo(404);
    }

    /** Job 31: a scale PLU that reads like an active sticker is reported. */
    @Test
    void scaleClashCountsActiveStickers() {
        UUID lot = deliver(BREAD, 8, TODAY.plusDays(1));
        String code = create(lot, Map.of("percent", 20)).at("/markdown/stickerCode").asText();
        // WEIGHT_2_PLU5_CD_W5 reads the PLU from digits 2..6
        int plu = Integer.parseInt(code.substring(1, 6));

        JsonNode clash = get("WAREHOUSE", API + "/markdowns/clash?plu=" + plu + "&format=WEIGHT_2_PLU5_CD_W5");
        assertThat(clash.get("stickers").asInt()).isEqualTo(1);
        assertThat(clash.get("warning").isNull()).isFalse();
        JsonNode none = get("WAREHOUSE", API + "/markdowns/clash?plu=" + (plu == 1 ? 2 : 1)
                + "&format=WEIGHT_2_PLU5_CD_W5");
        assertThat(none.get("stickers").asInt()).isZero();
        assertThat(none.get("warning").isNull()).isTrue();
    }

    /** Job 32: the rules are read by the warehouse and replaced by an admin only. */
    @Test
    void rulesAreSavedCompletedAndKeptUnknownFields() {
        assertThat(get("WAREHOUSE", API + "/markdowns/settings").get("salesLookbackDays").asInt()).isEqualTo(28);

        Map<String, Object> rules = Map.of("salesLookbackDays", 14, "previousPriceWindowDays", 10,
                "futureField", "kept");
        assertThat(call("WAREHOUSE", HttpMethod.PUT, API + "/markdowns/settings", rules)
                .getStatusCode().value()).isEqualTo(403);
        JsonNode saved = put("ADMIN", API + "/markdowns/settings", rules);

        // the 30-day window of the law is the floor
        assertThat(saved.get("previousPriceWindowDays").asInt()).isEqualTo(30);
        JsonNode read = get("WAREHOUSE", API + "/markdowns/settings");
        assertThat(read.get("salesLookbackDays").asInt()).isEqualTo(14);
        assertThat(read.get("futureField").asText()).isEqualTo("kept");
        assertThat(read.get("categories").size()).isEqualTo(8);
        assertThat(get("WAREHOUSE", API + "/reports/expiring-lots").get("salesLookbackDays").asInt()).isEqualTo(14);
    }

    /** Rules that this version cannot read are not overwritten: 409, and the stored text stays. */
    @Test
    void rulesStoredByNewerVersionAreNotOverwritten() {
        String newer = "{\"salesLookbackDays\": \"four weeks\"}";
        jdbc.update("INSERT INTO markdown_settings (id, rules_json) VALUES (?, ?)",
                UUID.fromString("a3100000-0000-0000-0000-000000000001"), newer);

        assertThat(call("ADMIN", HttpMethod.PUT, API + "/markdowns/settings",
                Map.of("salesLookbackDays", 14)).getStatusCode().value()).isEqualTo(409);
        assertThat(jdbc.queryForObject("SELECT rules_json FROM markdown_settings", String.class)).isEqualTo(newer);
        // reading falls back to the defaults
        assertThat(get("WAREHOUSE", API + "/markdowns/settings").get("salesLookbackDays").asInt()).isEqualTo(28);
    }

    /**
     * Pricing: the percent rounds the price down; the previous price is the lowest of the
     * perishable window, a running group promotion included; a repeat markdown keeps the chain's
     * previous price and must go below the current one; refusals come back in the quote.
     */
    @Test
    void pricingRules() {
        UUID milk = deliver(MILK, 6, TODAY.plusDays(3));
        String quote = API + "/markdowns/quote?batchId=" + milk;

        // 2.79 with the running 10 % promotion of the dairy group gives 2.51
        JsonNode q = get("WAREHOUSE", quote + "&percent=20");
        assertThat(q.get("previousPrice").decimalValue()).isEqualByComparingTo("2.51");
        assertThat(q.get("windowDays").asInt()).isEqualTo(7);
        assertThat(q.get("perishable").asBoolean()).isTrue();
        assertThat(q.get("previousPriceRule").asText()).contains("промоция 10 %");
        // 2.51 × 0.8 = 2.008, down to 2.00; the real percent is 20.31
        assertThat(q.get("newPrice").decimalValue()).isEqualByComparingTo("2.00");
        assertThat(q.get("realPercent").decimalValue()).isEqualByComparingTo("20.31");
        // a given price announces the real percent rounded down
        assertThat(get("WAREHOUSE", quote + "&newPrice=2.26").get("percent").asInt()).isEqualTo(9);
        // neither given: the suggested step for 3 days left (20 %)
        assertThat(get("WAREHOUSE", quote).get("percent").asInt()).isEqualTo(20);

        assertThat(get("WAREHOUSE", quote + "&newPrice=2.51").get("refusal").asText()).contains("не е по-ниска");
        assertThat(get("WAREHOUSE", quote + "&percent=100").get("refusal").asText()).contains("от 1 до 99");
        assertThat(get("WAREHOUSE", quote + "&percent=10&validUntil=" + TODAY.plusDays(4))
                .get("refusal").asText()).contains("Използвай до");

        JsonNode first = create(milk, Map.of("percent", 20)).get("markdown");
        assertThat(call("WAREHOUSE", HttpMethod.POST, API + "/markdowns",
                Map.of("batchId", milk, "newPrice", 2.00)).getStatusCode().value()).isEqualTo(400);
        JsonNode second = create(milk, Map.of("percent", 40)).get("markdown");
        assertThat(second.get("previousPrice").decimalValue()).isEqualByComparingTo("2.51");
        assertThat(second.get("previousPriceRule").asText()).contains("Поредно намаление");
        assertThat(second.get("firstMarkdownId").asText()).isEqualTo(first.get("id").asText());
        assertThat(get("WAREHOUSE", API + "/markdowns")).hasSize(1);

        // a sticker on another lot of the article inside the window is the lowest price
        create(deliver(BREAD, 4, TODAY.plusDays(1)), Map.of("percent", 20));
        JsonNode next = get("WAREHOUSE", API + "/markdowns/quote?batchId=" + deliver(BREAD, 4, TODAY.plusDays(2)));
        assertThat(next.get("previousPrice").decimalValue()).isEqualByComparingTo("1.27");
        assertThat(next.get("previousPriceRule").asText()).contains("стикер");
    }

    /**
     * Sticker codes are EAN-13 starting with 28, unique per markdown; an ended sticker of a chain
     * reads as the markdown in force, an ended chain refuses, and an expired use-by lot refuses.
     */
    @Test
    void stickerCodes() {
        UUID milk = deliver(MILK, 6, TODAY.plusDays(3));
        JsonNode first = create(milk, Map.of("percent", 20)).get("markdown");
        JsonNode second = create(milk, Map.of("percent", 30)).get("markdown");
        String oldCode = first.get("stickerCode").asText();
        String newCode = second.get("stickerCode").asText();

        for (String code : new String[] {oldCode, newCode}) {
            assertThat(code).matches("28\\d{11}");
            int sum = 0;
            for (int i = 0; i < 12; i++) {
                sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            }
            assertThat(code.charAt(12) - '0').isEqualTo((10 - sum % 10) % 10);
        }
        assertThat(newCode).isNotEqualTo(oldCode);

        JsonNode old = get("CASHIER", API + "/markdowns/by-code/" + oldCode);
        assertThat(old.get("usable").asBoolean()).isTrue();
        assertThat(old.at("/markdown/id").asText()).isEqualTo(second.get("id").asText());
        assertThat(get("CASHIER", API + "/markdowns/live-codes").get("codes")).hasSize(2);

        post("WAREHOUSE", API + "/markdowns/" + second.get("id").asText() + "/end", null);
        JsonNode ended = get("CASHIER", API + "/markdowns/by-code/" + oldCode);
        assertThat(ended.get("usable").asBoolean()).isFalse();
        assertThat(ended.get("refusal").asText()).contains("прекратено");

        UUID expired = deliver(MILK, 2, TODAY.plusDays(1));
        String code = create(expired, Map.of("percent", 30)).at("/markdown/stickerCode").asText();
        jdbc.update("UPDATE batch_markdowns SET expiry_date = ? WHERE sticker_code = ?", TODAY.minusDays(1), code);
        JsonNode refused = get("CASHIER", API + "/markdowns/by-code/" + code);
        assertThat(refused.get("usable").asBoolean()).isFalse();
        assertThat(refused.get("pastBestBefore").asBoolean()).isTrue();
        // past best-before still sells, after the till's question
        UUID stale = deliver(BREAD, 2, TODAY.minusDays(1));
        String bread = create(stale, Map.of("percent", 40)).at("/markdown/stickerCode").asText();
        JsonNode confirm = get("CASHIER", API + "/markdowns/by-code/" + bread);
        assertThat(confirm.get("usable").asBoolean()).isTrue();
        assertThat(confirm.get("confirmText").asText()).contains("Най-добър до");
    }

    /**
     * The article's sale rate goes to its lots in expiry order: the lot expiring first is expected
     * to sell out (no advice), the later one is left with a surplus and gets its step.
     */
    @Test
    void expectedSalesGoToTheEarliestLotFirst() {
        ZoneId sofia = ZoneId.of("Europe/Sofia");
        Map<String, Object> old = new HashMap<>(Map.of("articleId", MILK, "batchNumber", "A",
                "supplierId", UUID.randomUUID(), "purchasePrice", 2.05, "quantity", 3,
                "expiryDate", TODAY.plusDays(1).toString(),
                "deliveryDate", TODAY.minusDays(30).atStartOfDay(sofia).toInstant().toString()));
        UUID first = UUID.fromString(post("WAREHOUSE", API + "/deliveries", old).get("id").asText());
        UUID second = deliver(MILK, 20, TODAY.plusDays(2));
        // four sold on each of the last 28 days
        for (int day = 1; day <= 28; day++) {
            jdbc.update("INSERT INTO stock_movements (id, article_id, location_id, movement_type, quantity, "
                    + "occurred_at, reference) VALUES (?, ?, ?, 'SALE', 4, ?, ?)", UUID.randomUUID(), MILK,
                    DEFAULT_LOCATION, TODAY.minusDays(day).atTime(12, 0).atZone(sofia).toOffsetDateTime(), "S-" + day);
        }

        JsonNode rows = get("WAREHOUSE", API + "/reports/expiring-lots?days=3&locationId=" + DEFAULT_LOCATION).get("rows");

        assertThat(rows).hasSize(2);
        assertThat(rows.at("/0/batchId").asText()).isEqualTo(first.toString());
        assertThat(rows.at("/0/salesPerDay").decimalValue()).isEqualByComparingTo("4");
        assertThat(rows.at("/0/verdict").asText()).isEqualTo("YES");
        assertThat(rows.at("/0/suggestedPercent").isNull()).isTrue();
        assertThat(rows.at("/1/batchId").asText()).isEqualTo(second.toString());
        assertThat(rows.at("/1/verdict").asText()).isEqualTo("NO");
        assertThat(rows.at("/1/suggestedPercent").asInt()).isEqualTo(30);
    }

    /** A sale that emptied the marked-down lot may still scan its sticker; anyone else may not. */
    @Test
    void stickerOfASoldOutLotServesOnlyThatSale() {
        UUID lot = deliver(BREAD, 2, TODAY.plusDays(1));
        String code = create(lot, Map.of("percent", 20)).at("/markdown/stickerCode").asText();
        UUID sale = UUID.randomUUID();
        post("CASHIER", API + "/deductions", Map.of("articleId", BREAD, "quantity", 2,
                "reference", sale.toString(), "batchId", lot));

        JsonNode other = get("CASHIER", API + "/markdowns/by-code/" + code);
        assertThat(other.get("usable").asBoolean()).isFalse();
        assertThat(other.get("refusal").asText()).contains("продадена");
        JsonNode same = get("CASHIER", API + "/markdowns/by-code/" + code + "?saleId=" + sale);
        assertThat(same.get("usable").asBoolean()).isTrue();
        assertThat(same.at("/markdown/remainingQuantity").decimalValue()).isEqualByComparingTo("2");
        // nothing left to mark down, and an unknown lot is not found
        assertThat(call("WAREHOUSE", HttpMethod.POST, API + "/markdowns", Map.of("batchId", lot, "percent", 30))
                .getStatusCode().value()).isEqualTo(400);
        assertThat(call("WAREHOUSE", HttpMethod.GET, API + "/markdowns/quote?batchId=" + UUID.randomUUID(), null)
                .getStatusCode().value()).isEqualTo(404);
    }

    // ------------------------------------------------------------------ helpers

    private UUID deliver(UUID article, int quantity, LocalDate expiry) {
        Map<String, Object> body = new HashMap<>(Map.of("articleId", article, "batchNumber", "L-" + expiry,
                "supplierId", UUID.randomUUID(), "purchasePrice", 2.05, "quantity", quantity,
                "expiryDate", expiry.toString(), "sourceLineId", UUID.randomUUID()));
        return UUID.fromString(post("WAREHOUSE", API + "/deliveries", body).get("id").asText());
    }

    private JsonNode create(UUID lot, Map<String, Object> fields) {
        Map<String, Object> body = new HashMap<>(fields);
        body.put("batchId", lot);
        return post("WAREHOUSE", API + "/markdowns", body);
    }
}
