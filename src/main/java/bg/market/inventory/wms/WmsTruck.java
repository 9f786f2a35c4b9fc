/*
 * JPA entity for one fleet truck, replicated under the wms_truck name. A row saved without an id
 * gets a random one.
 */
package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Камион от автопарка. Репликирана таблица.
 */
@Entity
@Table(name = "wms_truck")
@Getter
@Setter
@NoArgsConstructor
@Replicated("wms_truck")
public class WmsTruck {

    /** Случаен UUID, задава се при запис, ако липсва. */
    @Id
    private UUID id;

    @Column(name = "plate", nullable = false, length = 20)
    private String plate;

    /** По желание — какъв е камионът. */
    @Column(name = "name", length = 80)
    private String name;

    /**
     * A new truck starts active unless the flag is set to false before saving.
     */
    @Column(name = "active", nullable = false)
    private boolean active = true;

    @PrePersist
    void onCreate() {
        // A preset id is kept; only a null one is replaced.
        if (id == null) {
            id = UUID.randomUUID();
        }
    }
}
