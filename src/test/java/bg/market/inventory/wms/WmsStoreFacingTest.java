/*
 * Exercises the order side that a ROLE_STORE login sees under /wms/store, after bindStoreLogin
 * ties that login to a store made by the WAREHOUSE role. Setup runs as the warehouse and checks
 * run as the store. One test walks the cart from catalog through save and submit, then templates
 * and copies. Another shows the cut-off refusal and its suggested next delivery date. The last
 * confines a login to its own store, where foreign ids answer as if absent.
 */
package bg.market.inventory.wms;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The store-facing side under /wms/store (job 43). */
class WmsStoreFacingTest extends WmsStoreFixtures {

    private static final String STORE = WMS + "/store";

    /** Job 43: a store login saves and submits its cart, keeps templates, copies them and its last order. */
    @Test
    void storeOrdersThroughItsOwnSide() {
        // The 12 requested below is a multiple of this 6.
        put("WAREHOUSE", WMS + "/article-settings/" + BREAD, Map.of("orderMultiple", 6));
        String store = store("A-1", 1, 0).get("id").asText();
        bindStoreLogin(store);

        JsonNode catalog = get("STORE", STORE + "/catalog");
        assertThat(catalog.get("count").asInt()).isEqualTo(7);
        assertThat(catalog.get("items").findValuesAsText("articleId")).doesNotContain(OLD_MILK.toString());
        // Sending back the version just received gives a reply without items, the answer for an
        // unchanged catalog.
        assertThat(get("STORE", STORE + "/catalog?known=" + catalog.get("version").asText()).has("items")).isFalse();

        UUID order = UUID.randomUUID();
        // The client picks the order id and the PUT creates the cart; storeId comes back from the
        // login's binding, since the body carries none.
        JsonNode saved = put("STORE", STORE + "/orders/" + order + "/lines", Map.of("deliveryDate", day(3).toString(),
                "lines", List.of(Map.of("articleId", BREAD, "requestedQuantity", 12))));
        assertThat(saved.get("storeId").asText()).isEqualTo(store);
        JsonNode mine = get("STORE", STORE + "/orders");
        assertThat(mine.get("orders")).hasSize(1);
        assertThat(mine.get("deliveryDates")).hasSize(7);
        assertThat(post("STORE", STORE + "/orders/" + order + "/submit", null).get("status").asText())
                .isEqualTo("SUBMITTED");
        assertThat(get("STORE", STORE + "/orders/" + order).get("status").asText()).isEqualTo("SUBMITTED");

        UUID template = UUID.randomUUID();
        put("STORE", STORE + "/templates/" + template,
                Map.of("name", "Петък", "lines", List.of(Map.of("articleId", MILK, "quantity", 3))));
        assertThat(get("STORE", STORE + "/templates").at("/templates/0/name").asText()).isEqualTo("Петък");
        // The copy is a new order for day 4 carrying the template's MILK line.
        JsonNode fromTemplate = post("STORE", STORE + "/orders/from-template/" + template,
                Map.of("orderId", UUID.randomUUID(), "deliveryDate", day(4).toString()));
        assertThat(fromTemplate.at("/order/lines/0/articleId").asText()).isEqualTo(MILK.toString());
        JsonNode fromLast = post("STORE", STORE + "/orders/from-last",
                Map.of("orderId", UUID.randomUUID(), "deliveryDate", day(5).toString()));
        // This copy holds BREAD, as in the submitted cart, rather than the MILK of the cart copied
        // from the template just before.
        assertThat(fromLast.at("/order/lines/0/articleId").asText()).isEqualTo(BREAD.toString());
        // Two OPEN orders: the carts copied from the template and from the last order, with the
        // submitted one left out by the filter.
        assertThat(get("STORE", STORE + "/orders?status=OPEN").get("orders")).hasSize(2);
    }

