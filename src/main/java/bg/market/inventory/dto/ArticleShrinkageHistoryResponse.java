/*
 * Stock-take shortage history for one article: the total number of stock takes, how many found a
 * shortage, the shortage ratio, a flag and the individual events.
 */
package bg.market.inventory.dto;

import java.util.List;
import java.util.UUID;

public record ArticleShrinkageHistoryResponse(
        UUID articleId,
        String articleName,
        int totalStockTakes,
        int shortageCount,
        double shortageRatio,
        boolean flagged,
        List<ShrinkageEventResponse> events
) {}
