/*
 * One stock-take result for an article: the system quantity, the counted quantity and their
 * difference.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record ShrinkageEventResponse(
        UUID stockTakeId,
        Instant countedAt,
        BigDecimal systemQuantity,
        BigDecimal countedQuantity,
        BigDecimal difference
) {}
