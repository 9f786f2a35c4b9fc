/*
 * Outcome of a production run: the new batch with its quantity, expiry, unit cost and total cost,
 * and the ingredient articles it consumed, each with a quantity and cost.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public record ProductionResponse(
        UUID batchId,
        UUID articleId,
        String articleName,
        String batchNumber,
        BigDecimal quantity,
        LocalDate expiryDate,
        BigDecimal unitCost,
        BigDecimal totalCost,
        String producedBy,
        Instant producedAt,
        List<ConsumedIngredient> consumed
) {
    /**
     * One consumed ingredient: the quantity taken and its cost.
     */
    public record ConsumedIngredient(
            UUID articleId,
            String articleName,
            BigDecimal quantity,
            BigDecimal cost
    ) {}
}
