/*
 * Asks to produce a positive quantity of an article, with an optional batch number, expiry date,
 * note and location.
 */
package bg.market.inventory.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

public record ProductionRequest(
        @NotNull UUID articleId,
        @NotNull @Positive BigDecimal quantity,
        String batchNumber,
        LocalDate expiryDate,
        String note,
        UUID locationId
) {
    /**
     * The five-argument form leaves locationId null for callers that give no location.
     */
    public ProductionRequest(UUID articleId, BigDecimal quantity, String batchNumber,
                             LocalDate expiryDate, String note) {
        this(articleId, quantity, batchNumber, expiryDate, note, null);
    }
}
