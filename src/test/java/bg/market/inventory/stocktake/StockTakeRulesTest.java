/*
 * Exercises the stock-take workflow over HTTP under several roles: starting a sheet, posting
 * counts, submitting, recounts, review, return to counting and completion, plus cycle-count
 * scheduling, node ownership and sheets for one location. Each count changes stock at once, so the
 * tests check lots and stock_movements right after counting rather than at completion. A line's
 * systemQuantity stays the stock found when the sheet started. The helpers for delivering,
 * starting, counting and reading lines are inherited, and remaining reads one lot's quantity
 * straight from the batches table.
 */
package bg.market.inventory.stocktake;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class StockTakeRulesTest extends StockTakeSupport {

    /** A count posts its difference at once: a shortage draws the earliest lot, a surplus makes a STOCK_TAKE lot at zero cost. */
    @Test
    void countSettlesStockAsShortageDrawOrSurplusLot() {
        // Two lots of five with different expiry dates; the one expiring first is the earliest
        // lot, which a shortage draws from.
        UUID early = deliver(BREAD, 5, "2029-06-01");
        UUID late = deliver(BREAD, 5, "2030-06-01");
        String id = start(Map.of("articleIds", List.of(BREAD))).get("id").asText();

        // Counting 7 against a stock of 10 is a shortage of 3, all taken from the early lot (5 − 3
        // = 2), while the late lot keeps 5; the movement carries the stock take id as its
        // reference.
        count(id, Map.of("articleId", BREAD, "countedQuantity", 7));
        assertThat(remaining(early)).isEqualByComparingTo("2");
        assertThat(remaining(late)).isEqualByComparingTo("5");
        assertThat(jdbc.queryForObject("SELECT sum(quantity) FROM stock_movements WHERE movement_type = "
                + "'STOCK_TAKE_SHORTAGE' AND reference = ?", BigDecimal.class, id)).isEqualByComparingTo("3");

        // Counting 12 against the 7 now in stock is a surplus of 5, booked as a new STOCK_TAKE lot
        // at purchase price zero whose source document is this stock take.
        count(id, Map.of("articleId", BREAD, "countedQuantity", 12));
        Map<String, Object> surplus = jdbc.queryForMap("SELECT remaining_quantity, purchase_price, source_document_id "
                + "FROM batches WHERE source_type = 'STOCK_TAKE'");
        assertThat((BigDecimal) surplus.get("remaining_quantity")).isEqualByComparingTo("5");
        assertThat((BigDecimal) surplus.get("purchase_price")).isEqualByComparingTo("0");
        assertThat(surplus.get("source_document_id").toString()).isEqualTo(id);

        // A negative increment is taken while the total stays at or above zero.
        count(id, Map.of("articleId", BREAD, "countedQuantity", -2, "add", true));
        // Adding −2 to 12 gives 10, but adding −20 would go below zero and is refused; a count
        // without a quantity is refused too, and stock stays at 10.
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/counts",
                Map.of("articleId", BREAD, "countedQuantity", -20, "add", true))).isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/counts", Map.of("articleId", BREAD)))
                .isEqualTo(400);
        assertThat(stock(BREAD)).isEqualByComparingTo("10");

        // Articles off the sheet join it when counted; a composite without own stock and an unknown id do not.
        assertThat(articleIds(count(id, Map.of("articleId", FLOUR, "countedQuantity", 1)))).contains(FLOUR.toString());
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/counts",
                Map.of("articleId", PASTRY, "countedQuantity", 1))).isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/counts",
                Map.of("articleId", UUID.randomUUID(), "countedQuantity", 1))).isEqualTo(404);

        // Completion compares against the stock at start, 10, so the final count of 10 gives
        // difference zero; the BREAD line keeps its three counts in order, while the FLOUR count
        // stays on its own line.
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        JsonNode done = post("ADMIN", ST + "/" + id + "/complete", null);
        JsonNode bread = line(done, BREAD);
        assertThat(bread.get("systemQuantity").decimalValue()).isEqualByComparingTo("10");
        assertThat(bread.get("difference").decimalValue()).isEqualByComparingTo("0");
        assertThat(bread.get("counts").findValuesAsText("mode")).containsExactly("REPLACE", "REPLACE", "ADD");
        // Completion posts nothing further, because every count already moved the stock.
        assertThat(stock(BREAD)).isEqualByComparingTo("10");
    }

    /** A batch count must list every lot with stock; each lot is corrected on its own and the unassigned rest becomes a new lot. */
    @Test
    void batchCountListsEveryLotAndCorrectsEach() {
        // MILK has two lots, 5 and 3, so a batch count must name both.
        UUID first = deliver(MILK, 5, "2029-06-01");
        UUID second = deliver(MILK, 3, "2030-06-01");
        String id = start(Map.of("articleIds", List.of(MILK))).get("id").asText();
        String counts = ST + "/" + id + "/counts";

        // Leaving out the second lot, naming a lot that does not exist, and omitting a lot's
        // quantity are each refused.
        assertThat(status("WAREHOUSE", HttpMethod.POST, counts, Map.of("articleId", MILK,
                "batchCounts", List.of(Map.of("batchId", first, "quantity", 1))))).isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.POST, counts, Map.of("articleId", MILK, "batchCounts",
                List.of(Map.of("batchId", first, "quantity", 1), Map.of("batchId", UUID.randomUUID(), "quantity", 1)))))
                .isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.POST, counts, Map.of("articleId", MILK,
                "batchCounts", List.of(Map.of("batchId", first))))).isEqualTo(400);
        // Refused after the lot movements were posted: everything rolls back.
        assertThat(status("WAREHOUSE", HttpMethod.POST, counts, Map.of("articleId", MILK, "batchCounts",
                List.of(Map.of("batchId", first, "quantity", 1), Map.of("batchId", second, "quantity", 1)),
                "unassignedQuantity", -1))).isEqualTo(400);
        // The first lot still holds 5, although its correction to 1 was posted before the negative
        // unassigned quantity was refused, which shows the whole count rolled back.
        assertThat(remaining(first)).isEqualByComparingTo("5");

        // The counted total is 4 + 3 + 1 = 8: the first lot drops from 5 to 4, the second stays at
        // 3, and the unassigned 1 becomes a new STOCK_TAKE lot; the zone summary joins the zone
        // name and its total.
        JsonNode milk = line(count(id, Map.of("articleId", MILK, "zone", "Хладилник", "batchCounts",
                List.of(Map.of("batchId", first, "quantity", 4), Map.of("batchId", second, "quantity", 3)),
                "unassignedQuantity", 1)), MILK);
        assertThat(milk.get("countedQuantity").decimalValue()).isEqualByComparingTo("8");
        assertThat(milk.get("zoneSummary").asText()).isEqualTo("Хладилник 8");
        assertThat(remaining(first)).isEqualByComparingTo("4");
        assertThat(remaining(second)).isEqualByComparingTo("3");
        assertThat(jdbc.queryForObject("SELECT remaining_quantity FROM batches WHERE source_type = 'STOCK_TAKE'",
                BigDecimal.class)).isEqualByComparingTo("1");
        assertThat(stock(MILK)).isEqualByComparingTo("8");
    }

    /** Submitting flags lines over the percent or value threshold for a blind recount by another counter. */
    @Test
    void submitFlagsLinesOverThresholdsForRecountByAnotherCounter() {
        deliver(BREAD, 10);
        deliver(MILK, 40);
        deliver(FLOUR, 100);
        // Both thresholds are 5, and a line is flagged when it is over either the percent or the
        // value threshold, so BREAD and FLOUR are flagged and MILK is not.
        String id = start(Map.of("articleIds", List.of(BREAD, MILK, FLOUR),
                "reviewThresholdPercent", 5, "reviewThresholdValue", 5)).get("id").asText();
        count(id, Map.of("articleId", BREAD, "countedQuantity", 9));   // 10% over 5%, 1.32 under 5
        count(id, Map.of("articleId", MILK, "countedQuantity", 39));   // 2.5% and 2.46: under both
        count(id, Map.of("articleId", FLOUR, "countedQuantity", 97));  // 3%, but 5.22 over 5

        // With recounts pending the sheet stays IN_PROGRESS, and each flagged line comes back with
        // no counted quantity and no counts, so the recount is blind.
        JsonNode submitted = post("WAREHOUSE", ST + "/" + id + "/submit", null);
        assertThat(submitted.get("status").asText()).isEqualTo("IN_PROGRESS");
        assertThat(submitted.get("recountPendingLines").asInt()).isEqualTo(2);
        assertThat(line(submitted, MILK).get("recountRequired").asBoolean()).isFalse();
        assertThat(line(submitted, FLOUR).get("countedQuantity").isNull()).isTrue();
        assertThat(line(submitted, FLOUR).get("counts").size()).isZero();

        String counts = ST + "/" + id + "/counts";
        // The counter of the first count may not recount, and the recount may not be an increment.
        assertThat(status("WAREHOUSE", HttpMethod.POST, counts, Map.of("articleId", BREAD, "countedQuantity", 10)))
                .isEqualTo(400);
        assertThat(status("ADMIN", HttpMethod.POST, counts, Map.of("articleId", BREAD, "countedQuantity", 1, "add", true)))
                .isEqualTo(400);
        // ADMIN's plain count is taken as the recount and recorded as the line's second count, in
        // mode RECOUNT.
        JsonNode bread = line(count(id, Map.of("articleId", BREAD, "countedQuantity", 10), "ADMIN"), BREAD);
        assertThat(bread.get("recountDone").asBoolean()).isTrue();
        assertThat(bread.get("recountedBy").asText()).isEqualTo("Тест ADMIN");
        assertThat(bread.at("/counts/1/mode").asText()).isEqualTo("RECOUNT");
        // The single imported row is skipped and reported in skippedRows instead of failing the
        // request; FLOUR still awaits its recount, so submitting keeps the sheet IN_PROGRESS.
        JsonNode imported = post("WAREHOUSE", ST + "/" + id + "/counts/import", Map.of("content", "3800001000057;90"));
        assertThat(imported.get("skippedRows").asInt()).isEqualTo(1);
        assertThat(post("WAREHOUSE", ST + "/" + id + "/submit", null).get("status").asText()).isEqualTo("IN_PROGRESS");

        // The recount that is still over the threshold is not flagged again.
        count(id, Map.of("articleId", FLOUR, "countedQuantity", 96), "ADMIN");
        // Once every flagged line is recounted, submit moves the sheet to IN_REVIEW; FLOUR keeps
        // its first count 97 and the start stock 100 beside the recount, which has already set
        // stock to 96.
        JsonNode review = post("WAREHOUSE", ST + "/" + id + "/submit", null);
        assertThat(review.get("status").asText()).isEqualTo("IN_REVIEW");
        JsonNode flour = line(review, FLOUR);
        assertThat(flour.get("firstCountedQuantity").decimalValue()).isEqualByComparingTo("97");
        assertThat(flour.get("systemQuantity").decimalValue()).isEqualByComparingTo("100");
        assertThat(stock(FLOUR)).isEqualByComparingTo("96");
    }

    /** A count sent again with the same clientRequestId is answered once; a different count under that id is refused. */
    @Test
    void clientRequestReplayIsAnsweredOnceAndOtherCountsRefused() {
        UUID lot = deliver(MILK, 2);
        String id = start(Map.of("articleIds", List.of(BREAD, MILK))).get("id").asText();
        String counts = ST + "/" + id + "/counts";
        // One clientRequestId is reused across the requests below to test how repeats are handled.
        UUID request = UUID.randomUUID();
        count(id, Map.of("articleId", BREAD, "countedQuantity", 4, "clientRequestId", request));
        // 4.0004 is taken as a repeat of the count of 4: stock stays 4 and only one count row
        // exists.
        count(id, Map.of("articleId", BREAD, "countedQuantity", 4.0004, "clientRequestId", request));
        assertThat(stock(BREAD)).isEqualByComparingTo("4");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM stock_take_counts", Integer.class)).isEqualTo(1);

        // Under the same id, a different quantity, an increment and another article are all
        // refused.
        assertThat(status("WAREHOUSE", HttpMethod.POST, counts,
                Map.of("articleId", BREAD, "countedQuantity", 5, "clientRequestId", request))).isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.POST, counts,
                Map.of("articleId", BREAD, "countedQuantity", 4, "add", true, "clientRequestId", request))).isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.POST, counts,
                Map.of("articleId", MILK, "countedQuantity", 4, "clientRequestId", request))).isEqualTo(400);

        // A batch count repeated under its own id succeeds, and stock stays at 1 in the lot plus 2
        // unassigned, which is 3.
        UUID batchRequest = UUID.randomUUID();
        Map<String, Object> byBatch = Map.of("articleId", MILK, "batchCounts",
                List.of(Map.of("batchId", lot, "quantity", 1)), "unassignedQuantity", 2, "clientRequestId", batchRequest);
        count(id, byBatch);
        count(id, byBatch);
        assertThat(stock(MILK)).isEqualByComparingTo("3");

        // A request id already used on one stock take is refused on another.
        String other = start(Map.of("articleIds", List.of(BREAD))).get("id").asText();
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + other + "/counts",
                Map.of("articleId", BREAD, "countedQuantity", 4, "clientRequestId", request))).isEqualTo(400);

        // Still answered once the stock take has moved on to review.
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        assertThat(count(id, Map.of("articleId", BREAD, "countedQuantity", 4, "clientRequestId", request))
                .get("status").asText()).isEqualTo("IN_REVIEW");
    }

    /** A stock take counts only on the node that owns it, until an ADMIN takes it over. */
    @Test
    void otherNodeIsRefusedUntilAdminTakesOver() {
        String id = start(Map.of("articleIds", List.of(BREAD, MILK))).get("id").asText();
        // Assigns the sheet to another node directly in the table.
        jdbc.update("UPDATE stock_takes SET node_id = 'till-2' WHERE id = ?::uuid", id);

        var refused = call("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/counts",
                Map.of("articleId", BREAD, "countedQuantity", 1));
        assertThat(refused.getStatusCode().value()).isEqualTo(400);
        assertThat(refused.getBody()).contains("касата");
        // Import, zeroing uncounted lines and removing a line are refused on a foreign node too,
        // and WAREHOUSE may not take the sheet over.
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/counts/import", Map.of("content", "1024;1")))
                .isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/zero-uncounted", null)).isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.DELETE, ST + "/" + id + "/lines/" + MILK, null)).isEqualTo(400);
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/take-over", null)).isEqualTo(403);

        // ADMIN's take-over moves the sheet to node-1, after which WAREHOUSE can count, zero the
        // uncounted MILK line and submit; a submitted sheet can no longer be taken over.
        assertThat(post("ADMIN", ST + "/" + id + "/take-over", null).get("nodeId").asText()).isEqualTo("node-1");
        count(id, Map.of("articleId", BREAD, "countedQuantity", 1));
        post("WAREHOUSE", ST + "/" + id + "/zero-uncounted", null);
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        assertThat(status("ADMIN", HttpMethod.POST, ST + "/" + id + "/take-over", null)).isEqualTo(400);
    }

    /** The workflow refuses steps out of order, returns only lines on the sheet, and closes the sheet once completed. */
    @Test
    void workflowRefusesStepsOutOfOrder() {
        // A sheet started with no articles has no lines and cannot be submitted.
        String empty = start(Map.of("notes", "празна")).get("id").asText();
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + empty + "/submit", null)).isEqualTo(400);

        String id = start(Map.of("articleIds", List.of(BREAD, MILK))).get("id").asText();
        count(id, Map.of("articleId", BREAD, "countedQuantity", 1));
        // MILK is still uncounted, so submit fails; complete and return-to-counting are refused
        // while the sheet is not in review.
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/submit", null)).isEqualTo(400);
        assertThat(status("ADMIN", HttpMethod.POST, ST + "/" + id + "/complete", null)).isEqualTo(400);
        assertThat(status("ADMIN", HttpMethod.POST, ST + "/" + id + "/return-to-counting", null)).isEqualTo(400);

        count(id, Map.of("articleId", MILK, "countedQuantity", 0));
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        // FLOUR is not on the sheet, so the whole return is refused and the status stays
        // IN_REVIEW.
        assertThat(status("ADMIN", HttpMethod.POST, ST + "/" + id + "/return-to-counting",
                Map.of("reason", "x", "articleIds", List.of(BREAD, FLOUR)))).isEqualTo(400);
        assertThat(get("ADMIN", ST + "/" + id).get("status").asText()).isEqualTo("IN_REVIEW");
        // A reason code is returned with its display label.
        assertThat(line(patch(id, BREAD, Map.of("reasonCode", "DAMAGE")), BREAD).get("reasonLabel").asText())
                .isEqualTo("Повреда");

        // The order number is passed as a query parameter and echoed back, with the completing
        // user's display name.
        JsonNode done = post("ADMIN", ST + "/" + id + "/complete?orderNumber=З-7", null);
        assertThat(done.get("orderNumber").asText()).isEqualTo("З-7");
        assertThat(done.get("completedBy").asText()).isEqualTo("Тест ADMIN");
        // A completed sheet refuses line edits, and its review answers 409 rather than 400.
        assertThat(status("WAREHOUSE", HttpMethod.PATCH, ST + "/" + id + "/lines/" + BREAD, Map.of("note", "x")))
                .isEqualTo(400);
        assertThat(status("ADMIN", HttpMethod.GET, ST + "/" + id + "/review", null)).isEqualTo(409);
    }

    /** Stock-take writes, approvals and reports keep to their roles; cost fields are hidden from other roles. */
    @Test
    void rolesAreRefusedAndCostsHiddenOutsideWarehouse() {
        deliver(BREAD, 3);
        // CASHIER and a request without a role may not start a sheet.
        assertThat(status("CASHIER", HttpMethod.POST, ST, Map.of("articleIds", List.of(BREAD)))).isEqualTo(403);
        assertThat(status(null, HttpMethod.POST, ST, Map.of("articleIds", List.of(BREAD)))).isEqualTo(403);
        String id = start(Map.of("articleIds", List.of(BREAD), "reviewThresholdValue", 50)).get("id").asText();
        // SHELF_STOCKER may read a sheet, as the loop below does, but may not post counts.
        assertThat(status("SHELF_STOCKER", HttpMethod.POST, ST + "/" + id + "/counts",
                Map.of("articleId", BREAD, "countedQuantity", 1))).isEqualTo(403);
        assertThat(status("CASHIER", HttpMethod.POST, ST + "/cycle-count", null)).isEqualTo(403);
        assertThat(status("CASHIER", HttpMethod.GET, ST + "/cycle-count/due", null)).isEqualTo(403);
        count(id, Map.of("articleId", BREAD, "countedQuantity", 1));
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        // Review, return to counting and completion belong to ADMIN; WAREHOUSE gets 403 for each.
        assertThat(status("WAREHOUSE", HttpMethod.GET, ST + "/review", null)).isEqualTo(403);
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/return-to-counting", null)).isEqualTo(403);
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/complete", null)).isEqualTo(403);
        post("ADMIN", ST + "/" + id + "/complete", null);
        assertThat(status("CASHIER", HttpMethod.GET, ST + "/" + id + "/report", null)).isEqualTo(403);
        assertThat(status("CASHIER", HttpMethod.GET, ST + "/" + id + "/report/csv", null)).isEqualTo(403);

        // Counting 1 of 3 gives a difference of −2, valued at 1.32 each, which makes −2.64, and
        // WAREHOUSE sees these values.
        JsonNode seen = line(get("WAREHOUSE", ST + "/" + id), BREAD);
        assertThat(seen.get("unitPrice").decimalValue()).isEqualByComparingTo("1.32");
        assertThat(seen.get("differenceValue").decimalValue()).isEqualByComparingTo("-2.64");
        // CASHIER and SHELF_STOCKER see the quantity difference but get null for unit price,
        // difference value and the value threshold.
        for (String role : List.of("CASHIER", "SHELF_STOCKER")) {
            JsonNode hidden = get(role, ST + "/" + id);
            assertThat(hidden.get("reviewThresholdValue").isNull()).isTrue();
            assertThat(line(hidden, BREAD).get("unitPrice").isNull()).isTrue();
            assertThat(line(hidden, BREAD).get("differenceValue").isNull()).isTrue();
            assertThat(line(hidden, BREAD).get("difference").decimalValue()).isEqualByComparingTo("-2");
        }
    }

    /** The cycle-count schedule ranks sold articles first and leaves out articles counted within their interval. */
    @Test
    void cycleCountRanksBySalesAndSkipsRecentlyCounted() {
        deliver(MILK, 10);
        // Selling 4 MILK makes it the only sold article here, which ranks it first as class A with
        // a seven-day interval.
        post("CASHIER", "/api/inventory/stock/deduct-sale", Map.of("saleId", UUID.randomUUID(),
                "lines", List.of(Map.of("articleId", MILK, "quantity", 4))));
        deliver(BREAD, 2);
        // BREAD is counted by a completed sheet, which keeps it off the due list; PASTRY does not
        // appear either.
        complete(start(Map.of("articleIds", List.of(BREAD))).get("id").asText(), BREAD, 2);

        JsonNode due = get("WAREHOUSE", ST + "/cycle-count/due");
        assertThat(due.get(0).get("articleId").asText()).isEqualTo(MILK.toString());
        assertThat(due.get(0).get("abcClass").asText()).isEqualTo("A");
        assertThat(due.get(0).get("frequencyDays").asInt()).isEqualTo(7);
        assertThat(due.findValuesAsText("articleId")).doesNotContain(BREAD.toString(), PASTRY.toString());

        // limit 1 puts only the top-ranked article on the new sheet, while limit 0 takes every due
        // article.
        JsonNode cycle = post("WAREHOUSE", ST + "/cycle-count", Map.of("limit", 1, "notes", "Седмично"));
        assertThat(articleIds(cycle)).containsExactly(MILK.toString());
        assertThat(post("WAREHOUSE", ST + "/cycle-count", Map.of("limit", 0)).get("totalLines").asInt())
                .isEqualTo(due.size());
    }

    /** A stock take of another location sees, offers and corrects only that location's stock. */
    @Test
    void locationStockTakeTouchesOnlyItsLocation() {
        // A second location of kind SHOP; BREAD then has 5 at the default location and a lot of 3
        // in the shop.
        String shop = post("ADMIN", "/api/inventory/locations",
                Map.of("code", "S2", "name", "Магазин 2", "kind", "SHOP")).get("id").asText();
        deliver(BREAD, 5);
        UUID there = UUID.fromString(post("WAREHOUSE", "/api/inventory/deliveries", Map.of("articleId", BREAD,
                "batchNumber", "L-S2", "supplierId", UUID.randomUUID(), "purchasePrice", 1.10, "quantity", 3,
                "locationId", shop)).get("id").asText());
        String id = start(Map.of("articleIds", List.of(BREAD), "locationId", shop)).get("id").asText();

        // Only the shop lot is offered for a sheet of that location.
        assertThat(get("WAREHOUSE", ST + "/" + id + "/articles/" + BREAD + "/batches")
                .findValuesAsText("batchId")).containsExactly(there.toString());
        // Counting 1 draws the shop lot down from 3 to 1 and leaves the default location's 5
        // untouched.
        count(id, Map.of("articleId", BREAD, "countedQuantity", 1));
        assertThat(remaining(there)).isEqualByComparingTo("1");
        assertThat(get("WAREHOUSE", "/api/inventory/articles/" + BREAD + "/stock?locationId=" + DEFAULT_LOCATION)
                .get("totalQuantity").decimalValue()).isEqualByComparingTo("5");
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        JsonNode done = post("ADMIN", ST + "/" + id + "/complete", null);
        assertThat(done.get("locationId").asText()).isEqualTo(shop);
        // systemQuantity is the shop's stock at start, 3, not the total across locations.
        assertThat(line(done, BREAD).get("systemQuantity").decimalValue()).isEqualByComparingTo("3");
    }

    /** The review lists the differences by value and, after a return, the lines recounted to no difference. */
    @Test
    void reviewAddsLinesRecountedWithoutDifferenceAfterReturn() {
        deliver(BREAD, 10);
        deliver(MILK, 10);
        deliver(FLOUR, 10);
        String id = start(Map.of("articleIds", List.of(BREAD, MILK, FLOUR))).get("id").asText();
        count(id, Map.of("articleId", BREAD, "countedQuantity", 9));   // -1.32
        count(id, Map.of("articleId", MILK, "countedQuantity", 11));   // +2.46
        count(id, Map.of("articleId", FLOUR, "countedQuantity", 10));
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        // Only FLOUR is returned for counting, with a reason that the review later shows.
        post("ADMIN", ST + "/" + id + "/return-to-counting", Map.of("reason", "Брашното", "articleIds", List.of(FLOUR)));
        count(id, Map.of("articleId", FLOUR, "countedQuantity", 10), "ADMIN");
        post("WAREHOUSE", ST + "/" + id + "/submit", null);

        // MILK's difference of 2.46 comes before BREAD's 1.32, and FLOUR, which has no difference,
        // is listed last because it was recounted after the return.
        JsonNode review = get("ADMIN", ST + "/" + id + "/review");
        assertThat(review.get("lines").findValuesAsText("articleId"))
                .containsExactly(MILK.toString(), BREAD.toString(), FLOUR.toString());
        assertThat(review.at("/lines/2/recountedAfterReturn").asBoolean()).isTrue();
        assertThat(review.get("linesWithDifference").asInt()).isEqualTo(2);
        // The net value is 2.46 − 1.32 = 1.14, and the counters include both roles that counted.
        assertThat(review.get("netValue").decimalValue()).isEqualByComparingTo("1.14");
        assertThat(review.get("returnReason").asText()).isEqualTo("Брашното");
        assertThat(review.get("counters").toString()).contains("Тест ADMIN", "Тест WAREHOUSE");
    }

    /** Starting refuses an unknown article and an empty group; "all articles" takes every countable one. */
    @Test
    void startRefusesUnknownArticleAndEmptyGroup() {
        // An unknown article gives 404 and an unknown group 400, and neither leaves a sheet
        // behind, as the empty list shows.
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST, Map.of("articleIds", List.of(UUID.randomUUID()))))
                .isEqualTo(404);
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST,
                Map.of("articleIds", List.of(BREAD), "groupId", UUID.randomUUID()))).isEqualTo(400);
        assertThat(get("WAREHOUSE", ST).size()).isZero();
        // allArticles gives six lines, and a negative percent threshold comes back as null.
        JsonNode all = start(Map.of("allArticles", true, "reviewThresholdPercent", -1));
        assertThat(all.get("totalLines").asInt()).isEqualTo(6);
        assertThat(all.get("reviewThresholdPercent").isNull()).isTrue();
    }

    /**
     * Reads a lot's remaining quantity straight from the batches table, without going through the
     * API.
     */
    private BigDecimal remaining(UUID batch) {
        return jdbc.queryForObject("SELECT remaining_quantity FROM batches WHERE id = ?", BigDecimal.class, batch);
    }
}
