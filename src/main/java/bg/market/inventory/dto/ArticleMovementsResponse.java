/*
 * Stock history of one article over a date range. It holds the opening and closing quantities for
 * the range, the current quantity, and one entry per movement with the balance carried alongside
 * it.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.StockMovementType;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public record ArticleMovementsResponse(
        UUID articleId,
        String articleName,
        LocalDate from,
        LocalDate to,
        BigDecimal openingQuantity,
        BigDecimal closingQuantity,
        BigDecimal currentQuantity,
        List<MovementEntry> movements
) {
    /**
     * One movement in the list, with its type, the batch and purchase price it involved, and who
     * performed it.
     */
    public record MovementEntry(
            Instant occurredAt,
            StockMovementType type,
            String typeLabel,
            BigDecimal quantity,
            BigDecimal runningBalance,
            String batchNumber,
            BigDecimal purchasePrice,
            String reference,
            String note,
            String performedBy
    ) {}
}
