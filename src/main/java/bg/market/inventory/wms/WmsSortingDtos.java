/*
 * Request and response records for the sorting endpoints, grouped in one holder class; requests
 * hold only reference types that may be null, while responses carry quantities, timestamps,
 * statuses and nested totals.
 */
package bg.market.inventory.wms;

import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class WmsSortingDtos {

    private WmsSortingDtos() {}

    public record LaneRequest(@Size(max = 20) String code, @Size(max = 80) String name, Boolean active) {}

    public record LaneResponse(UUID id, String code, String name, boolean active) {}

    public record LaneDayRequest(UUID storeId) {}

    public record LaneDayResponse(UUID id, UUID laneId, LocalDate deliveryDate, UUID storeId, Instant releasedAt) {}

    /**
     * The client supplies the id, which lets a re-sent request be recognised as the same pallet.
     */
    public record PalletRequest(UUID id, UUID storeId, LocalDate date) {}

    public record PalletResponse(
            UUID id,
            UUID storeId,
            LocalDate deliveryDate,
            UUID laneId,
            int number,
            String status,
            Instant approvedAt,
            String approvedBy,
            Instant createdAt,
            String createdBy,
            String loadWarning) {}

    public record PalletLineRequest(
            UUID id,
            UUID articleId,
            BigDecimal quantity,
            @Size(max = 20) String sscc) {}

    public record PalletLineResponse(
            UUID id,
            UUID palletId,
            UUID articleId,
            BigDecimal quantity,
            String sscc,
            Instant createdAt,
            String createdBy) {}

    /** {@code left} is allocated minus sorted: negative while over-sorted. */
    public record ArticleSorting(UUID articleId, BigDecimal allocated, BigDecimal sorted, BigDecimal left) {}

    /**
     * differences lists the per-article allocated, sorted and left totals returned with an
     * approved pallet.
     */
    public record ApproveResponse(PalletResponse pallet, List<ArticleSorting> differences) {}

    public record StoreSorting(
            UUID storeId,
            String storeCode,
            String storeName,
            LaneResponse lane,
            List<PalletResponse> pallets,
            List<ArticleSorting> articles) {}

    /**
     * One date's overview: a StoreSorting per store with its lane, pallets and article totals.
     */
    public record SortingResponse(LocalDate date, List<StoreSorting> stores) {}
}
