/*
 * A JPA entity that records one removal of a quantity of an article from a specific batch at a
 * location. It stores the reason, optional disposal details, unit cost, VAT percent and protocol
 * data. Rows map to the write_offs table, and the timestamp is filled in just before the first
 * insert if the caller left it unset.
 */
package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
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

@Replicated("write_off")
@Entity
@Table(name = "write_offs")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@Builder
public class WriteOff {

    @Id
    @GeneratedValue
    private UUID id;

    /**
     * When an object is built with the builder and locationId is not set, it falls back to
     * Location.DEFAULT_ID rather than null, which the non-null column requires.
     */
    @Builder.Default
    @Column(name = "location_id", nullable = false)
    private UUID locationId = Location.DEFAULT_ID;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "batch_id", nullable = false)
    private UUID batchId;

    /**
     * Up to 12 digits, 3 of them after the point, so fractional quantities such as 1.250 fit.
     */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    /**
     * Stored by constant name, so renaming a WriteOffReason constant stops existing rows from
     * mapping back.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "reason", nullable = false, length = 20)
    private WriteOffReason reason;

    @Column(name = "notes")
    private String notes;

    @Column(name = "performed_by")
    private String performedBy;

    @Column(name = "reference", length = 100)
    private String reference;

    @Enumerated(EnumType.STRING)
    @Column(name = "disposal_method", length = 30)
    private DisposalMethod disposalMethod;

    @Column(name = "written_off_at", nullable = false)
    private Instant writtenOffAt;

    @Column(name = "unit_cost", precision = 12, scale = 4)
    private BigDecimal unitCost;

    @Column(name = "vat_percent", precision = 5, scale = 2)
    private BigDecimal vatPercent;

    @Column(name = "category", length = 30)
    private String category;

    @Column(name = "protocol_number", length = 20)
    private String protocolNumber;

    @Column(name = "protocol_date")
    private LocalDate protocolDate;

    /**
     * Runs before the insert and sets the current time only when writtenOffAt is null, so a time
     * the caller supplied, such as a back-dated write-off, is kept.
     */
    @PrePersist
    void onCreate() {
        if (writtenOffAt == null) {
            writtenOffAt = Instant.now();
        }
    }
}
