package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Immutable;

/**
 * Pohyb beden u obchodu. Řádky se nemění ({@link Immutable}); bilance
 * je součet množství pohybů.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Replicated("wms_crate_movements")
@Immutable
@Table(name = "wms_crate_movements")
public class WmsCrateMovement {

    @Id
    private UUID id;

    @Column(name = "store_id", nullable = false)
    private UUID storeId;

    @Column(name = "crate_type", nullable = false, length = 40)
    private String crateType;

    /**
     * The balance query sums this value as stored and does not consult kind.
     */
    @Column(name = "quantity", nullable = false)
    private int quantity;

    /** Název hodnoty {@link Kind}, uložený jako text. */
    @Column(name = "kind", nullable = false, length = 20)
    private String kind;

    /**
     * Optional, so a movement need not belong to a stop.
     */
    @Column(name = "stop_id")
    private UUID stopId;

    @Column(name = "occurred_at", nullable = false)
    private Instant occurredAt;

    @Column(name = "created_by")
    private String createdBy;

    /** Druh pohybu, nebo null, pokud uložená hodnota chybí nebo není známá. */
    public Kind knownKind() {
        try {
            return Kind.valueOf(kind);
        } catch (IllegalArgumentException | NullPointerException notKnown) {
            return null;
        }
    }

    /**
     * Renaming a constant makes rows stored under the old name read as null from knownKind.
     */
    public enum Kind {
        ISSUED, RETURNED
    }
}
