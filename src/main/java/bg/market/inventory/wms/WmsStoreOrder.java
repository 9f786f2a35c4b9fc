package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Заявка на магазин за един ден на доставка. Редовете са в {@link WmsStoreOrderLine}.
 */
@Entity
@Table(name = "wms_store_order")
@Getter
@Setter
@NoArgsConstructor
@Replicated("wms_store_order")
public class WmsStoreOrder {

    public enum Status { OPEN, SUBMITTED, ALLOCATED, CLOSED }

    /** Идва от клиента; случаен UUID се задава при запис само ако липсва. */
    @Id
    private UUID id;

    @Column(name = "store_id", nullable = false)
    private UUID storeId;

    @Column(name = "delivery_date", nullable = false)
    private LocalDate deliveryDate;

    /** Free text of up to 20 characters; queries compare it with the enum names. */
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    @Column(name = "note", length = 500)
    private String note;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "submitted_at")
    private Instant submittedAt;

    @Column(name = "updated_at")
    private Instant updatedAt;

    @PrePersist
    void onCreate() {
        if (id == null) {
            id = UUID.randomUUID();
        }
    }

    /** Статусът като {@link Status}, или {@code null}, ако е празен или непознат. */
    public Status knownStatus() {
        try {
            return Status.valueOf(status);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
