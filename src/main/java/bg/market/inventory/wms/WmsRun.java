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
 * Курс за доставка - камион, шофьор и ден на доставка.
 */
@Replicated("wms_run")
@Entity
@Table(name = "wms_run")
@Getter
@Setter
@NoArgsConstructor
public class WmsRun {

    public enum Status { PLANNED, LOADING, ON_ROUTE, COMPLETED }

    @Id
    private UUID id;

    @Column(name = "delivery_date", nullable = false)
    private LocalDate deliveryDate;

    @Column(name = "truck_id")
    private UUID truckId;

    @Column(name = "driver_user_id")
    private UUID driverUserId;

    @Column(name = "status", nullable = false, length = 20)
    private String status;

    /**
     * Възелът, на който се води курсът.
     */
    @Column(name = "node_id", length = 100)
    private String nodeId;

    @Column(name = "international", nullable = false)
    private boolean international;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /** Кога курсът е завършен. */
    @Column(name = "completed_at")
    private Instant completedAt;

    /** Статусът като {@link Status}, или {@code null}, ако е празен или непознат. */
    public Status knownStatus() {
        try {
            return Status.valueOf(status);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
