package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Намаление на цената на една партида, с етикетен код. Всяко ново намаление на същата партида
 * приключва предишното и продължава неговата верига.
 */
@Replicated("batch_markdown")
@Entity
@Table(name = "batch_markdowns")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BatchMarkdown {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "batch_id", nullable = false)
    private UUID batchId;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "location_id", nullable = false)
    private UUID locationId;

    @Column(name = "regular_price", precision = 12, scale = 2)
    private BigDecimal regularPrice;

    /** Lowest earlier price the markdown is measured against. */
    @Column(name = "previous_price", precision = 12, scale = 2)
    private BigDecimal previousPrice;

    /** How the previous price was found; the service cuts it to 300 characters. */
    @Column(name = "previous_price_rule", length = 300)
    private String previousPriceRule;

    @Column(name = "new_price", nullable = false, precision = 12, scale = 2)
    private BigDecimal newPrice;

    @Column(name = "percent", precision = 5, scale = 2)
    private BigDecimal percent;

    @Column(name = "valid_from")
    private LocalDate validFrom;

    @Column(name = "valid_until")
    private LocalDate validUntil;

    @Column(name = "expiry_date")
    private LocalDate expiryDate;

    /** USE_BY, BEST_BEFORE or NONE. */
    @Column(name = "expiry_date_type", length = 20)
    private String expiryDateType;

    @Column(name = "sticker_code", length = 50)
    private String stickerCode;

    /** Id of the first markdown in the chain; null on the first one itself. */
    @Column(name = "first_markdown_id")
    private UUID firstMarkdownId;

    /** "ACTIVE" or "ENDED", kept as plain text. */
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "ended_at")
    private Instant endedAt;

    @Column(name = "ended_by")
    private String endedBy;

    /** Whether the markdown is still in force. */
    public boolean active() {
        return "ACTIVE".equals(status);
    }
}
