/*
 * Integration tests drive the inventory API as different roles to check several rules. Stock
 * settings take partial updates, automatic minimums are written and applied, and the threshold in
 * force follows manual and automatic switches. They also cover lot and movement queries and the
 * rules around locations. Requests are built as maps, using HashMap wherever a field is optional
 * or must be sent as null, and responses are read as JSON trees. Role checks sit beside each
 * behaviour: a cashier may read settings and locations but gets 403 for writes and lot queries,
 * and the warehouse role gets 403 for creating a location.
 */
package bg.market.inventory.reports;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Stock settings, automatic minimums, lot queries and locations. */
class SettingsAndLotsTest extends IntegrationTest {

    private static final String API = "/api/inventory";

    /**
     * The body starts as Map.of and is copied into a HashMap because Map.of accepts no null values
     * and cannot be changed. Location and source document are added only when given, so a null
     * argument leaves the field out of the request instead of sending it as null.
     */
    private JsonNode deliver(UUID article, double quantity, UUID location, UUID document) {
        Map<String, Object> body = new HashMap<>(Map.of("articleId", article, "batchNumber", "L-" + UUID.randomUUID(),
                "supplierId", UUID.randomUUID(), "purchasePrice", 2.00, "quantity", quantity,
                "expiryDate", LocalDate.now().plusDays(30).toString(), "sourceLineId", UUID.randomUUID()));
        if (location != null) {
            body.put("locationId", location);
        }
        if (document != null) {
            body.put("sourceDocumentId", document);
        }
        return post("WAREHOUSE", API + "/deliveries", body);
    }

    /** An active automatic minimum switched in at the given time. */
    private Map<String, Object> auto(UUID article, int min, int max, Instant switchedAt) {
        // The item is built from two Map.of calls because Map.of takes at most ten key–value
        // pairs; the shadow and applied values both take the given min and max.
        Map<String, Object> item = new HashMap<>();
        item.putAll(Map.of("articleId", article, "shadowMin", min, "shadowMax", max, "weeksOfData", 8,
                "eligible", true, "active", true, "switchedAt", switchedAt.toString(),
                "appliedMin", min, "appliedMax", max, "model", "weekly"));
        item.putAll(Map.of("reason", "Авто: 8 седмици данни", "computedOn", LocalDate.now().toString()));
        return item;
    }

    /**
     * Only the status code is returned, so refusals such as 403 and 404 can be asserted without
     * reading a body.
     */
    private int status(String role, HttpMethod method, String path, Object body) {
        return call(role, method, path, body).getStatusCode().value();
    }

    /** Job 13: stock settings are updated by the fields sent - an unsent field stays, a null clears it. */
    @Test
    void stockSettingsUpdateOnlySentFields() {
        String path = API + "/articles/" + BREAD + "/stock-settings";
        put("WAREHOUSE", path, Map.of("minQuantity", 5, "maxQuantity", 20));

        // Sending only the maximum changes it from 20 to 30 and leaves the minimum at 5.
        JsonNode kept = put("WAREHOUSE", path, Map.of("maxQuantity", 30));
        assertThat(kept.get("minQuantity").decimalValue()).isEqualByComparingTo("5");
        assertThat(kept.get("maxQuantity").decimalValue()).isEqualByComparingTo("30");

        Map<String, Object> clearMin = new HashMap<>();
        // The key has to be present with a null value to clear the field; leaving it out would
        // keep the 5.
        clearMin.put("minQuantity", null);
        put("WAREHOUSE", path, clearMin);
        JsonNode read = get("CASHIER", path);
        assertThat(read.get("minQuantity").isNull()).isTrue();
        assertThat(read.get("maxQuantity").decimalValue()).isEqualByComparingTo("30");
        assertThat(read.get("mode").asText()).isEqualTo("MANUAL");

        // Manual changes log nothing; taking over from an automatic minimum does.
        assertThat(get("WAREHOUSE", path + "/changes")).isEmpty();
        // A manual edit on an article with an active automatic minimum logs MANUAL_OVER_AUTO after
        // the AUTO_APPLIED entry written by the batch, and the list shows the newer entry first.
        put("ADMIN", API + "/auto-minimums", Map.of("items", List.of(auto(MILK, 4, 10, Instant.now()))));
        put("WAREHOUSE", API + "/articles/" + MILK + "/stock-settings", Map.of("minQuantity", 6));
        JsonNode changes = get("WAREHOUSE", API + "/articles/" + MILK + "/stock-settings/changes");
        assertThat(changes).extracting(c -> c.get("kind").asText()).containsExactly("MANUAL_OVER_AUTO", "AUTO_APPLIED");
        // The store-wide change list honours limit, so limit=1 gives one entry even though MILK
        // alone has two.
        assertThat(get("WAREHOUSE", API + "/stock-settings/changes?limit=1")).hasSize(1);
        assertThat(status("CASHIER", HttpMethod.PUT, path, Map.of("minQuantity", 1))).isEqualTo(403);
        // An article id that does not exist gives 404 rather than creating settings.
        assertThat(status("WAREHOUSE", HttpMethod.PUT, API + "/articles/" + UUID.randomUUID() + "/stock-settings",
                Map.of("minQuantity", 1))).isEqualTo(404);
    }

