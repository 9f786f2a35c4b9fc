/*
 * Dead-stock report for a number of days as of an instant, with the article count, the total
 * purchase value and one line per article.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record DeadStockResponse(
        int days,
        Instant asOf,
        int articles,
        BigDecimal purchaseValue,
        List<DeadStockLine> lines
) {
    /**
     * daysSinceLastSale and the instants are object types, so any of them can be null for an
     * article.
     */
    public record DeadStockLine(
            UUID articleId,
            String articleName,
            String groupName,
            String unit,
            BigDecimal quantity,
            BigDecimal purchaseValue,
            Instant lastSaleAt,
            Long daysSinceLastSale,
            Instant lastDeliveryAt
    ) {
    }
}
