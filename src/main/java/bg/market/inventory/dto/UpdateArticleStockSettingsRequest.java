package bg.market.inventory.dto;

import java.math.BigDecimal;

/**
 * Per-article min / max stock thresholds.
 */
public record UpdateArticleStockSettingsRequest(BigDecimal minQuantity, BigDecimal maxQuantity) {}
