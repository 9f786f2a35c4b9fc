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

/**
 * Партида на артикул в един обект — постъпило количество с обща доставна цена и срок на годност.
 */
@Replicated("batch")
@Getter @Setter @NoArgsConstructor @AllArgsConstructor @Builder
@Entity
@Table(name = "batches")
public class Batch {

    /** Generated on persist, so it is null until the batch is saved. */
    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "location_id", nullable = false)
    @Builder.Default
    private UUID locationId = Location.DEFAULT_ID;

    @Column(name = "batch_number", nullable = false)
    private String batchNumber;

    @Column(name = "supplier_id")
    private UUID supplierId;

    @Column(name = "supplier_batch_reference")
    private String supplierBatchReference;

    @Column(name = "producer_name")
    private String producerName;

    @Column(name = "producer_location")
    private String producerLocation;

    @Column(name = "country_of_origin")
    private String countryOfOrigin;

    /** Unit cost; production computes it to four decimals. */
    @Column(name = "purchase_price", nullable = false, precision = 12, scale = 4)
    private BigDecimal purchasePrice;

    @Column(name = "received_quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal receivedQuantity;

    /** Negative for a backorder batch that was sold before stock arrived. */
    @Column(name = "remaining_quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal remainingQuantity;

    @Column(name = "delivery_date")
    private Instant deliveryDate;

    @Column(name = "expiry_date")
    private LocalDate expiryDate;

    /** Stored by name; StockReplicationHook writes the same names in native SQL. */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private BatchStatus status;

    /** Null on batches created before the source was recorded. */
    @Enumerated(EnumType.STRING)
    @Column(name = "source_type", length = 20)
    private BatchSourceType sourceType;

    @Column(name = "source_document_id")
    private UUID sourceDocumentId;

    @Column(name = "source_document_number", length = 100)
    private String sourceDocumentNumber;

    @Column(name = "source_line_id")
    private UUID sourceLineId;

    /** The batch this one was split from (transfer or sale return). */
    @Column(name = "origin_batch_id")
    private UUID originBatchId;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @PrePersist
    void onCreate() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