    /** Job 14: automatic minimums are written once, repeated writes are counted unchanged, and they apply. */
    @Test
    void autoMinimumsAreWrittenAndApply() {
        // Digits below a microsecond are not stored, so they make no change.
        Instant switchedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusNanos(123_456_789);
        // The same batch object is sent twice, so the second write carries identical values and
        // must count as unchanged.
        Map<String, Object> batch = Map.of("items", List.of(auto(MILK, 4, 10, switchedAt)));

        JsonNode first = put("WAREHOUSE", API + "/auto-minimums", batch);
        JsonNode again = put("WAREHOUSE", API + "/auto-minimums", batch);

        assertThat(first.get("changed").asInt()).isEqualTo(1);
        assertThat(again.get("changed").asInt()).isZero();
        assertThat(again.get("unchanged").asInt()).isEqualTo(1);
        // A request with no body changes nothing and is not refused.
        assertThat(put("WAREHOUSE", API + "/auto-minimums", null).get("changed").asInt()).isZero();
        JsonNode list = get("WAREHOUSE", API + "/auto-minimums");
        assertThat(list).hasSize(1);
        // The written minimum is in force at once: mode AUTO and an effective minimum of 4.
        assertThat(list.get(0).get("mode").asText()).isEqualTo("AUTO");
        assertThat(list.get(0).get("effectiveMin").decimalValue()).isEqualByComparingTo("4");
        assertThat(status("CASHIER", HttpMethod.PUT, API + "/auto-minimums", batch)).isEqualTo(403);
    }

