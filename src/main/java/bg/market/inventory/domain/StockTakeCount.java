package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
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
 * One row in the count history of a single {@link StockTakeLine}.
 */
@Replicated("stock_take_count")
@Entity
@Table(name = "stock_take_counts")
@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class StockTakeCount {
    @Id
    @GeneratedValue
    private UUID id;

    /**
     * Every count belongs to exactly one line. Lazy fetching means loading a count does not load
     * its line.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "stock_take_line_id", nullable = false)
    private StockTakeLine line;

    /**
     * The mode is stored by name, so renaming a constant breaks existing rows. Names are limited
     * to 20 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "mode", nullable = false, length = 20)
    private StockTakeCountMode mode;

    /** The quantity entered with this count. */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    /**
     * The line's running total immediately <em>after</em> this count was applied.
     */
    @Column(name = "resulting_quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal resultingQuantity;

    /**
     * Free-form zone label. Optional.
     */
    @Column(name = "zone", length = 100)
    private String zone;

    /**
     * Batch identifier observed during the count. Optional.
     */
    @Column(name = "batch_id")
    private UUID batchId;

    /** User who recorded the count. */
    @Column(name = "counted_by")
    private String countedBy;

    @Column(name = "counted_at", nullable = false)
    private Instant countedAt;

    /**
     * Optional client-side request id.
     */
    @Column(name = "client_request_id")
    private UUID clientRequestId;

    @PrePersist
    void onCreate() {
        // Filled only when the caller left it null, so a time supplied by the client is kept. The
        // column is non-null.
        if (countedAt == null) {
            countedAt = Instant.now();
        }
    }
}
