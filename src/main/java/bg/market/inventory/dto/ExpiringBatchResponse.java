/*
 * A batch with its expiry date, days left, an expired flag, the remaining quantity, purchase
 * price, value at cost and supplier.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

public record ExpiringBatchResponse(
        UUID batchId,
        String batchNumber,
        UUID articleId,
        String articleName,
        String unit,
        LocalDate expiryDate,
        long daysLeft,
        boolean expired,
        BigDecimal remainingQuantity,
        BigDecimal purchasePrice,
        BigDecimal valueAtCost,
        UUID supplierId
) {}
