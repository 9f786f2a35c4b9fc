package bg.market.inventory.dto;

import bg.market.inventory.domain.StockTakeStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Full view of a stock take with its lines. locationId, code, the return fields and nodeId can be
 * null for older stock takes, which is why the shorter constructor exists.
 */
public record StockTakeResponse(
        UUID id,
        StockTakeStatus status,
        String startedBy,
        Instant startedAt,
        UUID groupId,
        String completedBy,
        Instant completedAt,
        int totalLines,
        int countedLines,
        List<StockTakeLineResponse> lines,
        // Обща бележка за цялата ревизия
        String notes,
        // Артикули с разминаване, чакащи повторно преброяване
        int recountPendingLines,
        // първи подписан броител
        String submittedBy,
        Instant submittedAt,
        // Прагове за фокусиран преглед
        BigDecimal reviewThresholdPercent,
        BigDecimal reviewThresholdValue,
        // основание за ревизия — номер на заповед, назначена комисия
        String orderNumber,
        String commissionChairman,
        String commissionMembers,
        // склад (липсва при стари ревизии), номер на ревизията
        // и причина при „Върни за преработка".
        UUID locationId,
        String code,
        String returnReason,
        String returnedBy,
        Instant returnedAt,
        // идентификатор на ревизията за печатните документи.
        String nodeId
) {
    /** Съвместим конструктор — ревизии без номер/склад/връщане. */
    public StockTakeResponse(
            UUID id, StockTakeStatus status, String startedBy, Instant startedAt, UUID groupId,
            String completedBy, Instant completedAt, int totalLines, int countedLines,
            List<StockTakeLineResponse> lines, String notes, int recountPendingLines,
            String submittedBy, Instant submittedAt, BigDecimal reviewThresholdPercent,
            BigDecimal reviewThresholdValue, String orderNumber, String commissionChairman,
            String commissionMembers) {
        // Older call sites keep working: the six newer fields (locationId, code, returnReason,
        // returnedBy, returnedAt, nodeId) are filled with null, so every consumer must accept null
        // for each of them.
        this(id, status, startedBy, startedAt, groupId, completedBy, completedAt, totalLines,
                countedLines, lines, notes, recountPendingLines, submittedBy, submittedAt,
                reviewThresholdPercent, reviewThresholdValue, orderNumber, commissionChairman,
                commissionMembers, null, null, null, null, null, null);
    }
}
