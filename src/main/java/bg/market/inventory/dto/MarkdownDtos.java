/*
 * Data for price reductions on batches near expiry. A report lists expiring batches with sales
 * figures and a suggested reduction for each. A quote previews a reduction before the create
 * request makes one, and the stored reduction is the Markdown record. Created and Sticker both
 * wrap a Markdown: Created adds warnings, and Sticker adds whether the sticker can be used, a
 * refusal text and a confirmation text. Clash and LiveCodes describe sticker codes.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class MarkdownDtos {

    private MarkdownDtos() {}

    /**
     * days is the look-ahead of the report counted from today, and salesLookbackDays is the span
     * the rows' salesPerDay refers to.
     */
    public record ExpiringLotsReport(
            LocalDate today,
            int days,
            UUID locationId,
            int salesLookbackDays,
            BigDecimal totalAtRisk,
            List<ExpiringLot> rows
    ) {}

    /**
     * One batch in the report. plu and suggestedPercent are Integer rather than int, so they may
     * be null where no value applies. The embedded markdown is the stored reduction record for the
     * batch. dateTypeStored is kept apart from dateType and dateTypeChosen.
     */
    public record ExpiringLot(
            UUID batchId,
            String batchNumber,
            UUID articleId,
            String articleName,
            String barcode,
            Integer plu,
            String unit,
            boolean weighted,
            String dateType,
            boolean dateTypeChosen,
            String category,
            UUID locationId,
            LocalDate deliveryDate,
            LocalDate expiryDate,
            long daysLeft,
            String level,
            BigDecimal remainingQuantity,
            BigDecimal purchasePrice,
            BigDecimal valueAtRisk,
            BigDecimal regularPrice,
            BigDecimal pricePerKg,
            BigDecimal salesPerDay,
            BigDecimal expectedSales,
            BigDecimal surplus,
            String verdict,
            Integer suggestedPercent,
            BigDecimal suggestedPrice,
            BigDecimal suggestedMargin,
            String status,
            String note,
            Markdown markdown,
            String dateTypeStored
    ) {}

    /**
     * firstMarkdownId is the id of another reduction record. previousPrice and previousPriceRule
     * sit beside regularPrice and newPrice, and stickerCode is the code that Sticker lookups refer
     * to.
     */
    public record Markdown(
            UUID id,
            UUID batchId,
            String batchNumber,
            UUID articleId,
            String articleName,
            UUID locationId,
            BigDecimal regularPrice,
            BigDecimal previousPrice,
            String previousPriceRule,
            BigDecimal newPrice,
            BigDecimal percent,
            BigDecimal unitPrice,
            String unit,
            LocalDate validFrom,
            LocalDate validUntil,
            LocalDate expiryDate,
            String expiryDateType,
            String stickerCode,
            UUID firstMarkdownId,
            String status,
            String createdBy,
            Instant createdAt,
            BigDecimal remainingQuantity
    ) {}

    /**
     * Neither percent nor newPrice carries a validation annotation, so bean validation requires
     * neither of them.
     */
    public record CreateMarkdownRequest(
            UUID batchId,
            Integer percent,
            BigDecimal newPrice,
            LocalDate validUntil
    ) {}

    /**
     * percent is the requested whole number, and realPercent is a BigDecimal beside it. refusal
     * holds text rather than a flag, and warnings is a list of messages.
     */
    public record Quote(
            UUID batchId,
            String articleName,
            String batchNumber,
            String dateType,
            LocalDate expiryDate,
            BigDecimal regularPrice,
            BigDecimal previousPrice,
            String previousPriceRule,
            int windowDays,
            boolean perishable,
            Integer suggestedPercent,
            BigDecimal newPrice,
            Integer percent,
            BigDecimal realPercent,
            LocalDate validUntil,
            BigDecimal currentReduced,
            String refusal,
            List<String> warnings
    ) {}

    public record Created(
            Markdown markdown,
            List<String> warnings
    ) {}

    public record Sticker(
            String code,
            Markdown markdown,
            boolean usable,
            String refusal,
            boolean pastBestBefore,
            String confirmText
    ) {}

    /**
     * stickers is a count for the given plu and format, and warning is its message.
     */
    public record Clash(
            int plu,
            String format,
            int stickers,
            String warning
    ) {}

    public record LiveCodes(
            List<String> codes
    ) {}
}
