/*
 * Covers loading pallets onto run stops, starting from the Flow fixtures of WmsSortingFlow, each
 * of which gives a store, pallet, run and stop. A load books the pallet's stock and frees the
 * store's lane, and a repeated scan returns the same load. A second booking under the pallet's
 * load reference marks the pallet as loaded twice, which blocks unloading until undo-double
 * returns the excess. The last test walks through the refusals for an unapproved pallet, a stop of
 * another store, a second stop and disallowed roles.
 */
package bg.market.inventory.wms;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class WmsLoadingTest extends WmsSortingFlow {

    /** Job 49: loading the store's last pallet books its stock, frees its lane and checks clean; a re-scan is the same load. */
    @Test
    void palletIsLoadedOnceAndChecksClean() {
        UUID lane = id(post("WAREHOUSE", WMS + "/lanes", Map.of("code", "A1")));
        Flow flow = planned("S1");
        // The lane is given to the flow's store first, so the load has a lane to release, as
        // laneReleased then shows.
        put("WAREHOUSE", WMS + "/lane-days/" + date + "/" + lane, Map.of("storeId", flow.store()));

        // The 4.5 sent here is read back later as the first stop's temperatureAtLoad on the run.
        JsonNode load = post("DRIVER", loadPath(flow), Map.of("palletId", flow.pallet(), "temperatureAtLoad", 4.5));
        assertThat(load.get("laneReleased").asBoolean()).isTrue();
        // The re-scan carries no temperature and still returns the first load's id; the stock
        // total staying at 90 shows it booked nothing more.
        JsonNode again = post("DRIVER", loadPath(flow), Map.of("palletId", flow.pallet()));
        assertThat(again.get("id")).isEqualTo(load.get("id"));
        assertThat(get("WAREHOUSE", "/api/inventory/articles/" + BREAD + "/stock").get("totalQuantity").decimalValue())
                .isEqualByComparingTo("90");
        JsonNode run = get("DRIVER", WMS + "/runs/" + flow.run());
        // The first load moves the run into LOADING.
        assertThat(run.get("status").asText()).isEqualTo("LOADING");
        assertThat(run.at("/stops/0/temperatureAtLoad").decimalValue()).isEqualByComparingTo("4.5");

        JsonNode check = get("WAREHOUSE", WMS + "/pallets/" + flow.pallet() + "/load-check");
        assertThat(check.get("doubled").asBoolean()).isFalse();
        assertThat(check.at("/articles/0/net").decimalValue()).isEqualByComparingTo("10");
        // A cleanly loaded pallet leaves the day's doubled list empty.
        assertThat(get("WAREHOUSE", WMS + "/loading/doubled?date=" + date)).isEmpty();
    }

    /** A pallet loaded twice (a second node booked it too) is listed, blocks unloading and is put right by undo-double. */
    @Test
    void palletLoadedTwiceIsFlaggedBlocksUnloadingAndIsUndone() {
        Flow flow = loaded("S1");
        // A manual deduction carrying the pallet's load reference "WMS-LOAD:" plus its id plays
        // the part of a second booking, which the load-check then counts as a second load.
        post("WAREHOUSE", "/api/inventory/deductions",
                Map.of("articleId", BREAD, "quantity", 10, "reference", "WMS-LOAD:" + flow.pallet()));

        JsonNode check = get("WAREHOUSE", WMS + "/pallets/" + flow.pallet() + "/load-check");
        assertThat(check.get("doubled").asBoolean()).isTrue();
        assertThat(check.get("message").asText()).isEqualTo("Товарен два пъти - наличността е намалена с 10 в повече.");
        assertThat(get("WAREHOUSE", WMS + "/loading/doubled?date=" + date).at("/0/palletId").asText())
                .isEqualTo(flow.pallet().toString());
        ResponseEntity<String> unload = call("DRIVER", HttpMethod.POST,
                WMS + "/runs/" + flow.run() + "/stops/" + flow.stop() + "/unload", Map.of());
        // Unloading the stop is refused with 409 while the pallet still reads as doubled.
        assertThat(unload.getStatusCode().value()).isEqualTo(409);
        assertThat(unload.getBody()).contains("Първо поправете двойното товарене.");

        // undo-double takes no body and answers with the fresh check; stock is back at 90 and the
        // doubled list is empty again.
        assertThat(post("WAREHOUSE", WMS + "/pallets/" + flow.pallet() + "/undo-double", null).get("doubled").asBoolean()).isFalse();
        assertThat(get("WAREHOUSE", "/api/inventory/articles/" + BREAD + "/stock").get("totalQuantity").decimalValue())
                .isEqualByComparingTo("90");
        assertThat(get("WAREHOUSE", WMS + "/loading/doubled?date=" + date)).isEmpty();

        // A later fix to a smaller target gives back only what each sale still holds.
        stock(BREAD, 5);
        // The batch added by the stock call is found by its number W-5 and becomes the target of a
        // second 5-unit duplicate booking.
        UUID later = jdbc.queryForObject("SELECT id FROM batches WHERE batch_number = 'W-5'", UUID.class);
        post("WAREHOUSE", "/api/inventory/deductions", Map.of("articleId", BREAD, "quantity", 5,
                "reference", "WMS-LOAD:" + flow.pallet(), "batchId", later));
        // The first undo settles that duplicate; the pallet line is then cut to 6 so the expected
        // load changes before undo-double runs again.
        post("WAREHOUSE", WMS + "/pallets/" + flow.pallet() + "/undo-double", null);
        jdbc.update("UPDATE wms_pallet_line SET quantity = 6 WHERE pallet_id = ?", flow.pallet());
        post("WAREHOUSE", WMS + "/pallets/" + flow.pallet() + "/undo-double", null);
        // Fix movements use the reference "WMS-LOAD-FIX:" plus the pallet id and sit on batches
        // whose origin_batch_id is the later batch, so the sum counts only what went back to W-5.
        assertThat(jdbc.queryForObject("SELECT sum(m.quantity) FROM stock_movements m JOIN batches b ON b.id = m.batch_id"
                + " WHERE m.reference = ? AND b.origin_batch_id = ?", BigDecimal.class, "WMS-LOAD-FIX:" + flow.pallet(), later))
                .isEqualByComparingTo("5");
    }

    /** Only an approved pallet of the stop's store loads, on one stop only, and only by the roles allowed to load. */
    @Test
    void loadingRefusesWrongPalletsStopsAndRoles() {
        // readyPallet gives an approved pallet, and this test builds its own run so there are two
        // stops of different stores.
        Flow flow = readyPallet("S1");
        UUID s2 = store("S2");
        UUID run = UUID.randomUUID();
        post("WAREHOUSE", WMS + "/runs", Map.of("id", run, "date", date));
        JsonNode stops = put("WAREHOUSE", WMS + "/runs/" + run + "/stops",
                List.of(Map.of("storeId", flow.store(), "sequence", 1), Map.of("storeId", s2, "sequence", 2)));
        String first = WMS + "/runs/" + run + "/stops/" + stops.at("/stops/0/id").asText() + "/load";
        String second = WMS + "/runs/" + run + "/stops/" + stops.at("/stops/1/id").asText() + "/load";

        // A fresh pallet of the same store is still in SORTING, so loading it at the right stop is
        // refused with 409.
        ResponseEntity<String> sorting = call("WAREHOUSE", HttpMethod.POST, first, Map.of("palletId", pallet(flow.store())));
        assertThat(sorting.getStatusCode().value()).isEqualTo(409);
        assertThat(sorting.getBody()).contains("Палетът не е одобрен (SORTING)");
        // The approved S1 pallet is refused at the S2 stop.
        ResponseEntity<String> otherStore = call("WAREHOUSE", HttpMethod.POST, second, Map.of("palletId", flow.pallet()));
        assertThat(otherStore.getStatusCode().value()).isEqualTo(409);
        assertThat(otherStore.getBody()).contains("на друг магазин или ден");
        assertThat(call("CASHIER", HttpMethod.POST, first, Map.of("palletId", flow.pallet())).getStatusCode().value()).isEqualTo(403);

        post("WAREHOUSE", first, Map.of("palletId", flow.pallet()));
        // Once loaded at the first stop, the same pallet cannot be loaded at the second.
        ResponseEntity<String> twice = call("WAREHOUSE", HttpMethod.POST, second, Map.of("palletId", flow.pallet()));
        assertThat(twice.getStatusCode().value()).isEqualTo(409);
        assertThat(twice.getBody()).contains("вече е натоварен на друга спирка");
        // DRIVER may load but may not read the load-check.
        assertThat(call("DRIVER", HttpMethod.GET, WMS + "/pallets/" + flow.pallet() + "/load-check", null)
                .getStatusCode().value()).isEqualTo(403);
    }
}
