/*
 * Request and response records for internal orders that move articles from one location to
 * another, plus a mapping from order status to a display label. A create request carries a source
 * and a target location, an optional note of at most 500 characters and a non-empty list of lines,
 * each with an article and a positive quantity. Responses give each line's requested and supplied
 * quantities alongside article names and unit labels.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.InternalOrder;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public final class InternalOrderDtos {

    private InternalOrderDtos() {}

    public record OrderLineRequest(
            @NotNull UUID articleId,
            @NotNull @Positive BigDecimal quantity
    ) {}

    public record CreateInternalOrderRequest(
            @NotNull UUID fromLocationId,
            @NotNull UUID toLocationId,
            @Size(max = 500) String note,
            @NotEmpty List<OrderLineRequest> lines
    ) {}

    public record OrderLineResponse(
            UUID id,
            UUID articleId,
            String articleName,
            String unitLabel,
            BigDecimal requestedQuantity,
            BigDecimal suppliedQuantity
    ) {}

    /**
     * Carries both the raw status and its statusLabel, so callers can show text without mapping
     * the enum themselves.
     */
    public record InternalOrderResponse(
            UUID id,
            String number,
            UUID fromLocationId,
            String fromLocationName,
            UUID toLocationId,
            String toLocationName,
            InternalOrder.Status status,
            String statusLabel,
            UUID transferId,
            String transferNumber,
            String note,
            String createdBy,
            Instant createdAt,
            Instant closedAt,
            int lineCount,
            BigDecimal totalRequested,
            List<OrderLineResponse> lines,
            UUID createdById
    ) {}

    /**
     * A switch expression over an enum must cover every constant, so adding a status to
     * InternalOrder.Status without a case here stops compilation; a null status throws
     * NullPointerException.
     */
    public static String statusLabel(InternalOrder.Status status) {
        return switch (status) {
            case OPEN -> "чака склада";
            case PREPARING -> "подготвя се";
            case SENT -> "изпратена - на път";
            case CLOSED -> "получена";
            case CANCELLED -> "отказана";
        };
    }

}
