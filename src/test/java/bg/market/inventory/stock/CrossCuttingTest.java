/*
 * Integration tests that call the inventory HTTP API under different roles and check the answers:
 * status codes per role and path, cost fields blanked for roles that may not see them, a
 * replicated change applied through the inbox, error-to-status mapping, and a settlement that
 * loses a lock wait. Most tests first book stock with deliver, which posts a delivery as WAREHOUSE
 * and returns the new lot id. The status helpers reduce a call to its HTTP code. The lock test
 * opens its own connection from the injected DataSource to hold locks while a request runs on
 * another thread. It polls pg_stat_activity until some session is blocked before going on.
 */
package bg.market.inventory.stock;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.inventory.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Authentication and roles (job 51), replication (job 52) and error answers (job 53). */
class CrossCuttingTest extends IntegrationTest {

    /**
     * Prefix of every inventory endpoint used here; the replication inbox lives outside it.
     */
    private static final String INV = "/api/inventory";

    /**
     * Used only by the lock test, which needs a raw connection of its own so it can keep a
     * transaction and its locks open while the request runs.
     */
    @Autowired
    private DataSource dataSource;

    /** Job 51: the role rules and entry points decide who gets in, and cost fields are hidden from other roles. */
    @Test
    void rolesDecideAccessAndCostVisibility() {
        // Ten BREAD at the fixed price 1.10 give the deduction and stock reads below a lot to work
        // on; the 1.10 checked for ADMIN comes from deliver.
        deliver(BREAD, "10");

        // With no role the WMS path answers 401, while the report and deduction paths below answer
        // 403 without a role, so the unauthenticated answer differs by path.
        assertThat(status(null, HttpMethod.GET, INV + "/wms/stores")).isEqualTo(401);
        assertThat(status(null, HttpMethod.GET, INV + "/reports/losses")).isEqualTo(403);
        assertThat(status(null, HttpMethod.POST, INV + "/deductions")).isEqualTo(403);
        // CASHIER may deduct (see below) but may not write off.
        assertThat(status("CASHIER", HttpMethod.POST, INV + "/write-offs")).isEqualTo(403);
        assertThat(status("CASHIER", HttpMethod.GET, INV + "/wms/stores")).isEqualTo(403);
        // DRIVER reaches the run list for a date but not the truck list.
        assertThat(status("DRIVER", HttpMethod.GET, INV + "/wms/runs?date=2030-01-01")).isEqualTo(200);
        assertThat(status("DRIVER", HttpMethod.GET, INV + "/wms/trucks")).isEqualTo(403);
        // A store login stays inside its own area, which is for store logins only.
        assertThat(status("STORE", HttpMethod.GET, INV + "/articles/" + BREAD + "/stock")).isEqualTo(403);
        assertThat(status("STORE", HttpMethod.GET, INV + "/wms/stores")).isEqualTo(403);
        // Only checks that the access rules let a store login through; any other status, even an
        // error, passes.
        assertThat(status("STORE", HttpMethod.GET, INV + "/wms/store/templates")).isNotIn(401, 403);
        assertThat(status("WAREHOUSE", HttpMethod.GET, INV + "/wms/store/templates")).isEqualTo(403);

        // The cashier's deduction keeps the costOfBatches key but sets it to null, so the field is
        // blanked rather than dropped.
        JsonNode cashier = post("CASHIER", INV + "/deductions", Map.of("articleId", BREAD, "quantity", 1));
        assertThat(cashier.has("costOfBatches")).isTrue();
        assertThat(cashier.get("costOfBatches").isNull()).isTrue();
        // ADMIN sees the first active batch's purchase price, the 1.10 from deliver.
        JsonNode admin = get("ADMIN", INV + "/articles/" + BREAD + "/stock");
        assertThat(admin.at("/activeBatches/0/purchasePrice").decimalValue()).isEqualByComparingTo("1.10");
        // DRIVER reads the same stock, but the price comes back null.
        assertThat(get("DRIVER", INV + "/articles/" + BREAD + "/stock").at("/activeBatches/0/purchasePrice").isNull())
                .isTrue();
    }

