/*
 * Integration tests drive the inventory HTTP API as different roles to merge one article into
 * another. They then read stock, stock settings, change history and automatic minimums back
 * through the same API. The merge sweep and the sale warm-up beans are called directly instead of
 * waiting for their schedules. Each test seeds stock with deliver and reads it with stock. The
 * sweep test also counts matching lines in a log file under target before and after, so it needs
 * that file to exist.
 */
package bg.market.inventory.reports;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;
import bg.market.inventory.service.ArticleMergeSweep;
import bg.market.inventory.service.SaleWarmUp;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

/** Article merges, the merge sweep and the sale warm-up. */
class ArticleMergeTest extends IntegrationTest {

    private static final String API = "/api/inventory";
    /**
     * Log lines are counted only when they contain this id, so reports about any other merge leave
     * the count unchanged.
     */
    private static final String SETTLED_MERGE = "44444444-0000-4000-8000-000000000001";

    @Autowired
    private ArticleMergeSweep sweep;
    @Autowired
    private SaleWarmUp warmUp;

    /**
     * Each call sends a fresh batch number, supplier and source line, so repeated calls never look
     * like the same delivery line; the lot expires a week from today.
     */
    private void deliver(UUID article, double quantity) {
        post("WAREHOUSE", API + "/deliveries", Map.of("articleId", article, "batchNumber", "L-" + UUID.randomUUID(),
                "supplierId", UUID.randomUUID(), "purchasePrice", 2.05, "quantity", quantity,
                "expiryDate", LocalDate.now().plusDays(7).toString(), "sourceLineId", UUID.randomUUID()));
    }

    private JsonNode stock(UUID article) {
        return get("WAREHOUSE", API + "/articles/" + article + "/stock");
    }

    /** Late-merge reports the product-service stand-in has printed for the settled merge. */
    private long lateReports() throws Exception {
        // The whole log is read on every call, so the tests compare a count taken before with one
        // taken after rather than expecting an absolute number.
        return Files.readAllLines(Path.of("target/product-service.log")).stream()
                .filter(l -> l.startsWith("LATE_MERGE") && l.contains(SETTLED_MERGE)).count();
    }

    /** Job 35: merging moves the merged article's stock and settings to the survivor; a repeat moves nothing. */
    @Test
    void mergeMovesStockAndSettingsToTheSurvivor() {
        // The merged article gets 4 and the survivor 1, so after the merge the survivor should
        // hold 4 + 1 = 5 and the merged article 0.
        deliver(OLD_MILK, 4);
        deliver(MILK, 1);
        // Both articles get their own minimum, 9 and 2; after the merge the survivor keeps 2 and
        // the merged article reads null.
        put("WAREHOUSE", API + "/articles/" + OLD_MILK + "/stock-settings", Map.of("minQuantity", 9));
        put("WAREHOUSE", API + "/articles/" + MILK + "/stock-settings", Map.of("minQuantity", 2));
        Map<String, Object> merge = Map.of("keepId", MILK, "mergedId", OLD_MILK);

        JsonNode moved = post("ADMIN", API + "/article-merges", merge).get("moved");

        // One lot and one movement are reported as moved, matching the single delivery booked on
        // the merged article.
        assertThat(moved.get("партиди").asInt()).isEqualTo(1);
        assertThat(moved.get("движения").asInt()).isEqualTo(1);
        // The survivor's own settings win; the merged article's are removed.
        assertThat(moved.has("настройки за минимум")).isFalse();
        assertThat(stock(MILK).get("totalQuantity").decimalValue()).isEqualByComparingTo("5");
        assertThat(stock(OLD_MILK).get("totalQuantity").decimalValue()).isEqualByComparingTo("0");
        assertThat(get("WAREHOUSE", API + "/articles/" + MILK + "/stock-settings").get("minQuantity").decimalValue())
                .isEqualByComparingTo("2");
        assertThat(get("WAREHOUSE", API + "/articles/" + OLD_MILK + "/stock-settings").get("minQuantity").isNull())
                .isTrue();
        // Repeating the same merge returns an empty moved object because the merged article has
        // nothing left.
        assertThat(post("ADMIN", API + "/article-merges", merge).get("moved")).isEmpty();
        assertThat(call("ADMIN", HttpMethod.POST, API + "/article-merges", Map.of("keepId", MILK, "mergedId", MILK))
                .getStatusCode().value()).isEqualTo(400);
        assertThat(call("WAREHOUSE", HttpMethod.POST, API + "/article-merges", merge).getStatusCode().value())
                .isEqualTo(403);
    }

