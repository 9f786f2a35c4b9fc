/*
 * One reorder suggestion per article: stock against minimum and maximum quantities, a suggested
 * quantity, daily sales, days of stock left, and the last supplier and purchase price.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record ReorderSuggestionResponse(
        UUID articleId,
        String articleName,
        String groupName,
        String unit,
        BigDecimal stock,
        BigDecimal minQuantity,
        BigDecimal maxQuantity,
        BigDecimal suggestedQuantity,
        BigDecimal dailySales,
        BigDecimal daysOfStockLeft,
        UUID lastSupplierId,
        BigDecimal lastPurchasePrice
) {}
