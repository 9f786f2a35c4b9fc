/*
 * Summary of stock-take differences. Shortage and surplus values are given overall, by month, by
 * article group and by article, with counts of stock takes and of lines that had a difference.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public record ShrinkageSummaryResponse(
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        int stockTakes,
        int linesWithDifference,
        List<MonthBucket> months,
        List<GroupBucket> groups,
        List<ArticleBucket> articles
) {

    /**
     * month is a text key, and each bucket repeats the overall value splits and counts.
     */
    public record MonthBucket(
            String month,
            BigDecimal shortageValue,
            BigDecimal surplusValue,
            int stockTakes,
            int linesWithDifference
    ) {}

    public record GroupBucket(
            String groupName,
            BigDecimal shortageValue,
            BigDecimal surplusValue,
            int linesWithDifference
    ) {}

    /**
     * shortages is a count, kept apart from shortageValue, and reasons is a single string rather
     * than a list.
     */
    public record ArticleBucket(
            UUID articleId,
            String articleName,
            String groupName,
            BigDecimal shortageValue,
            BigDecimal surplusValue,
            int stockTakes,
            int shortages,
            String reasons
    ) {}
}