    /**
     * Thresholds: the applied maximum is lifted to the applied minimum; a manual edit takes over
     * from auto until auto is switched in again later; reorder suggestions follow what is in force.
     */
    @Test
    void thresholdInForceFollowsTheLatestSwitch() {
        String settings = API + "/articles/" + MILK + "/stock-settings";
        deliver(MILK, 3, null, null);
        // The automatic minimum is sent with a maximum of 2 below its minimum of 5, to check that
        // the applied maximum is raised to the minimum.
        put("WAREHOUSE", API + "/auto-minimums", Map.of("items", List.of(auto(MILK, 5, 2, Instant.now()))));
        JsonNode auto = get("WAREHOUSE", settings);
        assertThat(auto.get("mode").asText()).isEqualTo("AUTO");
        assertThat(auto.get("effectiveMax").decimalValue()).isEqualByComparingTo("5");
        // 3 on hand, min 5, max lifted to 5 -> 2.
        assertThat(get("WAREHOUSE", API + "/reorder-suggestions").get(0).get("suggestedQuantity").decimalValue())
                .isEqualByComparingTo("2");

        JsonNode manual = put("WAREHOUSE", settings, Map.of("minQuantity", 1));
        assertThat(manual.get("mode").asText()).isEqualTo("MANUAL");
        // The unsent maximum keeps the value in force (the applied 5).
        assertThat(manual.get("maxQuantity").decimalValue()).isEqualByComparingTo("5");
        // With 3 on hand and a manual minimum of 1, no reorder is suggested.
        assertThat(get("WAREHOUSE", API + "/reorder-suggestions")).isEmpty();

        // The switch time is five seconds ahead, later than the manual edit, so automatic mode
        // takes over again with minimum 6.
        put("WAREHOUSE", API + "/auto-minimums",
                Map.of("items", List.of(auto(MILK, 6, 9, Instant.now().plusSeconds(5)))));
        JsonNode back = get("WAREHOUSE", settings);
        assertThat(back.get("mode").asText()).isEqualTo("AUTO");
        assertThat(back.get("effectiveMin").decimalValue()).isEqualByComparingTo("6");

        // The same values are sent with active set to false.
        Map<String, Object> off = auto(MILK, 6, 9, Instant.now());
        off.put("active", false);
        put("WAREHOUSE", API + "/auto-minimums", Map.of("items", List.of(off)));
        // With automatic turned off, the manual minimum of 1 is in force again and the newest
        // change is AUTO_OFF.
        assertThat(get("WAREHOUSE", settings).get("effectiveMin").decimalValue()).isEqualByComparingTo("1");
        assertThat(get("WAREHOUSE", settings + "/changes").get(0).get("kind").asText()).isEqualTo("AUTO_OFF");
    }

    /** Job 15: lots of an article and of a document, a lot's movements, write-offs and movements by reference. */
    @Test
    void lotQueriesFollowTheLots() {
        UUID document = UUID.randomUUID();
        // The lot is delivered with a document id so it can be found by document as well as by
        // article.
        JsonNode lot = deliver(BREAD, 10, null, document);
        String lotId = lot.get("id").asText();
        // The sale takes 3 and the write-off 2 from the only lot, leaving 10 - 3 - 2 = 5 and three
        // movements on it.
        post("CASHIER", API + "/deductions", Map.of("articleId", BREAD, "quantity", 3, "reference", "S-7"));
        ok(call("WAREHOUSE", HttpMethod.POST, API + "/write-offs", Map.of("articleId", BREAD, "batchId", lotId,
                "quantity", 2, "reason", "DAMAGED", "reference", "W-1")));

        JsonNode lots = get("WAREHOUSE", API + "/articles/" + BREAD + "/lots");
        assertThat(lots).hasSize(1);
        assertThat(lots.get(0).get("remainingQuantity").decimalValue()).isEqualByComparingTo("5");
        assertThat(lots.get(0).get("origin").asText()).isEqualTo("DELIVERY");
        assertThat(lots.get(0).get("movementCount").asLong()).isEqualTo(3);
        assertThat(get("WAREHOUSE", API + "/documents/" + document + "/lots").get(0).get("batchId").asText())
                .isEqualTo(lotId);

        // Three movements read in pages of 2 give two items, hasMore true and a total of 3.
        JsonNode page = get("WAREHOUSE", API + "/batches/" + lotId + "/movements?size=2");
        assertThat(page.get("items")).hasSize(2);
        assertThat(page.get("hasMore").asBoolean()).isTrue();
        assertThat(page.get("totalCount").asLong()).isEqualTo(3);

        assertThat(get("WAREHOUSE", API + "/articles/" + BREAD + "/write-offs").get(0).get("quantity").decimalValue())
                .isEqualByComparingTo("2");
        assertThat(get("WAREHOUSE", API + "/write-offs?locationId=" + DEFAULT_LOCATION)).hasSize(1);
        JsonNode sold = get("WAREHOUSE", API + "/movements?reference=S-7");
        assertThat(sold).hasSize(1);
        // Sales are stored as negative movement quantities, so selling 3 reads back as -3.
        assertThat(sold.get(0).get("quantity").decimalValue()).isEqualByComparingTo("-3");
        assertThat(status("WAREHOUSE", HttpMethod.GET, API + "/batches/" + UUID.randomUUID() + "/movements", null))
                .isEqualTo(404);
        assertThat(status("CASHIER", HttpMethod.GET, API + "/articles/" + BREAD + "/lots", null)).isEqualTo(403);
    }

