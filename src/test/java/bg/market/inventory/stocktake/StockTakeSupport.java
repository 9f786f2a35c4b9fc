/*
 * Gives the stock-take tests short helpers over the inherited HTTP calls: deliveries that put
 * stock in, starting, counting, patching and completing a stock take, reading an article's total
 * stock, and picking lines out of a returned take. Most helpers act as the WAREHOUSE role, and
 * completion switches to ADMIN.
 */
package bg.market.inventory.stocktake;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpMethod;

/** Shared calls of the stock-take tests. */
abstract class StockTakeSupport extends IntegrationTest {

    /**
     * Base path that the start, count, patch, submit and complete paths below are built on.
     */
    static final String ST = "/api/inventory/stock-takes";
    /**
     * Fixed id of an article group, sent as groupId when a take should pull in that group's
     * articles.
     */
    static final UUID DAIRY = UUID.fromString("22222222-0000-4000-8000-000000000002");

    /**
     * Uses a fixed expiry, so callers that only need stock on hand don't have to pass one.
     */
    UUID deliver(UUID article, int quantity) {
        return deliver(article, quantity, "2030-01-01");
    }

    UUID deliver(UUID article, int quantity, String expiry) {
        // The batch number gets six random characters, and the supplier and source line are
        // random, so repeated deliveries of one article do not repeat those values. The returned
        // id is the new batch's id, which the tests compare with batchId.
        return UUID.fromString(post("WAREHOUSE", "/api/inventory/deliveries", Map.of("articleId", article,
                "batchNumber", "L-" + UUID.randomUUID().toString().substring(0, 6), "supplierId", UUID.randomUUID(),
                "purchasePrice", 1.10, "quantity", quantity, "expiryDate", expiry,
                "sourceLineId", UUID.randomUUID())).get("id").asText());
    }

    JsonNode start(Map<String, ?> body) {
        return ok(call("WAREHOUSE", HttpMethod.POST, ST, body));
    }

    JsonNode count(String id, Map<String, ?> body) {
        return count(id, body, "WAREHOUSE");
    }

    /**
     * The role is a parameter so a test can count as ADMIN after a take was returned to counting.
     */
    JsonNode count(String id, Map<String, ?> body, String role) {
        return post(role, ST + "/" + id + "/counts", body);
    }

    JsonNode patch(String id, UUID article, Map<String, ?> body) {
        return ok(call("WAREHOUSE", HttpMethod.PATCH, ST + "/" + id + "/lines/" + article, body));
    }

    /** Counts the single article, submits and completes. */
    void complete(String id, UUID article, int counted) {
        // Order matters: counts are refused once the take is submitted, so counting has to come
        // first and completion last.
        count(id, Map.of("articleId", article, "countedQuantity", counted));
        post("WAREHOUSE", ST + "/" + id + "/submit", null);
        post("ADMIN", ST + "/" + id + "/complete", null);
    }

    /** The answer's status code only. */
    int status(String role, HttpMethod method, String path, Object body) {
        return call(role, method, path, body).getStatusCode().value();
    }

    BigDecimal stock(UUID article) {
        // Returns totalQuantity as a BigDecimal, so tests compare it with isEqualByComparingTo and
        // scale does not matter.
        return get("WAREHOUSE", "/api/inventory/articles/" + article + "/stock").get("totalQuantity").decimalValue();
    }

    static JsonNode line(JsonNode take, UUID article) {
        // Linear scan that matches article ids as text and returns the first matching line. With
        // no match, the AssertionError fails the test and prints the whole take.
        for (JsonNode line : take.get("lines")) {
            if (line.get("articleId").asText().equals(article.toString())) {
                return line;
            }
        }
        throw new AssertionError("no line for " + article + " in " + take);
    }

    static List<String> articleIds(JsonNode take) {
        // findValuesAsText collects every articleId field under lines at any depth, in document
        // order.
        return take.get("lines").findValuesAsText("articleId");
    }
}
