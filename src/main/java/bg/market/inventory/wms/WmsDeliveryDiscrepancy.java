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
 * Evidence jedné nesrovnalosti při dodávce: co, kolik a proč. Řádky se
 * nemění ({@link Immutable}).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Replicated("wms_delivery_discrepancy")
@Immutable
@Table(name = "wms_delivery_discrepancy")
public class WmsDeliveryDiscrepancy {

    @Id
    private UUID id;

    @Column(name = "stop_id", nullable = false)
    private UUID stopId;

    @Column(name = "pallet_id", nullable = false)
    private UUID palletId;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /**
     * Three decimals. notAccepted sums this column only for DAMAGED and MISSING rows.
     */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    /** Název hodnoty {@link Reason}, uložený jako text. */
    @Column(name = "reason", nullable = false, length = 20)
    private String reason;

    /** Název hodnoty {@link Outcome}, uložený jako text; může chybět. */
    @Column(name = "outcome", length = 20)
    private String outcome;

    @Column(name = "note", length = 200)
    private String note;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "created_by")
    private String createdBy;

    /** Důvod, nebo null, pokud uložená hodnota chybí nebo není známá. */
    public Reason knownReason() {
        // Unknown or null reason yields null instead of an exception.
        try {
            return Reason.valueOf(reason);
        } catch (IllegalArgumentException | NullPointerException notKnown) {
            return null;
        }
    }

    /** Výsledek, nebo null, pokud uložená hodnota chybí nebo není známá. */
    public Outcome knownOutcome() {
        // The outcome column is nullable, so callers must handle null even for well-formed rows.
        try {
            return Outcome.valueOf(outcome);
        } catch (IllegalArgumentException | NullPointerException notKnown) {
            return null;
        }
    }

    /**
     * The names are matched literally in WmsDeliveryDiscrepancyRepository.notAccepted. Renaming
     * DAMAGED or MISSING drops those rows from that sum without any error.
     */
    public enum Reason { DAMAGED, MISSING, WRONG }

    /**
     * Renaming a constant makes stored rows read as null from knownOutcome.
     */
    public enum Outcome { WRITE_OFF, SUPPLIER }
}
