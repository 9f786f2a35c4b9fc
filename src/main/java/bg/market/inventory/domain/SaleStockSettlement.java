package bg.market.inventory.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The revision of a sale whose stock was settled, and when; one row per sale.
 */
@Entity
@Table(name = "sale_stock_settlements")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SaleStockSettlement {

    /**
     * The sale id is the key, so a sale has at most one row. A later settlement has to update this
     * row rather than insert another.
     */
    @Id
    @Column(name = "sale_id")
    private UUID saleId;

    @Column(name = "revision", nullable = false)
    private long revision;

    /**
     * Nothing fills this in automatically; the caller has to set it before saving.
     */
    @Column(name = "settled_at", nullable = false)
    private Instant settledAt;
}
