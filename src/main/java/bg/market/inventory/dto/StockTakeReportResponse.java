/*
 * Header and totals of a stock-take report around its StockTakeReportLineResponse lines, keeping
 * shortage and surplus values apart from the total difference, plus the order number and
 * commission fields used for signatures.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record StockTakeReportResponse(
        UUID stockTakeId,
        String documentNumber,
        // ревизирана група
        UUID groupId,
        String startedBy,
        Instant startedAt,
        String completedBy,
        Instant completedAt,
        List<StockTakeReportLineResponse> lines,
        BigDecimal totalDifferenceValue,
        // отделни стойности за недостиг/излишък + подписи
        String notes,
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        String submittedBy,
        Instant submittedAt,
        String orderNumber,
        String commissionChairman,
        String commissionMembers
) {}
