package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Фокусиран преглед на ревизия — само артикулите с разминаване. */
public record StockTakeReviewResponse(
        UUID id,
        // номер на ревизията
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
        BigDecimal netValue,
        String orderNumber,
        String commissionChairman,
        String commissionMembers,
        // причина при връщане за преработка
        String returnReason,
        String returnedBy,
        Instant returnedAt,
        List<Line> lines
) {
    /**
     * One article with a difference in the focused review. firstCountedQuantity and firstCountedBy
     * keep the first count next to the final one. recountedAfterReturn marks lines counted again
     * after the stock take was sent back for rework.
     */
    public record Line(
            UUID articleId,
            String articleName,
            String unit,
            BigDecimal systemQuantity,
            BigDecimal countedQuantity,
            BigDecimal difference,
            BigDecimal differenceValue,
            BigDecimal firstCountedQuantity,
            String firstCountedBy,
            String countedBy,
            String reasonLabel,
            String note,
            // артикулът е преброен след „Върни за преработка"
            boolean recountedAfterReturn
    ) {}
}
