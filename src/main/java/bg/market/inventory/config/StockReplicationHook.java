/*
 * Runs after the replication layer applies a batch or stock movement and rebuilds that batch's
 * remaining quantity and status from all its movements in one SQL update. The batch id comes from
 * the entity id for a batch and from the row's batchId value for a movement. Any other entity
 * type, or a missing or unparseable id, leaves the database untouched.
 */
package bg.market.inventory.config;

import bg.market.replication.ApplyHook;
import bg.market.replication.ChangeOperation;

import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Keeps {@code batches.remaining_quantity} / {@code status} consistent with
 * the stock movement ledger after a replicated batch or movement is applied.
 */
@Component
public class StockReplicationHook implements ApplyHook {

    /**
     * In the SQL, inbound movement types add their quantity and every other type subtracts it.
     * Example: DELIVERY 10 then WRITE_OFF 10 gives a total of 0, and because the newest movement
     * is WRITE_OFF the status becomes WRITTEN_OFF; a newest movement of any other type would give
     * DEPLETED. A batch with no movements has a NULL sum, so wanted is empty and nothing changes.
     */
    @Override
    public void afterApply(String entityType, UUID entityId,
                           ChangeOperation operation, Map<String, Object> row,
                           JdbcTemplate jdbc) {
        UUID batchId = switch (entityType) {
            case "batch" -> entityId;
            case "stock_movement" -> row == null ? null : uuid(row.get("batchId"));
            default -> null;
        };
        if (batchId == null) {
            return;
        }
        // Only updates when the quantity or status actually changes.
        jdbc.update("""
            WITH totals AS (
                SELECT SUM(CASE WHEN movement_type IN ('DELIVERY', 'SALE_RETURN', 'STOCK_TAKE_SURPLUS', 'PRODUCTION', 'TRANSFER_IN')
                                THEN quantity ELSE -quantity END) AS total
                FROM stock_movements WHERE batch_id = ?
            ), latest AS (
                SELECT movement_type FROM stock_movements WHERE batch_id = ?
                ORDER BY occurred_at DESC LIMIT 1
            ), wanted AS (
                SELECT t.total,
                       CASE WHEN t.total <> 0 THEN 'ACTIVE'
                            WHEN (SELECT movement_type FROM latest) = 'WRITE_OFF' THEN 'WRITTEN_OFF'
                            ELSE 'DEPLETED' END AS status
                FROM totals t WHERE t.total IS NOT NULL
            )
            UPDATE batches b SET remaining_quantity = w.total, status = w.status
            FROM wanted w
            WHERE b.id = ? AND (b.remaining_quantity <> w.total OR b.status <> w.status)
            """, batchId, batchId, batchId);
    }

    /**
     * Accepts a UUID or any value whose string form parses as one. Null or a non-UUID string
     * becomes null, so afterApply skips the update instead of failing.
     */
    private static UUID uuid(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(String.valueOf(value));
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }
}
