/*
 * Covers trucks and delivery runs: creating and partly updating a truck, and creating a run under
 * a client-chosen id on this node. It then sets the run's stops, has the driver read it and
 * downloads its PDF load sheet. Further tests check that a run held by another node refuses loads
 * until an ADMIN takes it over, and the rules on driver access and stops.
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

class WmsRunTest extends WmsSortingFlow {

    /** Job 47: a truck is made, listed and changed in part. */
    @Test
    void truckIsMadeListedAndChanged() {
        // The plate is sent padded and read back trimmed.
        ResponseEntity<String> made = call("WAREHOUSE", HttpMethod.POST, WMS + "/trucks", Map.of("plate", " СА1234 ", "name", "Хладилен"));
        assertThat(made.getStatusCode().value()).isEqualTo(201);
        UUID truck = id(ok(made));
        // Only active is sent; plate and name stay as created.
        JsonNode changed = put("WAREHOUSE", WMS + "/trucks/" + truck, Map.of("active", false));
        assertThat(changed.get("plate").asText()).isEqualTo("СА1234");
        assertThat(changed.get("name").asText()).isEqualTo("Хладилен");
        assertThat(changed.get("active").asBoolean()).isFalse();
        assertThat(get("WAREHOUSE", WMS + "/trucks").at("/0/active").asBoolean()).isFalse();
    }

    /** Job 48: a run is made once on this node, changed, given its stops, read by its driver and printed. */
    @Test
    void runIsPlannedWithStopsAndPrinted() {
        Flow flow = readyPallet("S1");
        UUID truck = id(post("WAREHOUSE", WMS + "/trucks", Map.of("plate", "СА1234")));
        // Because the client picks the run id, replaying the same body answers 200 instead of
        // creating a second run.
        UUID run = UUID.randomUUID();
        Map<String, Object> body = Map.of("id", run, "date", date, "truckId", truck, "driverUserId", DRIVER_ID);
        ResponseEntity<String> made = call("WAREHOUSE", HttpMethod.POST, WMS + "/runs", body);
        assertThat(made.getStatusCode().value()).isEqualTo(201);
        // A new run is recorded under this node, reported as node-1.
        assertThat(ok(made).get("nodeId").asText()).isEqualTo("node-1");
        assertThat(call("WAREHOUSE", HttpMethod.POST, WMS + "/runs", body).getStatusCode().value()).isEqualTo(200);
        // Changing only international keeps the truck already set.
        assertThat(put("WAREHOUSE", WMS + "/runs/" + run, Map.of("international", true)).get("truckId").asText())
                .isEqualTo(truck.toString());

        // The stops body is a bare list of store and sequence pairs, and each stop comes back with
        // its store code.
        JsonNode planned = put("WAREHOUSE", WMS + "/runs/" + run + "/stops", List.of(Map.of("storeId", flow.store(), "sequence", 1)));
        assertThat(planned.at("/stops/0/storeCode").asText()).isEqualTo("S1");
        // The DRIVER caller lists the run that was given DRIVER_ID as driverUserId.
        JsonNode mine = get("DRIVER", WMS + "/runs?date=" + date);
        assertThat(mine).hasSize(1);
        assertThat(mine.at("/0/international").asBoolean()).isTrue();
        assertThat(get("DRIVER", WMS + "/runs/" + run).get("ownNode").asBoolean()).isTrue();
        ResponseEntity<byte[]> sheet = download("WAREHOUSE", WMS + "/runs/" + run + "/load-sheet.pdf");
        // The download is checked only by its first four bytes, the PDF header.
        assertThat(new String(sheet.getBody(), 0, 4)).isEqualTo("%PDF");
    }

    /** A run kept by another node is loaded only after an ADMIN takes it over to this node. */
    @Test
    void runOfAnotherNodeIsRefusedUntilTakenOver() {
        Flow flow = planned("S1");
        // Setting node_id directly in the table makes the run appear held by another node.
        jdbc.update("UPDATE wms_run SET node_id = 'node-2' WHERE id = ?", flow.run());
        assertThat(get("WAREHOUSE", WMS + "/runs/" + flow.run()).get("ownNode").asBoolean()).isFalse();
        ResponseEntity<String> refused = call("DRIVER", HttpMethod.POST, loadPath(flow), Map.of("palletId", flow.pallet()));
        assertThat(refused.getStatusCode().value()).isEqualTo(409);
        assertThat(refused.getBody()).contains("Курсът се води на node-2, товари се оттам.");

        String takeOver = WMS + "/runs/" + flow.run() + "/take-over";
        // WAREHOUSE may not take a run over; only ADMIN may, and the answer names the node it was
        // taken from.
        assertThat(call("WAREHOUSE", HttpMethod.POST, takeOver, null).getStatusCode().value()).isEqualTo(403);
        JsonNode taken = post("ADMIN", takeOver, null);
        assertThat(taken.get("message").asText()).contains("не от node-2");
        assertThat(taken.at("/run/ownNode").asBoolean()).isTrue();
        post("DRIVER", loadPath(flow), Map.of("palletId", flow.pallet()));
    }

    /** A driver sees only his runs and plans none; stops are one per store and fixed once loading began. */
    @Test
    void driverAndStopRulesHold() {
        Flow flow = planned("S1");
        UUID other = UUID.randomUUID();
        // This second run has no driver, so only WAREHOUSE sees it.
        post("WAREHOUSE", WMS + "/runs", Map.of("id", other, "date", date));
        assertThat(get("DRIVER", WMS + "/runs?date=" + date)).hasSize(1);
        assertThat(get("WAREHOUSE", WMS + "/runs?date=" + date)).hasSize(2);
        // To the driver another run reads as 404, not 403.
        assertThat(call("DRIVER", HttpMethod.GET, WMS + "/runs/" + other, null).getStatusCode().value()).isEqualTo(404);
        assertThat(call("DRIVER", HttpMethod.POST, WMS + "/runs", Map.of("id", UUID.randomUUID(), "date", date))
                .getStatusCode().value()).isEqualTo(403);
        assertThat(call("DRIVER", HttpMethod.PUT, WMS + "/runs/" + flow.run() + "/stops", List.of()).getStatusCode().value())
                .isEqualTo(403);

        String stops = WMS + "/runs/" + flow.run() + "/stops";
        // The same store at two sequences is refused with 400.
        assertThat(call("WAREHOUSE", HttpMethod.PUT, stops, List.of(Map.of("storeId", flow.store(), "sequence", 1),
                Map.of("storeId", flow.store(), "sequence", 2))).getStatusCode().value()).isEqualTo(400);
        post("DRIVER", loadPath(flow), Map.of("palletId", flow.pallet()));
        // After one load, even an empty stop list is refused with 409.
        ResponseEntity<String> fixed = call("WAREHOUSE", HttpMethod.PUT, stops, List.of());
        assertThat(fixed.getStatusCode().value()).isEqualTo(409);
        assertThat(fixed.getBody()).contains("спирките не се сменят");
    }
}
