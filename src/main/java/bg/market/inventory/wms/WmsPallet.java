/*
 * JPA entity for a row of wms_pallet, marked for replication, holding a pallet's store, delivery
 * day, optional lane and number. The status is stored as free text of up to 20 characters, and
 * knownStatus() maps it onto the enum.
 */
package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Палет за магазин, ден на доставка и лента.
 *
 * <p>Статусите са SORTING, READY и LOADED.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "wms_pallet")
@Replicated("wms_pallet")
public class WmsPallet {

    /**
     * The constant names must match the stored strings exactly, case included, because knownStatus
     * uses valueOf.
     */
    public enum Status { SORTING, READY, LOADED }

    @Id
    private UUID id;
    @Column(name = "store_id", nullable = false)
    private UUID storeId;
    @Column(name = "delivery_date", nullable = false)
    private LocalDate deliveryDate;
    /**
     * The lane may be null, since lane_id is the only identifying column without nullable = false.
     */
    @Column(name = "lane_id")
    private UUID laneId;
    @Column(nullable = false)
    private int number;
    /**
     * Kept as a String rather than the enum, so a row with an unrecognised value can still be
     * loaded.
     */
    @Column(nullable = false, length = 20)
    private String status;
    @Column(name = "approved_at")
    private Instant approvedAt;
    @Column(name = "approved_by")
    private String approvedBy;
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
    @Column(name = "created_by")
    private String createdBy;

    /**
     * Известен статус или {@code null}, ако статусът липсва или е непознат.
     */
    public Status knownStatus() {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null. Both cases return null.
        try {
            return Status.valueOf(status);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
