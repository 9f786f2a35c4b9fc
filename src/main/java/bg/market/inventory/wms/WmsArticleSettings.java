package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Per-article WMS nastavení, klíčované přes artikly z products-service.
 * {@code article_id} je jediný unikátní klíč, takže slouží jako identita
 * pro replikaci.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Replicated(value = "wms_article_settings", uniqueValueIsIdentity = true)
@Table(name = "wms_article_settings")
public class WmsArticleSettings {

    @Id
    private UUID id;

    /** Jeden záznam na artikl; bez FK, artikly žijí v products-service. */
    @Column(name = "article_id", nullable = false, unique = true)
    private UUID articleId;

    /**
     * Three decimal places. WmsCopyRules.roundUp treats a null, zero or negative multiple as no
     * rounding.
     */
    @Column(name = "order_multiple", nullable = false, precision = 14, scale = 3)
    private BigDecimal orderMultiple;

    /**
     * Runs before insert. An id set by the caller is kept; otherwise a random UUID is assigned.
     */
    @PrePersist
    void onCreate() {
        if (id == null) {
            id = UUID.randomUUID();
        }
    }
}
