/*
 * Persists a named order template for a store together with its lines; the lines follow the
 * template on every persistence operation and are deleted once removed from the list. The two
 * lifecycle callbacks stamp times: persisting sets updatedAt to the same instant as a newly set
 * createdAt, and each later update refreshes updatedAt alone.
 */
package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Именуван шаблон за заявка на магазин. Редовете се записват и трият заедно с шаблона.
 */
@Entity
@Table(name = "wms_order_template")
@Getter
@Setter
@NoArgsConstructor
@Replicated("wms_order_template")
public class WmsOrderTemplate {

    /** Идва от клиента. */
    @Id
    private UUID id;

    @Column(name = "store_id", nullable = false)
    private UUID storeId;

    @Column(name = "name", nullable = false, length = 80)
    private String name;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "updated_at")
    private Instant updatedAt;

    /** Managed collection: callers change it in place rather than replacing it. */
    @OneToMany(mappedBy = "template", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<WmsOrderTemplateLine> lines = new ArrayList<>();

    @PrePersist
    void onCreate() {
        Instant now = Instant.now();
        // A createdAt already set by the caller survives the first save; only a missing one takes
        // the current time.
        if (createdAt == null) {
            createdAt = now;
        }
        updatedAt = now;
    }

    @PreUpdate
    void onUpdate() {
        updatedAt = Instant.now();
    }
}
