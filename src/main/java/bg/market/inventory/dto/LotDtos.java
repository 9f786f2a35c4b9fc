/*
 * Read models for stock batches. A batch summary joins supplier, producer, source-document and
 * origin details with movement totals keyed by movement type and the count and time span of those
 * movements. Single movements come one by one or in pages, and write-off entries pair each reason
 * and disposal method with a display label. Each movement and write-off repeats batch details such
 * as batch number and expiry date next to its batch id.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.domain.DisposalMethod;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.domain.WriteOffReason;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class LotDtos {

    private LotDtos() {}

    /**
     * totals maps each StockMovementType to a quantity; movementCount is a long, and
     * firstMovementAt and lastMovementAt bound the movements in time. originLabel is the display
     * text for origin.
     */
    public record LotSummary(
            UUID batchId,
            UUID articleId,
            UUID locationId,
            String locationName,
            String batchNumber,
            String supplierBatchReference,
            UUID supplierId,
            String producerName,
            String producerLocation,
            String countryOfOrigin,
            BigDecimal purchasePrice,
            BigDecimal receivedQuantity,
            BigDecimal remainingQuantity,
            Instant deliveryDate,
            LocalDate expiryDate,
            BatchStatus status,
            Instant createdAt,
            String sourceType,
            UUID sourceDocumentId,
            String sourceDocumentNumber,
            UUID sourceLineId,
            UUID originBatchId,
            String origin,
            String originLabel,
            Map<StockMovementType, BigDecimal> totals,
            long movementCount,
            Instant firstMovementAt,
            Instant lastMovementAt,
            String inboundReference,
            String inboundNote
    ) {
    }

    /**
     * typeLabel is the display text for type; batchNumber, supplierBatchReference and expiryDate
     * are copied from the batch so a list of movements can show them directly.
     */
    public record LotMovement(
            UUID id,
            UUID batchId,
            UUID articleId,
            UUID locationId,
            StockMovementType type,
            String typeLabel,
            BigDecimal quantity,
            String reference,
            String note,
            String performedBy,
            Instant occurredAt,
            String batchNumber,
            String supplierBatchReference,
            LocalDate expiryDate
    ) {
    }

    /**
     * One page of movements: hasMore tells whether further pages follow, and totalCount is the
     * size of the whole result, not of this page.
     */
    public record LotMovementPage(List<LotMovement> items, boolean hasMore, long totalCount) {
    }

    /**
     * Carries each enum together with its label (reason and reasonLabel, disposalMethod and
     * disposalLabel), following the same pattern as LotMovement.
     */
    public record WriteOffEntry(
            UUID id,
            UUID articleId,
            UUID batchId,
            String batchNumber,
            String supplierBatchReference,
            LocalDate expiryDate,
            BigDecimal purchasePrice,
            UUID locationId,
            String locationName,
            BigDecimal quantity,
            WriteOffReason reason,
            String reasonLabel,
            String notes,
            String reference,
            DisposalMethod disposalMethod,
            String disposalLabel,
            String performedBy,
            Instant writtenOffAt
    ) {
    }
}
