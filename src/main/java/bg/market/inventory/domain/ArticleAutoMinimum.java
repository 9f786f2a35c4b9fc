package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Изчисленият (автоматичен) минимум на артикул — сенчести и приложени граници, един ред на
 * артикул.
 */
@Replicated("article_auto_minimum")
@Entity
@Table(name = "article_auto_minimums")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArticleAutoMinimum {

    /** Always {@link #idFor(UUID)} of the article. */
    @Id
    private UUID id;

    @Column(name = "article_id", nullable = false, unique = true)
    private UUID articleId;

    @Column(name = "shadow_min", precision = 14, scale = 3)
    private BigDecimal shadowMin;

    @Column(name = "shadow_max", precision = 14, scale = 3)
    private BigDecimal shadowMax;

    @Column(name = "weeks_of_data", nullable = false)
    private int weeksOfData;

    @Column(name = "eligible", nullable = false)
    private boolean eligible;

    @Column(name = "active", nullable = false)
    private boolean active;

    @Column(name = "switched_at")
    private Instant switchedAt;

    @Column(name = "applied_min", precision = 14, scale = 3)
    private BigDecimal appliedMin;

    @Column(name = "applied_max", precision = 14, scale = 3)
    private BigDecimal appliedMax;

    @Column(name = "applied_on")
    private LocalDate appliedOn;

    @Column(name = "model", length = 100)
    private String model;

    /** Free text from the calculation; its state markers are parsed by StockSettingsService. */
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    @Column(name = "computed_on")
    private LocalDate computedOn;

    /**
     * Deterministic identity (UUIDv3) of an article's row, so every node derives the same id.
     */
    public static UUID idFor(UUID articleId) {
        // Changing the prefix changes every id.
        return UUID.nameUUIDFromBytes(("article-auto-minimum|" + articleId).getBytes(StandardCharsets.UTF_8));
    }
}
