/*
 * Records one change to an article's minimum/maximum stock alert limits as a JPA entity, with the
 * limits before and after, the change time, a kind, who made it and a note, replicated under the
 * "stock_min_change" key. The static factory derives the id from the article, time and kind. It
 * leaves the limit values, author and note for the caller to set afterwards.
 */
package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Historical change record for stock alert limits (min/max quantity).
 */
@Replicated("stock_min_change")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "stock_min_changes")
public class StockMinChange {

    /**
     * Values stored in kind; the longest here is 16 characters, within the column's 20.
     */
    public static final String AUTO_APPLIED = "AUTO_APPLIED";
    public static final String AUTO_OFF = "AUTO_OFF";
    public static final String MANUAL_OVER_AUTO = "MANUAL_OVER_AUTO";

    /**
     * Not generated by the provider, so it must be set before persisting, normally through of().
     */
    @Id
    private UUID id;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "changed_at", nullable = false)
    private Instant changedAt;

    @Column(name = "kind", nullable = false, length = 20)
    private String kind;

    /**
     * Limit columns are nullable and hold up to 11 integer digits and 3 decimals.
     */
    @Column(name = "old_min", precision = 14, scale = 3)
    private BigDecimal oldMin;

    @Column(name = "old_max", precision = 14, scale = 3)
    private BigDecimal oldMax;

    @Column(name = "new_min", precision = 14, scale = 3)
    private BigDecimal newMin;

    @Column(name = "new_max", precision = 14, scale = 3)
    private BigDecimal newMax;

    @Column(name = "changed_by")
    private String changedBy;

    @Column(name = "note", length = 500)
    private String note;

    /**
     * Deterministic identity (UUIDv3) over (articleId, changedAt, kind). The timestamp is
     * truncated to microseconds and the identity uses that same value, so creating the same
     * change twice yields the same id.
     */
    public static StockMinChange of(UUID articleId, Instant at, String kind) {
        Instant moment = at.truncatedTo(ChronoUnit.MICROS);
        // Hashes a text such as "stock-min-change|<articleId>|<ISO-8601 instant>|AUTO_APPLIED";
        // two calls whose times differ only below a microsecond give the same id.
        UUID id = UUID.nameUUIDFromBytes(("stock-min-change|" + articleId + "|" + moment + "|" + kind)
                .getBytes(StandardCharsets.UTF_8));
        // Old and new limits, changedBy and note stay null here.
        return StockMinChange.builder().id(id).articleId(articleId).changedAt(moment).kind(kind).build();
    }
}
