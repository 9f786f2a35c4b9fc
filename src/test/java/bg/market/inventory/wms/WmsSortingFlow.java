package bg.market.inventory.wms;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Shared setup of the warehouse flow: a store with an allocated order, pallets and a run. */
abstract class WmsSortingFlow extends IntegrationTest {

    protected static final String WMS = "/api/inventory/wms";
    /** The user id of the DRIVER token. */
    protected static final UUID DRIVER_ID = UUID.nameUUIDFromBytes("DRIVER".getBytes(StandardCharsets.UTF_8));
    /** A delivery date far enough ahead that an order may still be made for it. */
    protected final LocalDate date = LocalDate.now().plusDays(7);

    /** An active store delivered every day, ordering until 23:59 the day before. */
    protected UUID store(String code) {
        return id(post("WAREHOUSE", WMS + "/stores", Map.of("partnerId", UUID.randomUUID(), "code", code,
                "name", "Магазин " + code, "priority", 1, "cutoffTime", "23:59:00", "cutoffDaysBefore", 1,
                "deliveryDays", 127)));
    }

    /** Stock of the article in the warehouse. */
    protected void stock(UUID article, int quantity) {
        post("WAREHOUSE", "/api/inventory/deliveries", Map.of("articleId", article, "batchNumber", "W-" + quantity,
                "supplierId", UUID.randomUUID(), "purchasePrice", 1, "quantity", quantity,
                "expiryDate", "2099-01-01", "sourceLineId", UUID.randomUUID()));
    }

    /** A submitted order of the store for the article, locked by a cut-off moved into the past, then allocated. */
    protected void allocated(UUID store, UUID article, int quantity) {
        UUID order = id(post("WAREHOUSE", WMS + "/orders", Map.of("storeId", store, "deliveryDate", date)));
        put("WAREHOUSE", WMS + "/orders/" + order + "/lines",
                Map.of("lines", List.of(Map.of("articleId", article, "requestedQuantity", quantity))));
        post("WAREHOUSE", WMS + "/orders/" + order + "/submit", null);
        put("WAREHOUSE", WMS + "/stores/" + store, Map.of("cutoffDaysBefore", 30));
        post("WAREHOUSE", WMS + "/allocations?date=" + date, null);
    }

    /** A new pallet of the store for the day. */
    protected UUID pallet(UUID store) {
        return id(post("WAREHOUSE", WMS + "/pallets", Map.of("id", UUID.randomUUID(), "storeId", store, "date", date)));
    }

    protected ResponseEntity<String> line(UUID pallet, UUID article, Object quantity) {
        return call("WAREHOUSE", HttpMethod.POST, WMS + "/pallets/" + pallet + "/lines",
                Map.of("id", UUID.randomUUID(), "articleId", article, "quantity", quantity));
    }

    /** A store with 10 of BREAD allocated and one approved pallet holding them. */
    protected Flow readyPallet(String code) {
        UUID store = store(code);
        stock(BREAD, 100);
        allocated(store, BREAD, 10);
        UUID pallet = pallet(store);
        ok(line(pallet, BREAD, 10));
        post("WAREHOUSE", WMS + "/pallets/" + pallet + "/approve", null);
        return new Flow(store, pallet, null, null);
    }

    /** readyPallet plus a run of the DRIVER with one stop at its store. */
    protected Flow planned(String code) {
        Flow flow = readyPallet(code);
        UUID run = UUID.randomUUID();
        post("WAREHOUSE", WMS + "/runs", Map.of("id", run, "date", date, "driverUserId", DRIVER_ID));
        JsonNode stops = put("WAREHOUSE", WMS + "/runs/" + run + "/stops",
                List.of(Map.of("storeId", flow.store(), "sequence", 1)));
        return new Flow(flow.store(), flow.pallet(), run, UUID.fromString(stops.at("/stops/0/id").asText()));
    }

    /** planned plus the pallet loaded on the stop. */
    protected Flow loaded(String code) {
        Flow flow = planned(code);
        post("DRIVER", loadPath(flow), Map.of("palletId", flow.pallet()));
        return flow;
    }

    protected static String loadPath(Flow flow) {
        return WMS + "/runs/" + flow.run() + "/stops/" + flow.stop() + "/load";
    }

    protected static UUID id(JsonNode node) {
        return UUID.fromString(node.get("id").asText());
    }

    protected record Flow(UUID store, UUID pallet, UUID run, UUID stop) {
    }
}
