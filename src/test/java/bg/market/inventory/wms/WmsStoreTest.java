/*
 * Checks the back-office store register, article order multiples and the binding of store users,
 * mostly as WAREHOUSE, with ADMIN also changing a store. A PUT on a store is a partial update, and
 * the tests pin down which sent nulls clear a field and which are ignored. The last test moves the
 * single ROLE_STORE user between two stores. After each step it reads /store/me to see the binding
 * follow.
 */
package bg.market.inventory.wms;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The store register, order multiples and store users (jobs 38-40). */
class WmsStoreTest extends WmsStoreFixtures {

    /** Job 38: stores are created, listed by priority, read and changed. */
    @Test
    void storesAreCreatedListedReadAndChanged() {
        // B-2 is made before A-1, yet the list starts with A-1, so stores are ordered by priority,
        // not by creation.
        String second = store("B-2", 2).get("id").asText();
        String first = store("A-1", 1).get("id").asText();

        JsonNode list = get("WAREHOUSE", WMS + "/stores");
        assertThat(list.findValuesAsText("id")).containsExactly(first, second);
        // ADMIN may change a store too, and a priority of 0 is accepted.
        assertThat(put("ADMIN", WMS + "/stores/" + second, Map.of("priority", 0)).get("priority").asInt()).isZero();
        assertThat(get("WAREHOUSE", WMS + "/stores/" + second).get("code").asText()).isEqualTo("B-2");
    }

    /** A PUT changes only the fields it sends: a sent null clears code, an absent code stays. */
    @Test
    void storeUpdateAppliesOnlySentFields() {
        String id = store("C-1", 5).get("id").asText();

        // Only name is sent, so code C-1 and priority 5 stay, while updatedAt moves away from
        // createdAt.
        JsonNode named = put("WAREHOUSE", WMS + "/stores/" + id, Map.of("name", "Център"));
        assertThat(named.get("code").asText()).isEqualTo("C-1");
        assertThat(named.get("priority").asInt()).isEqualTo(5);
        assertThat(named.get("updatedAt").asText()).isNotEqualTo(named.get("createdAt").asText());
        // A HashMap is needed because Map.of rejects null values.
        Map<String, Object> clear = new HashMap<>();
        clear.put("code", null);
        clear.put("priority", null);
        JsonNode cleared = put("WAREHOUSE", WMS + "/stores/" + id, clear);
        // The sent null clears code, but priority keeps 5, so a null does not clear every field;
        // name, which was not sent, stays.
        assertThat(cleared.get("code").isNull()).isTrue();
        assertThat(cleared.get("priority").asInt()).isEqualTo(5);
        assertThat(cleared.get("name").asText()).isEqualTo("Център");
        // A deliveryDays of 128, one above the 127 the fixtures use, is refused with 400.
        assertThat(call("WAREHOUSE", HttpMethod.PUT, WMS + "/stores/" + id, Map.of("deliveryDays", 128))
                .getStatusCode().value()).isEqualTo(400);
        // A store with only a code is refused with 400.
        assertThat(call("WAREHOUSE", HttpMethod.POST, WMS + "/stores", Map.of("code", "X"))
                .getStatusCode().value()).isEqualTo(400);
    }

    /** Job 39: an article's order multiple is set, set again on the same row, and listed. */
    @Test
    void articleOrderMultipleIsSetAndListed() {
        JsonNode first = put("WAREHOUSE", WMS + "/article-settings/" + BREAD, Map.of("orderMultiple", 6));
        JsonNode again = put("WAREHOUSE", WMS + "/article-settings/" + BREAD, Map.of("orderMultiple", 12));

        // The second PUT on the same article updates the row made by the first and keeps its id.
        assertThat(again.get("id")).isEqualTo(first.get("id"));
        JsonNode list = get("WAREHOUSE", WMS + "/article-settings");
        assertThat(list).hasSize(1);
        assertThat(list.at("/0/orderMultiple").decimalValue()).isEqualByComparingTo("12");
        // A multiple of 0 and a body without one are both refused.
        assertThat(call("WAREHOUSE", HttpMethod.PUT, WMS + "/article-settings/" + MILK, Map.of("orderMultiple", 0))
                .getStatusCode().value()).isEqualTo(400);
        assertThat(call("WAREHOUSE", HttpMethod.PUT, WMS + "/article-settings/" + MILK, Map.of())
                .getStatusCode().value()).isEqualTo(400);
    }

    /** Job 40: users are bound to a store, listed, moved, unbound; a store login reads its own store. */
    @Test
    void storeUsersAreBoundAndAStoreLoginSeesItsStore() {
        String a = store("A-1", 1).get("id").asText();
        String b = store("B-1", 2).get("id").asText();
        put("WAREHOUSE", WMS + "/stores/" + b, Map.of("name", "Бургас"));

        put("WAREHOUSE", WMS + "/stores/" + a + "/users/" + STORE_USER, null);
        assertThat(get("WAREHOUSE", WMS + "/stores/" + a + "/users").findValuesAsText("userId"))
                .containsExactly(STORE_USER.toString());
        // A-1 was created without a name, yet /store/me returns A-1 as its name.
        assertThat(get("STORE", WMS + "/store/me").get("name").asText()).isEqualTo("A-1");
        // Binding the same user to B moves it, so A's user list empties.
        put("WAREHOUSE", WMS + "/stores/" + b + "/users/" + STORE_USER, null);
        assertThat(get("WAREHOUSE", WMS + "/stores/" + a + "/users")).isEmpty();
        assertThat(get("STORE", WMS + "/store/me").get("name").asText()).isEqualTo("Бургас");

        // After the move the user is no longer on A, so unbinding there answers 404; on B it
        // answers 204, and /store/me then answers 404.
        assertThat(call("WAREHOUSE", HttpMethod.DELETE, WMS + "/stores/" + a + "/users/" + STORE_USER, null)
                .getStatusCode().value()).isEqualTo(404);
        assertThat(call("WAREHOUSE", HttpMethod.DELETE, WMS + "/stores/" + b + "/users/" + STORE_USER, null)
                .getStatusCode().value()).isEqualTo(204);
        assertThat(call("STORE", HttpMethod.GET, WMS + "/store/me", null).getStatusCode().value()).isEqualTo(404);
    }

    private JsonNode store(String code, int priority) {
        return store(code, priority, 0);
    }
}
