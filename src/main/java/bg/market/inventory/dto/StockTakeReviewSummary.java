package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Кратко резюме на ревизия, чакаща преглед — само бройки и стойности, без редовете.
 */
public record StockTakeReviewSummary(
        UUID id,
        String code,
        String notes,
        // склад; null при стари ревизии
        UUID locationId,
        String startedBy,
        Instant startedAt,
        String submittedBy,
        Instant submittedAt,
        List<String> counters,
        int totalLines,
        int linesWithDifference,
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        BigDecimal netValue
) {}
