/*
 * One count entry in a stock take: count mode, entered and resulting quantity, zone, batch, who
 * counted and when, plus an optional client request id.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.StockTakeCountMode;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record CountEntryResponse(
        StockTakeCountMode mode,
        BigDecimal quantity,
        BigDecimal resultingQuantity,
        String zone,
        UUID batchId,
        String countedBy,
        Instant countedAt,
        UUID clientRequestId
) {
    /**
     * Constructor for entries without a client request id; clientRequestId is set to null.
     */
    public CountEntryResponse(StockTakeCountMode mode, BigDecimal quantity,
                              BigDecimal resultingQuantity, String zone, UUID batchId,
                              String countedBy, Instant countedAt) {
        this(mode, quantity, resultingQuantity, zone, batchId, countedBy, countedAt, null);
    }
}
