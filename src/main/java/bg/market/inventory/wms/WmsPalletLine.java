/*
 * JPA entity for a row of wms_pallet_line: a quantity of one article on one pallet, marked for
 * replication. The pallet is referenced by a plain UUID column, not a mapped relation. Because of
 * @Immutable, Hibernate does not write updates to loaded rows even though setters exist.
 */
package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Immutable;

/**
 * Ред от палет — количество от един артикул.
 *
 * <p>Записите не се променят след създаването си.
 */
@Getter
@Setter
@NoArgsConstructor
@Immutable
@Entity
@Table(name = "wms_pallet_line")
@Replicated("wms_pallet_line")
public class WmsPalletLine {

    @Id
    private UUID id;
    @Column(name = "pallet_id", nullable = false)
    private UUID palletId;
    @Column(name = "article_id", nullable = false)
    private UUID articleId;
    /**
     * Up to 12 digits, 3 of them decimals, so at most 9 digits before the point.
     */
    @Column(nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;
    /**
     * Optional, and at most 20 characters.
     */
    @Column(length = 20)
    private String sscc;
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
    @Column(name = "created_by")
    private String createdBy;
}
