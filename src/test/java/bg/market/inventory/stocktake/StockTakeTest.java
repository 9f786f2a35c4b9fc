/*
 * Drives the stock-take API end to end through the shared helpers. Tests deliver stock, start a
 * take, then count, edit, submit, review, complete or export it, and check the JSON, status codes
 * and documents that come back. Stock read through the stock endpoint follows the counts as they
 * are entered, so tests check it before completion. Each call carries a role, and several checks
 * expect refusals (400, 403, 404, 409) for actions out of order or out of role. The shrinkage test
 * builds history by completing several takes on one article in a row.
 */
package bg.market.inventory.stocktake;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class StockTakeTest extends StockTakeSupport {

    /** Job 18: a stock take starts from ids and a group, from the cycle-count schedule, and not from absent alerts. */
    @Test
    void startFromArticlesGroupAndCycleSchedule() {
        deliver(BREAD, 5);
        // Ids and a group are sent together; BREAD stays first, and the group's articles follow
        // it.
        JsonNode take = start(Map.of("articleIds", List.of(BREAD, PASTRY), "groupId", DAIRY, "notes", "Месечна"));
        assertThat(take.get("status").asText()).isEqualTo("IN_PROGRESS");
        assertThat(take.get("code").asText()).startsWith("ИНВ-");
        assertThat(take.get("nodeId").asText()).isEqualTo("node-1");
        // PASTRY is composite without own stock, so it is dropped; the dairy group brings its articles.
        assertThat(articleIds(take)).startsWith(BREAD.toString()).doesNotContain(PASTRY.toString())
                .contains(MILK.toString(), YELLOW_CHEESE.toString(), WHITE_CHEESE.toString());
        // A fresh line shows no system quantity, even though BREAD has 5 in stock.
        assertThat(take.at("/lines/0/systemQuantity").isNull()).isTrue();

        // The due list must hold at least two articles, and the first entry is expected with
        // overdueDays of -1.
        JsonNode due = get("WAREHOUSE", ST + "/cycle-count/due");
        assertThat(due.size()).isGreaterThanOrEqualTo(2);
        assertThat(due.get(0).get("overdueDays").asLong()).isEqualTo(-1);
        // limit caps the cycle-count take at two lines.
        JsonNode cycle = ok(call("WAREHOUSE", HttpMethod.POST, ST + "/cycle-count", Map.of("limit", 2)));
        assertThat(cycle.get("totalLines").asInt()).isEqualTo(2);
        assertThat(cycle.get("notes").asText()).startsWith("Циклично броене");

        // With no shrinkage alerts recorded in this test, starting a take from alerts is refused
        // with 400.
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/from-shrinkage-alerts", null)).isEqualTo(400);
    }

    /** Job 19: the list filters by status and code, one stock take opens, and the countable batches are offered. */
    @Test
    void browseListsFindsByCodeAndOffersBatches() {
        UUID batch = deliver(MILK, 4);
        JsonNode take = start(Map.of("articleIds", List.of(MILK)));
        String id = take.get("id").asText();

        // The list is read as CASHIER, so browsing and filtering by status are open to that role.
        assertThat(get("CASHIER", ST + "?status=IN_PROGRESS").get(0).get("id").asText()).isEqualTo(id);
        assertThat(get("CASHIER", ST + "?status=COMPLETED").size()).isZero();
        // Lower-casing the code and turning its hyphen into a space still finds the take, so the
        // code search ignores case and that separator.
        String code = take.get("code").asText().toLowerCase().replace("-", " ");
        assertThat(get("CASHIER", ST + "?code=" + code).get(0).get("id").asText()).isEqualTo(id);
        // A query that is not a take code gives 400, while an unknown id below gives 404.
        assertThat(status("CASHIER", HttpMethod.GET, ST + "?code=nonsense", null)).isEqualTo(400);
        assertThat(get("CASHIER", ST + "/" + id).get("totalLines").asInt()).isEqualTo(1);
        assertThat(status("CASHIER", HttpMethod.GET, ST + "/" + UUID.randomUUID(), null))
                .isEqualTo(404);
        // Only the single MILK batch delivered above is offered for counting.
        JsonNode batches = get("WAREHOUSE", ST + "/" + id + "/articles/" + MILK + "/batches");
        assertThat(batches.size()).isEqualTo(1);
        assertThat(batches.get(0).get("batchId").asText()).isEqualTo(batch.toString());
    }

    /** Job 20: counts replace, add per zone, split by batch, and a replayed request is answered without a second count. */
    @Test
    void countReplacesAddsByZoneSplitsByBatchAndReplays() {
        UUID lot = deliver(MILK, 4);
        String id = start(Map.of("articleIds", List.of(BREAD, MILK))).get("id").asText();

        // Without add, this count sets BREAD to 5 in the first zone.
        count(id, Map.of("articleId", BREAD, "countedQuantity", 5, "zone", "Склад"));
        UUID request = UUID.randomUUID();
        // add sums into the existing count, and clientRequestId lets a resend of the same body be
        // recognised as a replay.
        Map<String, Object> add = Map.of("articleId", BREAD, "countedQuantity", 3, "add", true,
                "zone", "Зала", "clientRequestId", request);
        JsonNode first = count(id, add);
        // The replay returns the same two counts as the first answer, and the total stays 5 + 3 =
        // 8.
        JsonNode again = count(id, add);
        JsonNode bread = line(again, BREAD);
        assertThat(bread.get("countedQuantity").decimalValue()).isEqualByComparingTo("8");
        assertThat(bread.get("zoneSummary").asText()).isEqualTo("Склад 5 · Зала 3");
        assertThat(bread.get("counts").size()).isEqualTo(line(first, BREAD).get("counts").size()).isEqualTo(2);

        // A batch count of 3 on the lot plus 2 unassigned gives a counted 5, recorded in BATCH
        // mode.
        JsonNode milk = line(count(id, Map.of("articleId", MILK, "batchCounts",
                List.of(Map.of("batchId", lot, "quantity", 3)), "unassignedQuantity", 2)), MILK);
        assertThat(milk.get("countedQuantity").decimalValue()).isEqualByComparingTo("5");
        assertThat(milk.at("/counts/0/mode").asText()).isEqualTo("BATCH");
        // Stock follows the counted quantities at once: BREAD reads 8 with no delivery in this
        // test, and MILK reads 5 although 4 were delivered.
        assertThat(stock(BREAD)).isEqualByComparingTo("8");
        assertThat(stock(MILK)).isEqualByComparingTo("5");
    }

    /** Job 21: an imported file counts by barcode and PLU, sums repeated rows and reports bad ones. */
    @Test
    void importCountsByCodeAndReportsBadRows() {
        String id = start(Map.of("articleIds", List.of(BREAD))).get("id").asText();
        // Rows use ';' or a tab as separator and ',' or '.' as decimal mark. The first row is a
        // header and counts as row 1 when problems are numbered.
        JsonNode result = post("WAREHOUSE", ST + "/" + id + "/counts/import", Map.of(
                "content", "код;брой\n3800001000019;2\n3800001000019;1,5;Зала\n1024\t0.750\n999999;1\n3800001000026;x",
                "zone", "Склад"));
        // Two articles are imported. Rows 2 and 3 carry the same barcode and sum to 2 + 1,5 = 3,5
        // for BREAD, and the code on row 4 gives WHITE_CHEESE 0,75. Row 5 has an unknown code and
        // row 6 a non-numeric quantity, so both are skipped.
        assertThat(result.get("importedArticles").asInt()).isEqualTo(2);
        assertThat(result.get("skippedRows").asInt()).isEqualTo(2);
        assertThat(result.get("problems").toString()).contains("ред 5", "ред 6");
        JsonNode bread = line(result.get("stockTake"), BREAD);
        assertThat(bread.get("countedQuantity").decimalValue()).isEqualByComparingTo("3.5");
        assertThat(bread.at("/counts/0/mode").asText()).isEqualTo("IMPORT");
        // The summed 3,5 is kept under the zone named on row 3 and is not split with the default
        // zone. The row 4 article had no zone of its own, so it falls under the default zone.
        assertThat(bread.get("zoneSummary").asText()).isEqualTo("Зала 3,5");
        assertThat(line(result.get("stockTake"), WHITE_CHEESE).get("zoneSummary").asText()).isEqualTo("Склад 0,75");
    }

    /** Job 22: uncounted lines are zeroed or removed, a counted one stays, and PATCH changes only the sent fields. */
    @Test
    void sheetUpkeepZeroesRemovesAndPatchesSentFields() {
        deliver(FLOUR, 6);
        String id = start(Map.of("articleIds", List.of(BREAD, MILK, FLOUR))).get("id").asText();
        count(id, Map.of("articleId", BREAD, "countedQuantity", 1));
        // BREAD is counted, so removing its line is refused; uncounted MILK can be removed.
        assertThat(status("WAREHOUSE", HttpMethod.DELETE, ST + "/" + id + "/lines/" + BREAD, null)).isEqualTo(400);
        assertThat(articleIds(ok(call("WAREHOUSE", HttpMethod.DELETE, ST + "/" + id + "/lines/" + MILK, null))))
                .containsExactlyInAnyOrder(BREAD.toString(), FLOUR.toString());

        // FLOUR is the only uncounted line left. Zeroing gives it a ZERO count and takes its stock
        // from 6 to 0.
        JsonNode zeroed = post("WAREHOUSE", ST + "/" + id + "/zero-uncounted", null);
        assertThat(line(zeroed, FLOUR).at("/counts/0/mode").asText()).isEqualTo("ZERO");
        assertThat(stock(FLOUR)).isEqualByComparingTo("0");
        // A second call finds no uncounted line and is refused.
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/zero-uncounted", null)).isEqualTo(400);

        // PATCH sets only the fields present in the body, so the second call changes note and
        // keeps reasonCode THEFT.
        patch(id, FLOUR, Map.of("reasonCode", "THEFT", "note", "Рафт 3"));
        JsonNode patched = patch(id, FLOUR, Map.of("note", "Рафт 4"));
        assertThat(line(patched, FLOUR).get("reasonCode").asText()).isEqualTo("THEFT");
        assertThat(line(patched, FLOUR).get("note").asText()).isEqualTo("Рафт 4");
        // A HashMap is needed because Map.of rejects null values. The explicit null clears
        // reasonCode, while the absent note stays.
        Map<String, Object> clear = new HashMap<>();
        clear.put("reasonCode", null);
        JsonNode cleared = patch(id, FLOUR, clear);
        assertThat(line(cleared, FLOUR).get("reasonCode").isNull()).isTrue();
        assertThat(line(cleared, FLOUR).get("note").asText()).isEqualTo("Рафт 4");
    }

    /** Job 23: submit, return to counting, submit again and complete with the commission; the stock was settled while counting. */
    @Test
    void workflowSubmitReturnAndComplete() {
        deliver(BREAD, 10);
        String id = start(Map.of("articleIds", List.of(BREAD))).get("id").asText();
        count(id, Map.of("articleId", BREAD, "countedQuantity", 7));
        // Submitting moves the take to IN_REVIEW, after which new counts are refused.
        assertThat(post("WAREHOUSE", ST + "/" + id + "/submit", null).get("status").asText()).isEqualTo("IN_REVIEW");
        assertThat(status("WAREHOUSE", HttpMethod.POST, ST + "/" + id + "/counts",
                Map.of("articleId", BREAD, "countedQuantity", 1))).isEqualTo(400);

        // The reason and the article to recount are sent as query parameters, and that line is
        // flagged recountRequired.
        JsonNode back = post("ADMIN", ST + "/" + id + "/return-to-counting?reason=Провери&articleId=" + BREAD, null);
        assertThat(back.get("status").asText()).isEqualTo("IN_PROGRESS");
        assertThat(back.get("returnReason").asText()).isEqualTo("Провери");
        assertThat(line(back, BREAD).get("recountRequired").asBoolean()).isTrue();
        // The take is back IN_PROGRESS, so the recount is accepted, here as ADMIN.
        count(id, Map.of("articleId", BREAD, "countedQuantity", 8), "ADMIN");
        post("WAREHOUSE", ST + "/" + id + "/submit", null);

        JsonNode done = post("ADMIN", ST + "/" + id + "/complete",
                Map.of("orderNumber", "З-12", "commissionChairman", "Иванов"));
        assertThat(done.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(done.get("orderNumber").asText()).isEqualTo("З-12");
        // Stock 10, a first count of 7 and a recount of 8 give systemQuantity 10 and difference 8
        // - 10 = -2, and the first count of 7 is kept.
        JsonNode bread = line(done, BREAD);
        assertThat(bread.get("systemQuantity").decimalValue()).isEqualByComparingTo("10");
        assertThat(bread.get("difference").decimalValue()).isEqualByComparingTo("-2");
        assertThat(bread.get("firstCountedQuantity").decimalValue()).isEqualByComparingTo("7");
        assertThat(stock(BREAD)).isEqualByComparingTo("8");
        // A completed take cannot be completed again.
        assertThat(status("ADMIN", HttpMethod.POST, ST + "/" + id + "/complete", null))
                .isEqualTo(400);
        // ISO-8859-1 maps each byte to one char, so the PDF signature can be checked on the raw
        // bytes.
        assertThat(new String(download("ADMIN", ST + "/" + id + "/report/pdf").getBody(), StandardCharsets.ISO_8859_1))
                .startsWith("%PDF");
    }

    /** Job 24: the review lists submitted stock takes and shows only the lines with a difference. */
    @Test
    void reviewShowsSubmittedDifferences() {
        deliver(BREAD, 10);
        deliver(MILK, 2);
        String id = start(Map.of("articleIds", List.of(BREAD, MILK))).get("id").asText();
        // BREAD counted 9 against 10 gives a -1 difference; MILK matches its 2 and has none.
        count(id, Map.of("articleId", BREAD, "countedQuantity", 9));
        count(id, Map.of("articleId", MILK, "countedQuantity", 2));
        // Review is answered with 409 until the take is submitted.
        assertThat(status("ADMIN", HttpMethod.GET, ST + "/" + id + "/review", null))
                .isEqualTo(409);
        post("WAREHOUSE", ST + "/" + id + "/submit", null);

        JsonNode list = get("ADMIN", ST + "/review");
        assertThat(list.size()).isEqualTo(1);
        // The only shortage is one BREAD unit, valued at -1.32.
        assertThat(list.get(0).get("shortageValue").decimalValue()).isEqualByComparingTo("-1.32");
        JsonNode review = get("ADMIN", ST + "/" + id + "/review");
        assertThat(review.get("totalLines").asInt()).isEqualTo(2);
        // Both lines belong to the take, but only the BREAD line with a difference is listed.
        assertThat(review.get("lines").size()).isEqualTo(1);
        assertThat(review.at("/lines/0/difference").decimalValue()).isEqualByComparingTo("-1");
        // counters includes the test user that counted as WAREHOUSE.
        assertThat(review.get("counters").toString()).contains("Тест WAREHOUSE");
    }

    /** Job 25: a completed stock take gives its report as JSON, PDF and CSV, and any stock take its count sheet. */
    @Test
    void outputsReportPdfCsvAndSheet() {
        deliver(BREAD, 4);
        String id = start(Map.of("articleIds", List.of(BREAD))).get("id").asText();
        // The count sheet is available while counting, and the font name DejaVuSans appears in the
        // PDF bytes.
        ResponseEntity<byte[]> sheet = download("WAREHOUSE", ST + "/" + id + "/sheet/pdf");
        assertThat(new String(sheet.getBody(), StandardCharsets.ISO_8859_1)).startsWith("%PDF").contains("DejaVuSans");
        assertThat(sheet.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).contains("count-sheet-INV-");
        // The report is refused until the take is completed.
        assertThat(status("WAREHOUSE", HttpMethod.GET, ST + "/" + id + "/report", null))
                .isEqualTo(400);
        // Stock 4 counted as 6 gives a surplus of 2 units, valued at 2.64, which is twice the
        // per-unit value seen in the review test.
        complete(id, BREAD, 6);

        JsonNode report = get("WAREHOUSE", ST + "/" + id + "/report");
        assertThat(report.get("documentNumber").asText()).startsWith("ИНВ-");
        assertThat(report.get("surplusValue").decimalValue()).isEqualByComparingTo("2.64");
        ResponseEntity<byte[]> pdf = download("WAREHOUSE", ST + "/" + id + "/report/pdf");
        assertThat(new String(pdf.getBody(), StandardCharsets.ISO_8859_1)).startsWith("%PDF").contains("DejaVuSans");
        // The file name is INV-, eight digits, a hyphen and four word characters, in Latin
        // letters, although the document number starts with ИНВ-.
        assertThat(pdf.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).matches(".*filename=INV-\\d{8}-\\w{4}\\.pdf");
        ResponseEntity<byte[]> csv = download("WAREHOUSE", ST + "/" + id + "/report/csv");
        // The CSV is UTF-8 with a leading byte order mark, ';' separators and ',' decimals. The
        // line reads system 4,000, counted 6,000, difference 2,000 and value 2,64, and the total
        // row repeats 2,64.
        String text = new String(csv.getBody(), StandardCharsets.UTF_8);
        assertThat(text).startsWith("\uFEFF№;Група;Артикул").contains("Хляб бял", ";4,000;6,000;2,000;2,64;")
                .contains(";;;;;;;;;;2,64;Общо");
        assertThat(csv.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).contains("INV-").endsWith(".csv");
    }

    /** Job 26: three completed counts with two shortages flag the article, and the alert starts a targeted stock take. */
    @Test
    void shrinkageHistoryAlertsAndSummary() {
        deliver(BREAD, 10);
        // Stock starts at 10. Counts of 9, then 8 against 9, then 10 against 8 give two one-unit
        // shortages and one two-unit surplus, because each count resets the stock.
        complete(start(Map.of("articleIds", List.of(BREAD))).get("id").asText(), BREAD, 9);
        complete(start(Map.of("articleIds", List.of(BREAD))).get("id").asText(), BREAD, 8);
        complete(start(Map.of("articleIds", List.of(BREAD))).get("id").asText(), BREAD, 10);

        JsonNode history = get("WAREHOUSE", "/api/inventory/articles/" + BREAD + "/shrinkage-history");
        assertThat(history.get("totalStockTakes").asInt()).isEqualTo(3);
        assertThat(history.get("shortageCount").asInt()).isEqualTo(2);
        assertThat(history.get("flagged").asBoolean()).isTrue();
        JsonNode alerts = get("WAREHOUSE", "/api/inventory/alerts/frequent-shrinkage");
        assertThat(alerts.size()).isEqualTo(1);
        assertThat(alerts.get(0).get("articleId").asText()).isEqualTo(BREAD.toString());
        // With BREAD flagged, the targeted take holds exactly that article.
        JsonNode targeted = ok(call("WAREHOUSE", HttpMethod.POST, ST + "/from-shrinkage-alerts", null));
        assertThat(articleIds(targeted)).containsExactly(BREAD.toString());

        JsonNode summary = get("WAREHOUSE", "/api/inventory/shrinkage/summary");
        assertThat(summary.get("stockTakes").asInt()).isEqualTo(3);
        // Three lines with a difference over three takes: shortage 2 × -1.32 = -2.64 and surplus 2
        // × 1.32 = 2.64.
        assertThat(summary.get("linesWithDifference").asInt()).isEqualTo(3);
        assertThat(summary.get("shortageValue").decimalValue()).isEqualByComparingTo("-2.64");
        assertThat(summary.get("surplusValue").decimalValue()).isEqualByComparingTo("2.64");
        assertThat(summary.at("/groups/0/groupName").asText()).isEqualTo("Хлебни изделия");
        // A from date two days ahead excludes every take done today.
        assertThat(get("WAREHOUSE", "/api/inventory/shrinkage/summary?from=" + java.time.LocalDate.now().plusDays(2))
                .get("stockTakes").asInt()).isZero();
        // CASHIER may not read the summary and gets 403.
        assertThat(status("CASHIER", HttpMethod.GET, "/api/inventory/shrinkage/summary", null)).isEqualTo(403);
    }

    /** Job 27: the mobile counting page is served as HTML that posts counts. */
    @Test
    void mobileCountingPageIsServed() {
        // Called with a null role; the page is still expected to load with 200.
        ResponseEntity<String> page = call(null, HttpMethod.GET, "/api/inventory/mobile/", null);
        assertThat(page.getStatusCode().value()).isEqualTo(200);
        assertThat(page.getHeaders().getContentType().toString()).startsWith("text/html");
        // The HTML must refer to the /counts path that counting posts to.
        assertThat(page.getBody()).contains("<html").contains("/counts");
    }
}
