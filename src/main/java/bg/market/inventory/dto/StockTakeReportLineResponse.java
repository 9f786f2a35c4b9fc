/*
 * Carries one article line of a stock-take report, with unit of measure and price beside the
 * quantities, difference, reason and first-count trail; unlike StockTakeLineResponse it has no
 * counted flag and no per-zone count list.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.StockTakeReasonCode;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Every component is a reference type, so any of them, pluCode included, may be null.
 */
public record StockTakeReportLineResponse(
        UUID articleId,
        String articleName,
        Integer pluCode,
        String barcode,
        String unitOfMeasure,
        BigDecimal unitPrice,
        BigDecimal systemQuantity,
        BigDecimal countedQuantity,
        BigDecimal difference,
        BigDecimal differenceValue,
        String countedBy,
        String groupName,
        StockTakeReasonCode reasonCode,
        String reasonLabel,
        String note,
        // контролен лог — първо преброяване и кой го потвърди
        BigDecimal firstCountedQuantity,
        String firstCountedBy,
        String recountedBy,
        // зони
        String zoneSummary
) {}
