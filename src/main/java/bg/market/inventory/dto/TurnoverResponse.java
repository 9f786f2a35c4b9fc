package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Оборотна ведомост за период: по всеки артикул начално количество,
 * движенията по вид и крайно количество.
 */
public record TurnoverResponse(
        LocalDate from,
        LocalDate to,
        /** Брой артикули. */
        int articles,
        /** Обща крайна стойност по покупни цени. */
        BigDecimal closingPurchaseValue,
        List<TurnoverLine> lines
) {
    /**
     * Per-article turnover row, with one movement column per kind between the opening and closing
     * quantities. closingPurchaseValue is the closing quantity valued at purchase prices.
     */
    public record TurnoverLine(
            UUID articleId,
            String articleName,
            String groupName,
            /** Мерна единица. */
            String unit,
            BigDecimal opening,
            BigDecimal deliveries,
            /** Върнати от продажби. */
            BigDecimal saleReturns,
            /** Вписани излишъци от инвентаризация. */
            BigDecimal surpluses,
            /** Произведено. */
            BigDecimal production,
            /** Продадено. */
            BigDecimal sales,
            /** Бракувано. */
            BigDecimal writeOffs,
            /** Вписани недостиги. */
            BigDecimal shortages,
            /** Консумация. */
            BigDecimal consumption,
            BigDecimal closing,
            BigDecimal closingPurchaseValue
    ) {}
}