    /** Merge: settings and their history move to a survivor that has none; the automatic minimum is dropped. */
    @Test
    void mergeCarriesSettingsToASurvivorWithout() {
        // The automatic minimum is written first and the manual settings second, so the history
        // that moves holds AUTO_APPLIED and then MANUAL_OVER_AUTO, read back newest first on the
        // survivor.
        put("WAREHOUSE", API + "/auto-minimums", Map.of("items", List.of(Map.of("articleId", OLD_MILK,
                "weeksOfData", 8, "eligible", true, "active", true, "switchedAt", "2025-01-01T00:00:00Z",
                "appliedMin", 3, "appliedMax", 6))));
        put("WAREHOUSE", API + "/articles/" + OLD_MILK + "/stock-settings", Map.of("minQuantity", 9, "maxQuantity", 12));

        JsonNode moved = post("ADMIN", API + "/article-merges", Map.of("keepId", MILK, "mergedId", OLD_MILK)).get("moved");

        assertThat(moved.get("настройки за минимум").asInt()).isEqualTo(1);
        JsonNode settings = get("WAREHOUSE", API + "/articles/" + MILK + "/stock-settings");
        assertThat(settings.get("minQuantity").decimalValue()).isEqualByComparingTo("9");
        assertThat(settings.get("maxQuantity").decimalValue()).isEqualByComparingTo("12");
        assertThat(get("WAREHOUSE", API + "/articles/" + MILK + "/stock-settings/changes"))
                .extracting(c -> c.get("kind").asText()).containsExactly("MANUAL_OVER_AUTO", "AUTO_APPLIED");
        assertThat(get("WAREHOUSE", API + "/articles/" + OLD_MILK + "/stock-settings/changes")).isEmpty();
        JsonNode autos = get("WAREHOUSE", API + "/auto-minimums");
        assertThat(autos).extracting(a -> a.get("articleId").asText()).containsExactly(MILK.toString());
        assertThat(autos.get(0).get("appliedMin").isNull()).isTrue();
    }

    /** Merge: both articles on one open stock take stop the merge and nothing moves. */
    @Test
    void mergeStopsOnASharedOpenStockTake() {
        deliver(OLD_MILK, 2);
        // The refusal body has to carry the stock take's order number, and the 2 delivered units
        // must still sit on the merged article.
        post("WAREHOUSE", API + "/stock-takes", Map.of("articleIds", List.of(MILK, OLD_MILK), "orderNumber", "З-7"));

        var refused = call("ADMIN", HttpMethod.POST, API + "/article-merges", Map.of("keepId", MILK, "mergedId", OLD_MILK));

        assertThat(refused.getStatusCode().value()).isEqualTo(400);
        assertThat(refused.getBody()).contains("З-7");
        assertThat(stock(OLD_MILK).get("totalQuantity").decimalValue()).isEqualByComparingTo("2");
    }

    /** Job 36: the sweep re-runs the settled merge, moves stock that came late and reports it once. */
    @Test
    void sweepMovesLateStockAndReportsIt() throws Exception {
        // These 3 units arrive on the merged article after its merge has settled, so only the
        // sweep can move them to the survivor.
        deliver(OLD_MILK, 3);
        long before = lateReports();

        sweep.nightly();

        assertThat(stock(MILK).get("totalQuantity").decimalValue()).isEqualByComparingTo("3");
        assertThat(stock(OLD_MILK).get("totalQuantity").decimalValue()).isEqualByComparingTo("0");
        assertThat(lateReports()).isEqualTo(before + 1);
        // A second run finds nothing late, so the count stays at before + 1.
        sweep.nightly();
        assertThat(lateReports()).isEqualTo(before + 1);
    }

    /** Job 37: the sale warm-up runs its lookups against the data without an error. */
    @Test
    void saleWarmUpRunsAgainstSales() {
        deliver(MILK, 5);
        // A sale of 2 out of the 5 delivered gives the warm-up lookups a sale to read.
        post("CASHIER", API + "/deductions", Map.of("articleId", MILK, "quantity", 2, "reference", "S-1"));

        // The work of the scheduled tick, called so that an error is not swallowed by the tick.
        ReflectionTestUtils.invokeMethod(warmUp, "warm");
    }
}
