/*
 * Immutable carrier for one article's line in a stock take: system and counted quantities, who
 * counted it and when, price and value of the difference, reason code, recount state with the
 * first count, and the per-zone counts as a nested list.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.StockTakeReasonCode;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * pluCode and countedAt are object types and may be null, while counted, weighted, recountRequired
 * and recountDone are primitive booleans and so are never null.
 */
public record StockTakeLineResponse(
        UUID articleId,
        String articleName,
        BigDecimal systemQuantity,
        BigDecimal countedQuantity,
        BigDecimal difference,
        boolean counted,
        String countedBy,
        Instant countedAt,
        Integer pluCode,
        String barcode,
        boolean weighted,
        String groupName,
        BigDecimal unitPrice,
        BigDecimal differenceValue,
        StockTakeReasonCode reasonCode,
        String reasonLabel,
        String note,
        boolean recountRequired,
        boolean recountDone,
        BigDecimal firstCountedQuantity,
        String firstCountedBy,
        String recountedBy,
        String zoneSummary,
        // детайл по зони — отделните преброявания
        List<CountEntryResponse> counts
) {}
