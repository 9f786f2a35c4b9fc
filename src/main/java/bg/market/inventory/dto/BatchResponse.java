/*
 * Read view of one stock batch of an article: supplier, purchase price, received and remaining
 * quantity, delivery and expiry dates, status and location.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.BatchStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record BatchResponse(
        UUID id,
        UUID articleId,
        String batchNumber,
        UUID supplierId,
        BigDecimal purchasePrice,
        BigDecimal receivedQuantity,
        BigDecimal remainingQuantity,
        Instant deliveryDate,
        LocalDate expiryDate,
        BatchStatus status,
        UUID locationId
) {
    /**
     * Constructor without a location; it passes null for locationId, so readers of this record
     * must allow for a missing location.
     */
    public BatchResponse(UUID id, UUID articleId, String batchNumber, UUID supplierId,
                         BigDecimal purchasePrice, BigDecimal receivedQuantity,
                         BigDecimal remainingQuantity, Instant deliveryDate,
                         LocalDate expiryDate, BatchStatus status) {
        this(id, articleId, batchNumber, supplierId, purchasePrice, receivedQuantity,
                remainingQuantity, deliveryDate, expiryDate, status, null);
    }
}