    /** Job 52: a replicated write-off of a whole lot, applied through the inbox, recounts the lot to zero. */
    @Test
    void replicatedWriteOffRecountsTheLot() {
        // The change below writes off all 10 of this lot, so a correct recount leaves exactly
        // zero.
        UUID lot = deliver(BREAD, "10");
        // A random entityId makes this a new movement; occurredAt is one second past now, later
        // than the delivery just booked.
        Map<String, Object> change = Map.of("entityType", "stock_movement", "entityId", UUID.randomUUID(),
                "operation", "UPSERT", "row", Map.of("articleId", BREAD, "batchId", lot,
                        "movementType", "WRITE_OFF", "quantity", 10, "locationId", DEFAULT_LOCATION,
                        "reference", "node-2", "occurredAt", Instant.now().plusSeconds(1).toString()));

        // The inbox refuses WAREHOUSE; only the ADMIN call below applies the change.
        assertThat(call("WAREHOUSE", HttpMethod.POST, "/api/replication/inbox", change).getStatusCode().value())
                .isEqualTo(403);
        ok(call("ADMIN", HttpMethod.POST, "/api/replication/inbox", change));

        // Read straight from the table, so the check does not depend on how the API shows
        // written-off lots.
        Map<String, Object> batch = jdbc.queryForMap("SELECT remaining_quantity, status FROM batches WHERE id = ?", lot);
        assertThat((BigDecimal) batch.get("remaining_quantity")).isEqualByComparingTo("0");
        assertThat(batch.get("status")).isEqualTo("WRITTEN_OFF");
    }

    /** Job 53: missing records give 404, bad input 400, broken constraints 409. */
    @Test
    void errorsAreMappedToStatuses() throws Exception {
        // A random batch id matches no lot, so the write-off must fail with 404 and the expected
        // message in the body.
        ResponseEntity<String> missing = call("WAREHOUSE", HttpMethod.POST, INV + "/write-offs",
                Map.of("articleId", BREAD, "batchId", UUID.randomUUID(), "quantity", 1, "reason", "OTHER"));
        assertThat(missing.getStatusCode().value()).isEqualTo(404);
        assertThat(missing.getBody()).contains("Партидата не е намерена");

        // Leaving out quantity gives 400, and the body names the missing field.
        ResponseEntity<String> invalid = call("CASHIER", HttpMethod.POST, INV + "/deductions", Map.of("articleId", BREAD));
        assertThat(invalid.getStatusCode().value()).isEqualTo(400);
        assertThat(invalid.getBody()).contains("quantity");
        // An articleId that is not a UUID also gives 400.
        assertThat(status("CASHIER", HttpMethod.POST, INV + "/deductions", Map.of("articleId", "string", "quantity", 1)))
                .isEqualTo(400);
        // A 300-character batch number is expected to get past input checks and break a stored
        // constraint, so the answer is 409, not 400.
        assertThat(status("WAREHOUSE", HttpMethod.POST, INV + "/deliveries", Map.of("articleId", BREAD,
                "batchNumber", "L".repeat(300), "supplierId", UUID.randomUUID(), "purchasePrice", 1, "quantity", 1)))
                .isEqualTo(409);
        // A missing request parameter keeps its 400 for a role the path admits, not 403.
        assertThat(status("WAREHOUSE", HttpMethod.POST, INV + "/wms/allocations")).isEqualTo(400);
    }

