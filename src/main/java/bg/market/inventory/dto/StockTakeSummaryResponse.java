package bg.market.inventory.dto;

import bg.market.inventory.domain.StockTakeStatus;

import java.time.Instant;
import java.util.UUID;

/**
 * List-view counterpart of StockTakeResponse. It keeps the header fields and line counters but has
 * no lines, thresholds, order number or commission.
 */
public record StockTakeSummaryResponse(
        UUID id,
        StockTakeStatus status,
        String notes,
        UUID groupId,
        String startedBy,
        Instant startedAt,
        String completedBy,
        Instant completedAt,
        int totalLines,
        int countedLines,
        int recountPendingLines,
        // първи подписан броител
        String submittedBy,
        Instant submittedAt,
        // склад, избран при стартиране; null при стари ревизии
        UUID locationId,
        // Номер на ревизията.
        String code,
        // причина при връщане за преработка
        String returnReason,
        String returnedBy,
        Instant returnedAt,
        // идентификатор на ревизията за печатните документи.
        String nodeId
) {
    /** Съвместим конструктор — ревизии без склад/номер/връщане. */
    public StockTakeSummaryResponse(
            UUID id, StockTakeStatus status, String notes, UUID groupId, String startedBy,
            Instant startedAt, String completedBy, Instant completedAt, int totalLines,
            int countedLines, int recountPendingLines, String submittedBy, Instant submittedAt) {
        // Sets locationId, code, the three return fields and nodeId to null, matching the legacy
        // StockTakeResponse constructor.
        this(id, status, notes, groupId, startedBy, startedAt, completedBy, completedAt,
                totalLines, countedLines, recountPendingLines, submittedBy, submittedAt,
                null, null, null, null, null, null);
    }
}
