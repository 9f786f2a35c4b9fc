package bg.market.inventory.wms;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

/** Shared helpers of the WMS store and order tests. */
abstract class WmsStoreFixtures extends IntegrationTest {

    static final String WMS = "/api/inventory/wms";
    /** The user id of every ROLE_STORE token of the test base. */
    static final UUID STORE_USER = UUID.nameUUIDFromBytes("STORE".getBytes(StandardCharsets.UTF_8));

    /** A delivery date a few days ahead, in the shops' zone. */
    static LocalDate day(int daysAhead) {
        return LocalDate.now(bg.market.inventory.service.DocumentCodes.SHOP_ZONE).plusDays(daysAhead);
    }

    /** A store that takes deliveries every day, with the cut-off at 12:00 the given days before. */
    JsonNode store(String code, int priority, int cutoffDaysBefore) {
        return post("WAREHOUSE", WMS + "/stores", Map.of("partnerId", UUID.randomUUID(), "code", code,
                "priority", priority, "cutoffTime", "12:00", "cutoffDaysBefore", cutoffDaysBefore, "deliveryDays", 127));
    }

    /** Binds the ROLE_STORE login of the tests to the store. */
    void bindStoreLogin(String storeId) {
        put("WAREHOUSE", WMS + "/stores/" + storeId + "/users/" + STORE_USER, null);
    }
}
