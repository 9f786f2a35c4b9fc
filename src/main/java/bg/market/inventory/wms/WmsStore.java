package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalTime;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Магазин, който поръчва от склада: партньор, приоритет при разпределяне, краен час за заявки и
 * дни за доставка.
 */
@Entity
@Table(name = "wms_store")
@Getter
@Setter
@NoArgsConstructor
@Replicated("wms_store")
public class WmsStore {

    /** Случаен UUID, задава се при запис, ако липсва. */
    @Id
    private UUID id;

    @Column(name = "partner_id", nullable = false)
    private UUID partnerId;

    @Column(name = "code", length = 20)
    private String code;

    @Column(name = "name", length = 120)
    private String name;

    /** По-малкото число се обслужва първо. */
    @Column(name = "priority", nullable = false)
    private int priority;

    @Column(name = "cutoff_time", nullable = false)
    private LocalTime cutoffTime;

    /** Колко дни преди доставката е крайният час; 0 е денят на доставката. */
    @Column(name = "cutoff_days_before", nullable = false)
    private short cutoffDaysBefore;

    /** Дни от седмицата като битова маска (1-127). */
    @Column(name = "delivery_days", nullable = false)
    private short deliveryDays;

    @Column(name = "confirm_by_store", nullable = false)
    private boolean confirmByStore;

    /** Минимална сума на заявка; null означава без минимум. */
    @Column(name = "minimum_amount", precision = 12, scale = 2)
    private BigDecimal minimumAmount;

    @Column(name = "active", nullable = false)
    private boolean active = true;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "updated_at")
    private Instant updatedAt;

    @PrePersist
    void onCreate() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        // Both stamps start equal, so a new store already has an update time.
        Instant now = Instant.now();
        if (createdAt == null) {
            createdAt = now;
        }
        updatedAt = now;
    }

    @PreUpdate
    void onUpdate() {
        updatedAt = Instant.now();
    }
}
