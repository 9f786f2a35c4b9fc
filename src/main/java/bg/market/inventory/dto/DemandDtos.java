/*
 * Records for a daily demand report. DailyDemand covers a location, a date range, a zone and its
 * open days, with one ArticleDemand per article. Each ArticleDemand holds on-hand and min/max
 * levels, consumed amounts, totals for sold, production and returns, and optional per-day StockDay
 * snapshots.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class DemandDtos {

    private DemandDtos() {}

    public record DailyDemand(
            UUID locationId,
            LocalDate from,
            LocalDate to,
            String zone,
            List<LocalDate> openDays,
            List<ArticleDemand> articles
    ) {}

    public record ArticleDemand(
            UUID articleId,
            LocalDate firstSeen,
            BigDecimal onHand,
            BigDecimal minQuantity,
            BigDecimal maxQuantity,
            List<BigDecimal> consumed,
            BigDecimal sold,
            BigDecimal usedInProduction,
            BigDecimal returned,
            BigDecimal openingStock,
            List<StockDay> stockDays,
            String minMode
    ) {
        /**
         * Constructor for callers without stock detail: openingStock is null, stockDays is an
         * empty immutable list, and minMode is MANUAL.
         */
        public ArticleDemand(UUID articleId, LocalDate firstSeen, BigDecimal onHand,
                             BigDecimal minQuantity, BigDecimal maxQuantity,
                             List<BigDecimal> consumed, BigDecimal sold,
                             BigDecimal usedInProduction, BigDecimal returned) {
            this(articleId, firstSeen, onHand, minQuantity, maxQuantity, consumed,
                    sold, usedInProduction, returned, null, List.of(), "MANUAL");
        }
    }

    /**
     * One day of stock for an article: the opening, closing and lowest levels, plus Integer
     * markers that may be null.
     */
    public record StockDay(
            int day,
            BigDecimal open,
            BigDecimal close,
            BigDecimal low,
            Integer outAt,
            Integer lastSaleAt,
            Integer lastOutAt
    ) {}
}
