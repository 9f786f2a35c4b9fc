/*
 * Alert row giving an article's stock-take count, shortage count and shortage ratio.
 */
package bg.market.inventory.dto;

import java.util.UUID;

public record FrequentShrinkageAlertResponse(
        UUID articleId,
        String articleName,
        int totalStockTakes,
        int shortageCount,
        double shortageRatio
) {}
