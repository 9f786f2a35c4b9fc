/*
 * Stores one row of the stock ledger as a JPA entity, replicated under the "stock_movement" key.
 * Quantity is kept as given, and its effect on stock comes from the movement type's stockDelta.
 * Location falls back to the default location when not set, and the occurrence time is filled at
 * insert when absent.
 */
package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A single stock movement in the ledger. Its effect on the stock balance is given by
 * {@link StockMovementType#stockDelta(BigDecimal)}.
 */
@Replicated("stock_movement")
@Getter @Setter @NoArgsConstructor @AllArgsConstructor @Builder
@Entity
@Table(name = "stock_movements")
public class StockMovement {

    /**
     * Assigned by the persistence provider at persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /**
     * Builder.Default keeps the default location when the builder omits locationId; the no-args
     * constructor uses the same initializer.
     */
    @Column(name = "location_id", nullable = false)
    @Builder.Default
    private UUID locationId = Location.DEFAULT_ID;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /**
     * Optional batch link.
     */
    @Column(name = "batch_id")
    private UUID batchId;

    @Enumerated(EnumType.STRING)
    @Column(name = "movement_type", nullable = false, length = 30)
    private StockMovementType movementType;

    /**
     * Up to 9 integer digits and 3 decimals.
     */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    @Column(name = "reference")
    private String reference;

    @Column(name = "note")
    private String note;

    @Column(name = "performed_by")
    private String performedBy;

    @Column(name = "occurred_at", nullable = false)
    private Instant occurredAt;

    @PrePersist
    void onCreate() {
        // Only a missing time is filled, so a time set by the caller, for example an earlier one,
        // is kept.
        if (occurredAt == null) {
            occurredAt = Instant.now();
        }
    }
}
