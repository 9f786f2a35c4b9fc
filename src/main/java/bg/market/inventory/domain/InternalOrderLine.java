package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One line of an {@link InternalOrder} — an article requested in a given
 * quantity.
 */
@Replicated("internal_order_line")
@Entity
@Table(name = "internal_order_lines")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class InternalOrderLine {

    @Id
    private UUID id;

    /**
     * Every line belongs to an order. The order row is loaded lazily, on first access, rather than
     * together with the line.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "order_id", nullable = false)
    private InternalOrder order;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /**
     * The article name is stored on the line in its own column, next to the article id.
     */
    @Column(name = "article_name", nullable = false, length = 255)
    private String articleName;

    @Column(name = "unit_label", length = 20)
    private String unitLabel;

    /**
     * Precision 12 with scale 3 allows nine integer digits and three decimals, for example
     * 123456789.125.
     */
    @Column(name = "requested_quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal requestedQuantity;

    /** The part of the requested quantity that was actually supplied. */
    @Column(name = "supplied_quantity", precision = 12, scale = 3)
    private BigDecimal suppliedQuantity;

    /** Assigns a random id when none was set before the first save. */
    @PrePersist
    void onCreate() {
        // An id set through the builder or a setter is kept; a new one is generated only when it
        // is missing.
        if (id == null) {
            id = UUID.randomUUID();
        }
    }
}
