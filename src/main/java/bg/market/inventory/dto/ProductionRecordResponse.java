/*
 * One produced batch: the article, batch number, produced and remaining quantities, unit cost and
 * expiry, and who produced it and when.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record ProductionRecordResponse(
        UUID batchId,
        UUID articleId,
        String articleName,
        String batchNumber,
        BigDecimal quantity,
        BigDecimal remainingQuantity,
        BigDecimal unitCost,
        LocalDate expiryDate,
        String producedBy,
        Instant producedAt
) {}
