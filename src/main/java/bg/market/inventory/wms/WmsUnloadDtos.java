/*
 * Request and response records for unloading, grouped as nested types of a class that cannot be
 * instantiated. One UnloadRequest carries the stop's temperature plus lists of discrepancies and
 * crates. The responses report the stored unload of a stop, the store's confirmation and the
 * completed run.
 */
package bg.market.inventory.wms;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Контрактът на разтоварването.
 */
public final class WmsUnloadDtos {

    private WmsUnloadDtos() {
    }

    /** Разлика, установена при разтоварването. */
    public record DiscrepancyRequest(
            UUID id,
            UUID palletId,
            UUID articleId,
            BigDecimal quantity,
            String reason,
            String outcome,
            @Size(max = 200) String note) {
    }

    /** Кашоните на спирката. */
    public record CrateRequest(
            UUID id,
            @Size(max = 40) String crateType,
            Integer quantity,
            String kind) {
    }

    /** Тялото на „Разтоварих“. */
    public record UnloadRequest(
            BigDecimal temperatureAtUnload,
            @Valid List<DiscrepancyRequest> discrepancies,
            @Valid List<CrateRequest> crates) {

        @Valid
        public List<DiscrepancyRequest> discrepancies() {
            return discrepancies;
        }

        @Valid
        public List<CrateRequest> crates() {
            return crates;
        }
    }

    /** Записана разлика. */
    public record DiscrepancyResponse(
            UUID id,
            UUID stopId,
            UUID palletId,
            UUID articleId,
            BigDecimal quantity,
            String reason,
            String outcome,
            String note,
            Instant createdAt,
            String createdBy) {
    }

    /**
     * quantity is a primitive int here while the request uses Integer, so a response always
     * carries a number.
     */
    public record CrateResponse(
            UUID id,
            UUID storeId,
            String crateType,
            int quantity,
            String kind,
            UUID stopId,
            Instant occurredAt) {
    }

    /** Резултатът от разтоварването. */
    public record UnloadResponse(
            UUID stopId,
            Instant unloadedAt,
            BigDecimal temperatureAtUnload,
            List<DiscrepancyResponse> discrepancies,
            List<CrateResponse> crates) {
    }

    /** Потвърждение от търговския обект. */
    public record ConfirmResponse(
            UUID stopId,
            boolean asked,
            Instant storeConfirmedAt,
            String storeConfirmedBy) {
    }

    /** Спирка в резултата от приключването. */
    public record StopNote(UUID stopId, UUID storeId, int sequence) {
    }

    /** Приключеният курс; {@code waitingConfirmation} са спирките, чакащи потвърждение. */
    public record CompleteResponse(
            UUID runId,
            String status,
            Instant completedAt,
            List<StopNote> waitingConfirmation,
            int ordersClosed) {
    }

    /** Баланс на кашоните от един вид. */
    public record CrateBalance(
            String crateType,
            long balance) {
    }
}
