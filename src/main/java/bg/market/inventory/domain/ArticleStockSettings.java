package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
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
 * Ръчно зададените минимална и максимална наличност на артикул — един ред на артикул.
 */
@Replicated("article_stock_settings")
@Entity
@Table(name = "article_stock_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArticleStockSettings {

    /** The article id is the key, so there is at most one row per article. */
    @Id
    @Column(name = "article_id")
    private UUID articleId;

    /** Same precision as the limits logged in StockMinChange. */
    @Column(name = "min_quantity", precision = 14, scale = 3)
    private BigDecimal minQuantity;

    @Column(name = "max_quantity", precision = 14, scale = 3)
    private BigDecimal maxQuantity;

    @Column(name = "min_changed_at")
    private Instant minChangedAt;

    @Column(name = "min_changed_by")
    private String minChangedBy;

    /** When the manual limits last took over from the automatic minimum. */
    @Column(name = "manual_over_auto_at")
    private Instant manualOverAutoAt;
}
