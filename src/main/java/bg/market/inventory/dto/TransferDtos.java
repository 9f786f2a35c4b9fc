package bg.market.inventory.dto;

import bg.market.inventory.domain.StockTransfer;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Stock transfer request & response DTOs.
 */
public final class TransferDtos {

    /**
     * Only a holder for nested records and the status label helper; it is never instantiated.
     */
    private TransferDtos() {}

    /** One requested line of a transfer draft. */
    public record TransferLineRequest(
            @NotNull UUID articleId,
            /** Quantity to transfer. */
            @NotNull @Positive BigDecimal quantity) {}

    /** Creates a draft transfer — both locations + lines. */
    public record CreateTransferRequest(
            @NotNull UUID fromLocationId,
            @NotNull UUID toLocationId,
            @Size(max = 500) String note,
            @NotEmpty List<TransferLineRequest> lines) {}

    /** Receipt of a sent transfer. */
    public record ReceiveTransferRequest(
            List<ReceivedLine> lines,
            @Size(max = 500) String note) {

        public record ReceivedLine(
                @NotNull UUID lineId,
                /** Quantity physically arrived. */
                @NotNull BigDecimal receivedQuantity) {}
    }

    /**
     * A batch drawn at the source location for a transfer line.
     */
    public record DrawnBatch(
            /** Batch/lot number of the drawn batch. */
            String batchNumber,
            /** Expiry the drawn batch carried at the source location. */
            java.time.LocalDate expiryDate,
            /** Purchase price (cost) of the drawn batch. */
            BigDecimal purchasePrice,
            /** Supplier behind the batch. */
            UUID supplierId,
            /** Quantity drawn from this batch. */
            BigDecimal quantity,
            /** Origin batch id — optional link. */
            UUID batchId) {

        /** Convenience without the origin batch link. */
        public DrawnBatch(String batchNumber, java.time.LocalDate expiryDate,
                          BigDecimal purchasePrice, UUID supplierId, BigDecimal quantity) {
            // batchId is left null, so this drawn batch carries no link back to its origin batch.
            this(batchNumber, expiryDate, purchasePrice, supplierId, quantity, null);
        }
    }

    /** One line of a transfer. */
    public record TransferLineResponse(
            UUID id,
            UUID articleId,
            String articleName,
            /** Unit label to show. */
            String unitLabel,
            BigDecimal quantity,
            BigDecimal receivedQuantity,
            BigDecimal shortage,
            BigDecimal unitCost,
            BigDecimal lineCost,
            /** Batches drawn at the source location. */
            List<DrawnBatch> drawnBatches) {}

    /** A transfer with its lines. */
    public record TransferResponse(
            UUID id,
            /** Document number. */
            String number,
            UUID fromLocationId,
            String fromLocationName,
            UUID toLocationId,
            String toLocationName,
            StockTransfer.Status status,
            String statusLabel,
            /** Linked internal order, if any. */
            UUID internalOrderId,
            String internalOrderNumber,
            String note,
            String createdBy,
            Instant createdAt,
            String sentBy,
            Instant sentAt,
            String receivedBy,
            Instant receivedAt,
            int lineCount,
            /** Sum of requested quantities. */
            BigDecimal totalQuantity,
            /** Sum of line costs. */
            BigDecimal totalCost,
            List<TransferLineResponse> lines) {}

    /**
     * Human-readable status label (БГ).
     */
    public static String statusLabel(StockTransfer.Status s) {
        // This is an exhaustive switch over the enum. Adding a Status constant stops compilation
        // here until it gets a label, and a null status throws NullPointerException.
        return switch (s) {
            case DRAFT -> "чернова";
            case SENT -> "изпратено - на път";
            case RECEIVED -> "получено";
            case CANCELLED -> "отказано";
        };
    }
}
