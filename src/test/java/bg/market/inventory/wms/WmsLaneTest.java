/*
 * Covers the warehouse lane endpoints through the HTTP helpers inherited from WmsSortingFlow. It
 * checks that a lane is created and then partly updated. It then gives the lane to a store for the
 * test's date and shows that a pallet of that store picks the lane up. The second test checks the
 * refusals: a lane or store already taken that day, a deactivated lane, a missing store and a
 * caller without the warehouse role.
 */
package bg.market.inventory.wms;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class WmsLaneTest extends WmsSortingFlow {

    /** Job 45: a lane is made, renamed in part, listed and given to a store for a day. */
    @Test
    void laneIsMadeChangedAndGivenForADay() {
        // The code is sent with surrounding spaces, and the later check expects plain "A1", so the
        // stored code is trimmed.
        ResponseEntity<String> made = call("WAREHOUSE", HttpMethod.POST, WMS + "/lanes", Map.of("code", " A1 ", "name", "Лента 1"));
        assertThat(made.getStatusCode().value()).isEqualTo(201);
        UUID lane = id(ok(made));
        // Only the name is sent, yet code and active come back intact, so fields left out of a PUT
        // keep their values.
        JsonNode changed = put("WAREHOUSE", WMS + "/lanes/" + lane, Map.of("name", "Хладилна"));
        assertThat(changed.get("code").asText()).isEqualTo("A1");
        assertThat(changed.get("active").asBoolean()).isTrue();
        assertThat(get("WAREHOUSE", WMS + "/lanes").at("/0/name").asText()).isEqualTo("Хладилна");

        UUID store = store("S1");
        String path = WMS + "/lane-days/" + date + "/" + lane;
        JsonNode given = put("WAREHOUSE", path, Map.of("storeId", store));
        assertThat(given.get("storeId").asText()).isEqualTo(store.toString());
        // Repeating the same assignment returns the same id, so giving a lane to the same store
        // again is not a second record.
        assertThat(put("WAREHOUSE", path, Map.of("storeId", store)).get("id")).isEqualTo(given.get("id"));
        // A pallet made for the store after the assignment reports this lane, which links pallets
        // to the lane their store holds that day.
        assertThat(get("WAREHOUSE", WMS + "/pallets/" + pallet(store)).get("laneId").asText()).isEqualTo(lane.toString());
    }

    /** One lane per store and one store per lane a day (409, job 53); a stopped lane is not given; only the warehouse manages lanes. */
    @Test
    void laneDaysRefuseSharingStoppedLanesAndOtherRoles() {
        UUID a1 = id(post("WAREHOUSE", WMS + "/lanes", Map.of("code", "A1")));
        UUID a2 = id(post("WAREHOUSE", WMS + "/lanes", Map.of("code", "A2")));
        UUID s1 = store("S1");
        UUID s2 = store("S2");
        put("WAREHOUSE", WMS + "/lane-days/" + date + "/" + a1, Map.of("storeId", s1));

        // a1 already belongs to s1 for this date, so giving it to s2 conflicts.
        ResponseEntity<String> taken = call("WAREHOUSE", HttpMethod.PUT, WMS + "/lane-days/" + date + "/" + a1, Map.of("storeId", s2));
        assertThat(taken.getStatusCode().value()).isEqualTo(409);
        assertThat(taken.getBody()).contains("Лента A1 е дадена на друг магазин");
        // The rule also holds from the store side: s1 already has a1, so a2 cannot go to s1 on the
        // same day.
        ResponseEntity<String> second = call("WAREHOUSE", HttpMethod.PUT, WMS + "/lane-days/" + date + "/" + a2, Map.of("storeId", s1));
        assertThat(second.getStatusCode().value()).isEqualTo(409);
        assertThat(second.getBody()).contains("един магазин, една лента");

        // Deactivating a2 makes the next assignment a 400 rather than a 409, even though a2 and s2
        // are both otherwise free.
        put("WAREHOUSE", WMS + "/lanes/" + a2, Map.of("active", false));
        ResponseEntity<String> stopped = call("WAREHOUSE", HttpMethod.PUT, WMS + "/lane-days/" + date + "/" + a2, Map.of("storeId", s2));
        assertThat(stopped.getStatusCode().value()).isEqualTo(400);
        assertThat(stopped.getBody()).contains("Лента A2 е спряна.");
        // A body without storeId is refused with 400 before any sharing check.
        assertThat(call("WAREHOUSE", HttpMethod.PUT, WMS + "/lane-days/" + date + "/" + a1, Map.of()).getStatusCode().value()).isEqualTo(400);

        assertThat(call("DRIVER", HttpMethod.POST, WMS + "/lanes", Map.of("code", "B1")).getStatusCode().value()).isEqualTo(403);    }
}
