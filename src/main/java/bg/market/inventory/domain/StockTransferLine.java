package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Един ред на {@link StockTransfer} — артикул и количество, с взетите при изпращане партиди.
 */
@Replicated("stock_transfer_line")
@Entity
@Table(name = "stock_transfer_lines")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StockTransferLine {

    /** Assigned by the service when the line is built. */
    @Id
    private UUID id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "transfer_id", nullable = false)
    private StockTransfer transfer;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "article_name", nullable = false)
    private String articleName;

    @Column(name = "unit_label", length = 20)
    private String unitLabel;

    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    /** Null until the transfer is received. */
    @Column(name = "received_quantity", precision = 12, scale = 3)
    private BigDecimal receivedQuantity;

    /** Cost of the drawn batches per unit, four decimals; set on sending. */
    @Column(name = "unit_cost", precision = 12, scale = 4)
    private BigDecimal unitCost;

    /** The batches drawn on sending, as a JSON list. */
    @Column(name = "drawn_json", columnDefinition = "TEXT")
    private String drawnJson;
}