    /** Job 16: a location is created, edited by the fields sent, deactivated and activated again. */
    @Test
    void locationLifecycle() {
        // The code " m2 " is stored as M2, trimmed and upper-cased.
        JsonNode created = ok(call("ADMIN", HttpMethod.POST, API + "/locations",
                Map.of("code", " m2 ", "name", "Магазин 2", "kind", "SHOP", "address", "ул. Първа 1")));
        String id = created.get("id").asText();
        assertThat(created.get("code").asText()).isEqualTo("M2");

        // The address is left out of this update, so the stored address stays.
        JsonNode renamed = put("ADMIN", API + "/locations/" + id, Map.of("code", "M2", "name", "Магазин Две", "kind", "SHOP"));
        assertThat(renamed.get("address").asText()).isEqualTo("ул. Първа 1");
        // Sending address as null clears it, unlike leaving it out.
        Map<String, Object> noAddress = new HashMap<>(Map.of("code", "M2", "name", "Магазин Две", "kind", "SHOP"));
        noAddress.put("address", null);
        assertThat(put("ADMIN", API + "/locations/" + id, noAddress).get("address").isNull()).isTrue();

        post("ADMIN", API + "/locations/" + id + "/deactivate", null);
        // The deactivated location is hidden from the default list. With includeInactive both
        // locations are listed: this one and the default.
        assertThat(get("CASHIER", API + "/locations")).extracting(l -> l.get("id").asText()).doesNotContain(id);
        assertThat(get("CASHIER", API + "/locations?includeInactive=true")).hasSize(2);
        assertThat(post("ADMIN", API + "/locations/" + id + "/activate", null).get("active").asBoolean()).isTrue();
        assertThat(get("CASHIER", API + "/locations/" + id).get("name").asText()).isEqualTo("Магазин Две");
        assertThat(status("WAREHOUSE", HttpMethod.POST, API + "/locations",
                Map.of("code", "M3", "name", "Магазин 3", "kind", "SHOP"))).isEqualTo(403);
    }

    /** Locations: codes are unique ignoring case; the default one and one with stock cannot be stopped. */
    @Test
    void locationRulesRefuseClashesAndStoppingWithStock() {
        String id = ok(call("ADMIN", HttpMethod.POST, API + "/locations",
                Map.of("code", "M2", "name", "Магазин 2", "kind", "SHOP"))).get("id").asText();
        // A code that differs only by case clashes with M2, both on create and when renaming the
        // default location, and each is refused with 400.
        assertThat(status("ADMIN", HttpMethod.POST, API + "/locations",
                Map.of("code", "m2", "name", "Друг", "kind", "SHOP"))).isEqualTo(400);
        assertThat(status("ADMIN", HttpMethod.PUT, API + "/locations/" + DEFAULT_LOCATION,
                Map.of("code", "m2", "name", "Склад", "kind", "WAREHOUSE"))).isEqualTo(400);

        // The default location can never be deactivated.
        assertThat(status("ADMIN", HttpMethod.POST, API + "/locations/" + DEFAULT_LOCATION + "/deactivate", null))
                .isEqualTo(400);
        // Once the new location holds 1 unit, deactivating it is refused too; an unknown id gives
        // 404.
        deliver(BREAD, 1, UUID.fromString(id), null);
        assertThat(status("ADMIN", HttpMethod.POST, API + "/locations/" + id + "/deactivate", null)).isEqualTo(400);
        assertThat(status("ADMIN", HttpMethod.POST, API + "/locations/" + UUID.randomUUID() + "/deactivate", null))
                .isEqualTo(404);
    }
}
