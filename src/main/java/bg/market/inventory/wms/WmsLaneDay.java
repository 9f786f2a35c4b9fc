/*
 * Persists which store holds a lane on a delivery date, one row per lane and date, where a null
 * releasedAt means the hold is still live. The primary key is not generated but computed by idFor
 * from lane and date, so the same pair always maps to the same row whichever store holds it.
 */
package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "wms_lane_day")
@Getter
@Setter
@NoArgsConstructor
@Replicated("wms_lane_day")
public class WmsLaneDay {

    @Id
    private UUID id;

    @Column(name = "lane_id", nullable = false)
    private UUID laneId;

    @Column(name = "delivery_date", nullable = false)
    private LocalDate deliveryDate;

    @Column(name = "store_id", nullable = false)
    private UUID storeId;

    @Column(name = "released_at")
    private Instant releasedAt;

    // Детерминистичен ключ лента+дата - повторно даване за същата комбинация
    // минава през един и същ id.
    public static UUID idFor(UUID laneId, LocalDate deliveryDate) {
        // Name-based UUID (version 3) over a fixed prefix, the lane id and the ISO date text;
        // changing the prefix or separator would map existing pairs to new ids.
        return UUID.nameUUIDFromBytes(
                ("wms-lane-day|" + laneId + "|" + deliveryDate).getBytes(StandardCharsets.UTF_8));
    }
}
