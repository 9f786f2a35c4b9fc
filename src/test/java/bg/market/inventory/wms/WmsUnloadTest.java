/*
 * Covers the driver's side of a run: unloading a stop with discrepancies and crates, confirmation
 * by the warehouse, and completing the run. Each test starts from the shared flow, where 10 of 100
 * BREAD sit on an approved pallet for store S1 and the DRIVER's run has one stop there. The tests
 * keep the order the code needs: load, unload, confirm, complete. They also check the refusals
 * when that order is broken, when a run belongs to another driver or node, and once a run is
 * completed.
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

class WmsUnloadTest extends WmsSortingFlow {

    /** Job 50: a stop is unloaded with a damaged line and crates, confirmed by the store, and the run completes. */
    @Test
    void stopIsUnloadedConfirmedAndRunCompleted() {
        Flow flow = loaded("S1");
        // confirmByStore is set before unloading, and the confirm below then reports asked as
        // true.
        put("WAREHOUSE", WMS + "/stores/" + flow.store(), Map.of("confirmByStore", true));
        JsonNode unloaded = post("DRIVER", stopPath(flow, "unload"), Map.of("temperatureAtUnload", 5,
                "discrepancies", List.of(discrepancy(flow, 2, "DAMAGED", null)),
                "crates", List.of(Map.of("id", UUID.randomUUID(), "crateType", "E2", "quantity", 5, "kind", "ISSUED"),
                        Map.of("id", UUID.randomUUID(), "crateType", "E2", "quantity", 3, "kind", "RETURNED"))));
        // The DAMAGED line was sent without an outcome and comes back as WRITE_OFF.
        assertThat(unloaded.at("/discrepancies/0/outcome").asText()).isEqualTo("WRITE_OFF");
        assertThat(unloaded.get("crates")).hasSize(2);

        JsonNode confirmed = post("WAREHOUSE", stopPath(flow, "confirm"), null);
        assertThat(confirmed.get("asked").asBoolean()).isTrue();
        assertThat(confirmed.get("storeConfirmedAt").isNull()).isFalse();
        JsonNode completed = post("DRIVER", WMS + "/runs/" + flow.run() + "/complete", null);
        assertThat(completed.get("status").asText()).isEqualTo("COMPLETED");
        // No stop is waiting for confirmation, since the only one was confirmed above, and the
        // store's one order is closed.
        assertThat(completed.get("waitingConfirmation")).isEmpty();
        assertThat(completed.get("ordersClosed").asInt()).isEqualTo(1);
        JsonNode balance = get("WAREHOUSE", WMS + "/crates/balance?storeId=" + flow.store());
        assertThat(balance.at("/0/crateType").asText()).isEqualTo("E2");
        // The balance of 2 is 5 crates issued minus 3 returned.
        assertThat(balance.at("/0/balance").asLong()).isEqualTo(2);
    }

    /** Not-accepted goods never exceed what was loaded, go back to stock once, and a run completes only when all is unloaded. */
    @Test
    void discrepanciesStayWithinTheLoadAndReturnStockOnce() {
        Flow flow = planned("S1");
        // The stop is planned but nothing is loaded yet, so unloading is refused.
        ResponseEntity<String> empty = call("DRIVER", HttpMethod.POST, stopPath(flow, "unload"), Map.of());
        assertThat(empty.getStatusCode().value()).isEqualTo(409);
        assertThat(empty.getBody()).contains("нищо не е товарено");
        post("DRIVER", loadPath(flow), Map.of("palletId", flow.pallet()));
        // Completing is refused while the one stop is not yet unloaded.
        ResponseEntity<String> early = call("DRIVER", HttpMethod.POST, WMS + "/runs/" + flow.run() + "/complete", null);
        assertThat(early.getStatusCode().value()).isEqualTo(409);
        assertThat(early.getBody()).contains("Неразтоварени спирки: 1");

        Map<String, Object> supplier = discrepancy(flow, 4, "DAMAGED", "SUPPLIER");
        // The same discrepancy map, with the same id, is sent a second time.
        post("DRIVER", stopPath(flow, "unload"), Map.of("discrepancies", List.of(supplier)));
        post("DRIVER", stopPath(flow, "unload"), Map.of("discrepancies", List.of(supplier)));
        // Stock 94 = 100 − 10 on the pallet + 4 returned once; counting the repeat would give 98.
        assertThat(get("WAREHOUSE", "/api/inventory/articles/" + BREAD + "/stock").get("totalQuantity").decimalValue())
                .isEqualByComparingTo("94");
        // 4 already not accepted plus 7 MISSING makes 11, over the 10 loaded, so the request is
        // refused.
        ResponseEntity<String> over = call("DRIVER", HttpMethod.POST, stopPath(flow, "unload"),
                Map.of("discrepancies", List.of(discrepancy(flow, 7, "MISSING", null))));
        assertThat(over.getStatusCode().value()).isEqualTo(409);
        assertThat(over.getBody()).contains("натоварени 10, неприети вече 4.");
        // A WRONG line of 20 passes although it is over the load; the reply lists 2 discrepancies,
        // the supplier one and this one.
        JsonNode wrong = post("DRIVER", stopPath(flow, "unload"), Map.of("discrepancies", List.of(discrepancy(flow, 20, "WRONG", null))));
        assertThat(wrong.get("discrepancies")).hasSize(2);
        // LOST is not an accepted reason, and a crate quantity of 0 is refused as well, both with
        // 400.
        assertThat(call("DRIVER", HttpMethod.POST, stopPath(flow, "unload"), Map.of("discrepancies",
                List.of(discrepancy(flow, 1, "LOST", null)))).getStatusCode().value()).isEqualTo(400);
        assertThat(call("DRIVER", HttpMethod.POST, stopPath(flow, "unload"), Map.of("crates",
                List.of(Map.of("id", UUID.randomUUID(), "crateType", "E2", "quantity", 0, "kind", "ISSUED"))))
                .getStatusCode().value()).isEqualTo(400);
    }

    /** Unloading and completing are refused on another driver's or node's run and after completion; a store still served by another open run keeps its orders; confirming and balances are warehouse only. */
    @Test
    void unloadingRefusesOtherRunsNodesClosedRunsAndDrivers() {
        Flow flow = loaded("S1");
        post("DRIVER", stopPath(flow, "unload"), Map.of());
        UUID other = UUID.randomUUID();
        // A second run on the same date, with no driver and a stop at the same store, stays open.
        post("WAREHOUSE", WMS + "/runs", Map.of("id", other, "date", date));
        JsonNode otherStops = put("WAREHOUSE", WMS + "/runs/" + other + "/stops", List.of(Map.of("storeId", flow.store(), "sequence", 1)));
        // The DRIVER gets 404 on a stop of a run that is not assigned to it.
        assertThat(call("DRIVER", HttpMethod.POST, WMS + "/runs/" + other + "/stops/" + otherStops.at("/stops/0/id").asText()
                + "/unload", Map.of()).getStatusCode().value()).isEqualTo(404);

        // The run is moved to node-2 by SQL, and completing it here is then refused with a message
        // naming that node.
        jdbc.update("UPDATE wms_run SET node_id = 'node-2' WHERE id = ?", flow.run());
        ResponseEntity<String> foreign = call("DRIVER", HttpMethod.POST, WMS + "/runs/" + flow.run() + "/complete", null);
        assertThat(foreign.getStatusCode().value()).isEqualTo(409);
        assertThat(foreign.getBody()).contains("Курсът се води на node-2, работи се оттам.");
        // The ADMIN take-over brings the run back so the DRIVER can complete it.
        post("ADMIN", WMS + "/runs/" + flow.run() + "/take-over", null);
        // The store is still on the open second run, so completion closes no orders and the order
        // stays ALLOCATED.
        assertThat(post("DRIVER", WMS + "/runs/" + flow.run() + "/complete", null).get("ordersClosed").asInt()).isEqualTo(0);
        assertThat(get("WAREHOUSE", WMS + "/orders?storeId=" + flow.store()).at("/0/status").asText()).isEqualTo("ALLOCATED");

        ResponseEntity<String> closed = call("DRIVER", HttpMethod.POST, stopPath(flow, "unload"), Map.of());
        assertThat(closed.getStatusCode().value()).isEqualTo(409);
        assertThat(closed.getBody()).contains("Курсът е приключен");
        // The DRIVER is refused with 403 both when confirming a stop and when reading crate
        // balances.
        assertThat(call("DRIVER", HttpMethod.POST, stopPath(flow, "confirm"), null).getStatusCode().value()).isEqualTo(403);
        assertThat(call("DRIVER", HttpMethod.GET, WMS + "/crates/balance?storeId=" + flow.store(), null)
                .getStatusCode().value()).isEqualTo(403);
    }

    private static Map<String, Object> discrepancy(Flow flow, int quantity, String reason, String outcome) {
        // This is a mutable copy because Map.of takes no null; outcome is added only when given,
        // and otherwise the server picks it.
        Map<String, Object> line = new java.util.HashMap<>(Map.of("id", UUID.randomUUID(), "palletId", flow.pallet(),
                "articleId", BREAD, "quantity", quantity, "reason", reason));
        if (outcome != null) {
            line.put("outcome", outcome);
        }
        return line;
    }

    private static String stopPath(Flow flow, String action) {
        return WMS + "/runs/" + flow.run() + "/stops/" + flow.stop() + "/" + action;
    }
}
