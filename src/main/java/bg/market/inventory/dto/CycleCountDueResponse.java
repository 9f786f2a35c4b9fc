/*
 * An article due for a cycle count, with its ABC class, sales value, count interval in days and
 * days overdue.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record CycleCountDueResponse(
        UUID articleId,
        String articleName,
        String abcClass,
        BigDecimal salesValue,
        int frequencyDays,
        Instant lastCountedAt,
        long overdueDays
) {}