    /** A settlement that loses a lock wait (here a deadlock) is answered 409 with retry. */
    @Test
    void lostLockWaitAsksForARetry() throws Exception {
        // The lot holds 5; the final check shows the failed settlement took none of it.
        UUID lot = deliver(BREAD, "5");
        // Its hashCode is the second key of the advisory lock the holder asks for below.
        UUID sale = UUID.randomUUID();
        try (Connection holder = dataSource.getConnection()) {
            // Autocommit is off so the row lock and the advisory lock stay held until the
            // rollback.
            holder.setAutoCommit(false);
            // This session never detects the deadlock itself, so the request's session does.
            holder.createStatement().execute("SET deadlock_timeout = '20s'");
            // The lot row is locked first, so the request's deduction blocks on it.
            lockRow(holder, lot);
            CompletableFuture<ResponseEntity<String>> settling = CompletableFuture.supplyAsync(() -> call("CASHIER",
                    HttpMethod.POST, INV + "/stock/deduct-sale", Map.of("saleId", sale,
                            "lines", List.of(Map.of("articleId", BREAD, "quantity", 1)))));
            // Polls every 50 ms, up to 200 times (10 s), until any session in this database waits
            // on a lock; after 10 s it goes on regardless.
            for (int i = 0; i < 200 && waitingOnLocks() == 0; i++) {
                Thread.sleep(50);
            }
            // The holder now waits for the transaction advisory lock on the pair (23070, sale
            // hash), which the test expects the settling request to hold. The two sessions then
            // wait on each other, and the request's session breaks the cycle.
            try (PreparedStatement advisory = holder.prepareStatement("SELECT pg_advisory_xact_lock(?, ?)")) {
                advisory.setInt(1, 23070);
                advisory.setInt(2, sale.hashCode());
                // This blocks until the request's transaction ends and frees the advisory lock.
                advisory.execute();
            }
            // Frees the row lock; the holder writes nothing.
            holder.rollback();

            // Waits up to 60 s for the request's answer.
            ResponseEntity<String> answer = settling.get(60, TimeUnit.SECONDS);
            assertThat(answer.getStatusCode().value()).isEqualTo(409);
            // Besides the 409, the body must carry retry set to true.
            assertThat(json.readTree(answer.getBody()).get("retry").asBoolean()).isTrue();
        }
        // Checked after the holder connection is closed; the lot is still at 5, so the lost
        // settlement left no partial deduction.
        assertThat(jdbc.queryForObject("SELECT remaining_quantity FROM batches WHERE id = ?", BigDecimal.class, lot))
                .isEqualByComparingTo("5");
    }

    /**
     * SELECT FOR UPDATE locks the row; closing the result set right away keeps the lock, which
     * stays with the transaction, so the caller must have autocommit off.
     */
    private static void lockRow(Connection connection, UUID lot) throws Exception {
        try (PreparedStatement lock = connection.prepareStatement("SELECT id FROM batches WHERE id = ? FOR UPDATE")) {
            lock.setObject(1, lot);
            lock.executeQuery().close();
        }
    }

    /**
     * Counts every session in the current database whose wait_event_type is Lock, not only the
     * request's session.
     */
    private int waitingOnLocks() {
        return jdbc.queryForObject("SELECT count(*) FROM pg_stat_activity WHERE wait_event_type = 'Lock' "
                + "AND datname = current_database()", Integer.class);
    }

    /**
     * Posts a delivery as WAREHOUSE with batch L-1, a random supplier, price 1.10 and expiry
     * 2030-01-01, and returns the id of the booked lot from the response.
     */
    private UUID deliver(UUID article, String quantity) {
        return UUID.fromString(post("WAREHOUSE", INV + "/deliveries", Map.of("articleId", article,
                "batchNumber", "L-1", "supplierId", UUID.randomUUID(), "purchasePrice", new BigDecimal("1.10"),
                "quantity", new BigDecimal(quantity), "expiryDate", "2030-01-01")).get("id").asText());
    }

    /**
     * GET sends no body; every other method sends an empty JSON object.
     */
    private int status(String role, HttpMethod method, String path) {
        return status(role, method, path, method == HttpMethod.GET ? null : Map.of());
    }

    /**
     * Keeps only the HTTP code, so callers can compare statuses without a body.
     */
    private int status(String role, HttpMethod method, String path, Object body) {
        return call(role, method, path, body).getStatusCode().value();
    }
}
