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
 * Лента за сортиране в склада. За всеки ден се дава на един магазин чрез {@link WmsLaneDay}.
 */
@Entity
@Table(name = "wms_lane")
@Getter
@Setter
@NoArgsConstructor
@Replicated("wms_lane")
public class WmsLane {

    /** Случаен UUID, задава се при запис, ако липсва. */
    @Id
    private UUID id;

    @Column(name = "code", nullable = false, length = 20)
    private String code;

    @Column(name = "name", length = 80)
    private String name;

    @Column(name = "active", nullable = false)
    private boolean active = true;

    @PrePersist
    void onCreate() {
        if (id == null) {
            id = UUID.randomUUID();
        }
    }
}
