/*
 * Stock of one article: the total quantity, its active batches and the quantity at each location.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public record StockLevelResponse(
        UUID articleId,
        BigDecimal totalQuantity,
        List<BatchResponse> activeBatches,
        List<LocationLevel> byLocation
)
{

    /**
     * byLocation defaults to List.of(), an empty immutable list rather than null, so callers can
     * iterate it without a null check.
     */
    public StockLevelResponse(UUID articleId, BigDecimal totalQuantity,
                              List<BatchResponse> activeBatches) {
        this(articleId, totalQuantity, activeBatches, List.of());
    }

    public record LocationLevel(
            UUID locationId,
            BigDecimal quantity
    ) {}
}
