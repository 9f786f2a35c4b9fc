package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One requested article of a store order.
 */
@Replicated("wms_store_order_line")
@Entity
@Table(name = "wms_store_order_line")
@Getter
@Setter
@NoArgsConstructor
public class WmsStoreOrderLine {

    @Id
    private UUID id;

    @Column(name = "order_id", nullable = false)
    private UUID orderId;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /**
     * precision 14 and scale 3 allow up to 11 integer digits and 3 decimals, for example
     * 12345678901.125.
     */
    @Column(name = "requested_quantity", nullable = false, precision = 14, scale = 3)
    private BigDecimal requestedQuantity;

    @Column(name = "allocated_quantity", precision = 14, scale = 3)
    private BigDecimal allocatedQuantity;

    @Column(name = "multiple_of", precision = 14, scale = 3)
    private BigDecimal multipleOf;

    @Column(name = "note", length = 255)
    private String note;

    /**
     * The line's stable id — a name-based UUID over (orderId, articleId), so the same article in the
     * same order always maps to the same id.
     */
    public static UUID idFor(UUID orderId, UUID articleId) {
        // This is a name-based (MD5, version 3) UUID. Saving the same article again in the same
        // order reaches the same id instead of adding a row. Changing the prefix or the separators
        // would give every existing line a new id.
        return UUID.nameUUIDFromBytes(
                ("wms-order-line|" + orderId + "|" + articleId).getBytes(StandardCharsets.UTF_8));
    }
}
