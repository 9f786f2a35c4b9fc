/*
 * Stock valuation at the asOf instant, with totals for purchase value, retail value and potential
 * profit, then per-article ValuationLine rows and per-group GroupValuation subtotals.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Складова стойност на наличния сортимент.
 */
public record ValuationResponse(
        Instant asOf,
        int articles,
        BigDecimal purchaseValue,
        BigDecimal retailValue,
        BigDecimal potentialProfit,
        List<ValuationLine> lines,
        List<GroupValuation> groups
) {
    /**
     * One article's row, with quantity, average purchase price and sale price beside the purchase
     * and retail values.
     */
    public record ValuationLine(
            UUID articleId,
            String articleName,
            String groupName,
            String unit,
            BigDecimal quantity,
            // средна покупна цена
            BigDecimal averagePurchasePrice,
            BigDecimal purchaseValue,
            BigDecimal salePrice,
            BigDecimal retailValue
    ) {}

    /**
     * Subtotal for one group name, with its article count held as an int.
     */
    public record GroupValuation(
            String groupName,
            int articles,
            BigDecimal purchaseValue,
            BigDecimal retailValue
    ) {}
}
