/*
 * Puts a positive quantity of an article back into stock, with an optional reference, location and
 * batch.
 */
package bg.market.inventory.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.UUID;

public record SaleReturnRequest(
        @NotNull UUID articleId,
        @NotNull @Positive BigDecimal quantity,
        String reference,
        UUID locationId,
        UUID batchId
) {

    /**
     * Shorter forms fill the missing location and batch with null.
     */
    public SaleReturnRequest(UUID articleId, BigDecimal quantity, String reference) {
        this(articleId, quantity, reference, null, null);
    }

    public SaleReturnRequest(UUID articleId, BigDecimal quantity, String reference, UUID locationId) {
        this(articleId, quantity, reference, locationId, null);
    }
}
