package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Вътрешна заявка на магазин към склад за стока. Изпълнява се с прехвърляне
 * ({@link StockTransfer}).
 */
@Replicated("internal_order")
@Entity
@Table(name = "internal_orders")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class InternalOrder {

    /** Състояние на заявката. */
    public enum Status {
        OPEN,
        PREPARING,
        SENT,
        CLOSED,
        CANCELLED
    }

    /** Assigned by the service before the first save; the number is derived from it. */
    @Id
    private UUID id;

    @Column(name = "number", length = 30)
    private String number;

    /** The requesting shop. */
    @Column(name = "from_location_id", nullable = false)
    private UUID fromLocationId;

    /** The warehouse asked to supply. */
    @Column(name = "to_location_id", nullable = false)
    private UUID toLocationId;

    /** Stored by name; names fit in 20 characters. */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    @Builder.Default
    private Status status = Status.OPEN;

    /** The transfer made from this order, if any. */
    @Column(name = "transfer_id")
    private UUID transferId;

    @Column(name = "note", length = 500)
    private String note;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_by_id")
    private UUID createdById;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "closed_at")
    private Instant closedAt;

    /** The line side owns the relation, so each line must point back to this order. */
    @OneToMany(mappedBy = "order", cascade = CascadeType.ALL)
    @Builder.Default
    private List<InternalOrderLine> lines = new ArrayList<>();
}
