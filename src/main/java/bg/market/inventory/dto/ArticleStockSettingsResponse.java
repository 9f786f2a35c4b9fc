/*
 * Min and max stock settings of an article, the effective values in use, the mode, and any
 * automatic suggestion.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record ArticleStockSettingsResponse(
        UUID articleId,
        BigDecimal minQuantity,
        BigDecimal maxQuantity,
        BigDecimal effectiveMin,
        BigDecimal effectiveMax,
        String mode,
        BigDecimal autoMin,
        BigDecimal autoMax,
        String autoReason
) {
    /**
     * Manual-only form: the effective values equal the given min and max, mode is MANUAL, and all
     * three auto fields are null.
     */
    public ArticleStockSettingsResponse(UUID articleId, BigDecimal minQuantity, BigDecimal maxQuantity) {
        this(articleId, minQuantity, maxQuantity, minQuantity, maxQuantity, "MANUAL", null, null, null);
    }
}
