package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stock-take (inventory count of goods) for one location.
 */
@Replicated("stock_take")
@Entity
@Table(name = "stock_takes")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StockTake {
    @Id
    @GeneratedValue
    private UUID id;

    /**
     * Builder.Default keeps the builder from leaving this non-null column empty.
     */
    @Column(name = "location_id", nullable = false)
    @Builder.Default
    private UUID locationId = Location.DEFAULT_ID;

    /**
     * The enum is stored by name, so renaming a constant breaks existing rows. Names must fit in
     * 20 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    @Builder.Default
    private StockTakeStatus status = StockTakeStatus.IN_PROGRESS;

    /** User who opened the session. */
    @Column(name = "started_by")
    private String startedBy;

    /** Groups stock-takes created together; {@code null} for an ordinary single session. */
    @Column(name = "group_id")
    private UUID groupId;

    @Column(name = "started_at", nullable = false)
    private Instant startedAt;

    /** User who submitted the session. */
    @Column(name = "submitted_by")
    private String submittedBy;

    @Column(name = "submitted_at")
    private Instant submittedAt;

    /** User who completed the stock-take. */
    @Column(name = "completed_by")
    private String completedBy;

    @Column(name = "completed_at")
    private Instant completedAt;

    @Column(name = "notes")
    private String notes;

    /** Review threshold as a percentage. */
    @Column(name = "review_threshold_percent", precision = 5, scale = 2)
    private BigDecimal reviewThresholdPercent;

    /** Review threshold as an absolute value. */
    @Column(name = "review_threshold_value", precision = 12, scale = 2)
    private BigDecimal reviewThresholdValue;

    /** Number of the order that authorised this stock-take. */
    @Column(name = "order_number", length = 100)
    private String orderNumber;

    /** Name of the inventory commission chairman. */
    @Column(name = "commission_chairman")
    private String commissionChairman;

    /** Names of the other commission members. */
    @Column(name = "commission_members", length = 500)
    private String commissionMembers;

    /**
     * Human-facing number of the stock-take document. Assigned on first persist from
     * {@link StockTakeCode#of(UUID, Instant)}; read through {@link StockTakeCode#of(StockTake)}.
     */
    @Column(name = "code", length = 30)
    @Getter(AccessLevel.NONE)
    private String code;

    /** The reason the submitted count was returned for correction. */
    @Column(name = "return_reason", length = 500)
    private String returnReason;

    /** Who returned the count ({@link #returnReason} is their word). */
    @Column(name = "returned_by", length = 100)
    private String returnedBy;

    /** When the count was returned for correction. */
    @Column(name = "returned_at")
    private Instant returnedAt;

    /** Replication node id. */
    @Column(name = "node_id", length = 100)
    private String nodeId;

    /**
     * The line side owns the relation (mappedBy), so each StockTakeLine must point back to this
     * stock-take. Removing a line from this list deletes its row.
     */
    @OneToMany(mappedBy = "stockTake", cascade = CascadeType.ALL, orphanRemoval = true)
    @Builder.Default
    private List<StockTakeLine> lines = new ArrayList<>();

    /** The persisted column as-is; {@link StockTakeCode#of(StockTake)} falls back to a derived code when it is null. */
    String storedCode() {
        // The Lombok getter is suppressed for this field, so callers read the code through
        // StockTakeCode.of, which also covers a null column.
        return code;
    }

    /**
     * Runs before the insert. startedAt must be filled before the code is minted because the code
     * is derived from it.
     */
    @PrePersist
    void onCreate() {
        if (startedAt == null) {
            startedAt = Instant.now();
        }
        // A code that was set explicitly is kept. If id is still null here, StockTakeCode.of
        // returns null, the column stays empty, and reads fall back to the derived code.
        if (code == null) {
            code = StockTakeCode.of(id, startedAt);
        }
    }
}
