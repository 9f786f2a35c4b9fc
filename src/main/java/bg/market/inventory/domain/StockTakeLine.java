package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Един артикул в инвентаризация — наличното по система, преброеното и разнесената разлика.
 */
@Replicated("stock_take_line")
@Entity
@Table(name = "stock_take_lines")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StockTakeLine {
    @Id
    @GeneratedValue
    private UUID id;

    /** The owning stock-take; loaded only when accessed. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "stock_take_id", nullable = false)
    private StockTake stockTake;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /** Article data copied when the line is created, so the protocol keeps it. */
    @Column(name = "article_name")
    private String articleName;

    @Column(name = "group_name")
    private String groupName;

    @Column(name = "plu_code")
    private Integer pluCode;

    @Column(name = "barcode", length = 100)
    private String barcode;

    @Column(name = "weighted", nullable = false)
    private boolean weighted;

    /** Purchase price with VAT, two decimals. */
    @Column(name = "unit_price", precision = 12, scale = 2)
    private BigDecimal unitPrice;

    @Column(name = "system_quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal systemQuantity;

    /** Null until the article is counted. */
    @Column(name = "counted_quantity", precision = 12, scale = 3)
    private BigDecimal countedQuantity;

    /** Running total of every correction posted for this line. */
    @Column(name = "adjusted_quantity", nullable = false, precision = 12, scale = 3)
    @Builder.Default
    private BigDecimal adjustedQuantity = BigDecimal.ZERO;

    @Column(name = "counted_by")
    private String countedBy;

    @Column(name = "counted_at")
    private Instant countedAt;

    /** Stored by name; names fit in 20 characters. */
    @Enumerated(EnumType.STRING)
    @Column(name = "reason_code", length = 20)
    private StockTakeReasonCode reasonCode;

    @Column(name = "note", length = 500)
    private String note;

    @Column(name = "recount_required", nullable = false)
    private boolean recountRequired;

    @Column(name = "first_counted_quantity", precision = 12, scale = 3)
    private BigDecimal firstCountedQuantity;

    @Column(name = "first_counted_by")
    private String firstCountedBy;

    @Column(name = "recounted_by")
    private String recountedBy;

    @Column(name = "recounted_at")
    private Instant recountedAt;

    /** Count history, oldest first. Each count must point back to this line. */
    @OneToMany(mappedBy = "line", cascade = CascadeType.ALL)
    @OrderBy("countedAt")
    @Builder.Default
    private List<StockTakeCount> counts = new ArrayList<>();

    /** A recount was asked for and has not been done yet. */
    public boolean isRecountPending() {
        return recountRequired && recountedAt == null;
    }
}