    /** Past the cut-off a store gets 409 CUTOFF_PASSED with the next open delivery date, for a new or a saved cart. */
    @Test
    void cutoffPassedNamesTheNextDeliveryDate() {
        String store = store("A-1", 1, 0).get("id").asText();
        bindStoreLogin(store);
        UUID order = UUID.randomUUID();
        put("STORE", STORE + "/orders/" + order + "/lines", Map.of("deliveryDate", day(3).toString(),
                "lines", List.of(Map.of("articleId", BREAD, "requestedQuantity", 1))));
        // With the cut-off moved to 5 days before at 12:00, day 3's cut-off lies two days in the
        // past, so the saved cart is locked.
        put("WAREHOUSE", WMS + "/stores/" + store, Map.of("cutoffDaysBefore", 5));

        ResponseEntity<String> edit = call("STORE", HttpMethod.PUT, STORE + "/orders/" + order + "/lines",
                Map.of("lines", List.of(Map.of("articleId", BREAD, "requestedQuantity", 2))));
        assertThat(edit.getStatusCode().value()).isEqualTo(409);
        // The 409 body is rewrapped as a 200 response so ok(...) can read it as JSON.
        JsonNode body = ok(ResponseEntity.ok(edit.getBody()));
        assertThat(body.get("code").asText()).isEqualTo("CUTOFF_PASSED");
        // Day 5's cut-off falls today at 12:00, so the next open date is day 5 before noon and day
        // 6 after, depending on when the test runs.
        assertThat(body.get("nextDeliveryDate").asText()).isIn(day(5).toString(), day(6).toString());
        assertThat(call("STORE", HttpMethod.POST, STORE + "/orders/" + order + "/submit", null)
                .getStatusCode().value()).isEqualTo(409);
        // A brand-new cart for day 1 is refused the same way, with no saved order behind it.
        assertThat(call("STORE", HttpMethod.PUT, STORE + "/orders/" + UUID.randomUUID() + "/lines",
                Map.of("deliveryDate", day(1).toString(), "lines", List.of())).getBody()).contains("CUTOFF_PASSED");
    }

    /**
     * A store login reaches only its own store: another store's order and template answer 404,
     * the date of a saved cart is not changed, and a login bound to no store gets 404.
     */
    @Test
    void storeIsConfinedToItsOwnStore() {
        String other = store("B-1", 2, 0).get("id").asText();
        UUID foreignOrder = UUID.randomUUID();
        // The WAREHOUSE role makes an order for B-1 from its template; the store login must never
        // see this order.
        post("WAREHOUSE", WMS + "/orders/from-template/" + template(other) + "?date=" + day(3),
                Map.of("orderId", foreignOrder));
        // Before any binding the store login has no store, so even its own order list answers 404.
        assertThat(status(HttpMethod.GET, STORE + "/orders", null)).isEqualTo(404);

        String store = store("A-1", 1, 0).get("id").asText();
        bindStoreLogin(store);
        String foreignTemplate = template(other);
        // Foreign orders and templates answer 404 rather than 403, for read, edit, submit and copy
        // alike.
        assertThat(status(HttpMethod.GET, STORE + "/orders/" + foreignOrder, null)).isEqualTo(404);
        assertThat(status(HttpMethod.PUT, STORE + "/orders/" + foreignOrder + "/lines",
                Map.of("lines", List.of()))).isEqualTo(404);
        assertThat(status(HttpMethod.POST, STORE + "/orders/" + foreignOrder + "/submit", null)).isEqualTo(404);
        assertThat(status(HttpMethod.PUT, STORE + "/templates/" + foreignTemplate, Map.of("name", "Х"))).isEqualTo(404);
        assertThat(status(HttpMethod.POST, STORE + "/orders/from-template/" + foreignTemplate,
                Map.of("orderId", UUID.randomUUID(), "deliveryDate", day(3).toString()))).isEqualTo(404);
        // Neither B-1's template nor its order shows up in the login's own lists.
        assertThat(get("STORE", STORE + "/templates").get("templates")).isEmpty();
        assertThat(get("STORE", STORE + "/orders").get("orders")).isEmpty();

        UUID mine = UUID.randomUUID();
        put("STORE", STORE + "/orders/" + mine + "/lines", Map.of("deliveryDate", day(3).toString(),
                "lines", List.of(Map.of("articleId", BREAD, "requestedQuantity", 1))));
        // The saved cart belongs to day 3, and a PUT naming day 4 is refused with 409 rather than
        // moving it.
        assertThat(status(HttpMethod.PUT, STORE + "/orders/" + mine + "/lines",
                Map.of("deliveryDate", day(4).toString(), "lines", List.of()))).isEqualTo(409);
    }

    /** A template of bread for the store, made by the back office; returns its id. */
    private String template(String store) {
        // The id is made here and sent in the body, so the test knows it without reading the
        // reply.
        UUID id = UUID.randomUUID();
        post("WAREHOUSE", WMS + "/stores/" + store + "/templates",
                Map.of("id", id, "name", "Т", "lines", List.of(Map.of("articleId", BREAD, "quantity", 1))));
        return id.toString();
    }

    private int status(HttpMethod method, String path, Object body) {
        return call("STORE", method, path, body).getStatusCode().value();
    }
}
