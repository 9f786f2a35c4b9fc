/*
 * Request and response records for the WMS endpoints, grouped into stores, article settings and
 * orders. Request records use wrapper types and only a few @NotNull ids, so omitted fields bind as
 * null. Constraints apply only where a controller parameter is marked @Valid. Response records use
 * primitives for the store's flags and numbers.
 */
package bg.market.inventory.wms;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

/** Požadavky a odpovědi WMS API. */
public final class WmsDtos {

    private WmsDtos() {}

    // --- Stammdaten obchodů -------------------------------------------------

    public record StoreRequest(
            UUID partnerId,
            @Size(max = 20) String code,
            Integer priority,
            LocalTime cutoffTime,
            Short cutoffDaysBefore,
            Short deliveryDays,
            Boolean confirmByStore,
            BigDecimal minimumAmount,
            Boolean active,
            @Size(max = 120) String name) {
    }

    /**
     * Unlike StoreRequest, priority, the cutoff and delivery shorts and both flags are primitives
     * here, so passing a null wrapper to this constructor throws NullPointerException on unboxing.
     */
    public record StoreResponse(
            UUID id,
            UUID partnerId,
            String code,
            int priority,
            LocalTime cutoffTime,
            short cutoffDaysBefore,
            short deliveryDays,
            boolean confirmByStore,
            BigDecimal minimumAmount,
            boolean active,
            Instant createdAt,
            Instant updatedAt,
            String name) {
    }

    // --- Per-article settings klíčované articleId ---------------------------

    /** Klíč je v URL (articleId), tady jen hodnota. */
    public record ArticleSettingsRequest(BigDecimal orderMultiple) {
    }

    /**
     * id is the settings row's own UUID, which is distinct from articleId, the key used in the PUT
     * path.
     */
    public record ArticleSettingsResponse(UUID id, UUID articleId, BigDecimal orderMultiple) {
    }

    // --- Objednávky obchodů -------------------------------------------------

    public record CreateOrderRequest(
            @NotNull UUID storeId,
            @NotNull LocalDate deliveryDate,
            @Size(max = 500) String note) {
    }

    /**
     * requestedQuantity carries no constraint, so null, zero or negative values pass validation;
     * articleId is the only required field.
     */
    public record LineRequest(
            @NotNull UUID articleId,
            BigDecimal requestedQuantity,
            @Size(max = 255) String note) {
    }

    public record LinesRequest(@Valid List<LineRequest> lines) {
    }

    public record LineResponse(
            UUID id,
            UUID articleId,
            BigDecimal requestedQuantity,
            BigDecimal allocatedQuantity,
            BigDecimal multipleOf,
            String note) {
    }

    public record CollectionLine(
            UUID articleId,
            BigDecimal requested,
            BigDecimal available,
            BigDecimal needed) {
    }

    public record CollectionResponse(LocalDate date, List<CollectionLine> lines) {
    }

    public record AllocationLine(
            UUID lineId,
            UUID orderId,
            UUID storeId,
            UUID articleId,
            BigDecimal requested,
            BigDecimal allocated) {
    }

    public record AllocationResponse(
            LocalDate date,
            int orders,
            int waitingForCutoff,
            List<AllocationLine> lines) {
    }

    /**
     * status is a plain String, not an enum, and locked and cutoffAt are sent as separate fields.
     */
    public record OrderResponse(
            UUID id,
            UUID storeId,
            LocalDate deliveryDate,
            String status,
            boolean locked,
            Instant cutoffAt,
            String note,
            Instant createdAt,
            String createdBy,
            Instant submittedAt,
            Instant updatedAt,
            List<LineResponse> lines) {
    }
}
