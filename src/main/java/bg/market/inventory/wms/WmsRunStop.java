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

/**
 * One planned stop on a run: the store, its place in the order, and the load and unload facts
 * of the trip, including the truck temperature at each.
 */
@Replicated("wms_run_stop")
@Entity
@Table(name = "wms_run_stop")
@Getter
@Setter
@NoArgsConstructor
public class WmsRunStop {

    /**
     * Deterministic from (run, store), so re-sending the same stops for a run finds the same
     * rows.
     */
    public static UUID idFor(UUID runId, UUID storeId) {
        return UUID.nameUUIDFromBytes(
                ("wms-run-stop|" + runId + "|" + storeId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Id
    private UUID id;

    @Column(name = "run_id", nullable = false)
    private UUID runId;

    @Column(name = "store_id", nullable = false)
    private UUID storeId;

    @Column(name = "sequence", nullable = false)
    private int sequence;

    @Column(name = "temperature_at_load", precision = 4, scale = 1)
    private BigDecimal temperatureAtLoad;

    @Column(name = "loaded_at")
    private Instant loadedAt;

    @Column(name = "unloaded_at")
    private Instant unloadedAt;

    @Column(name = "temperature_at_unload", precision = 4, scale = 1)
    private BigDecimal temperatureAtUnload;

    @Column(name = "store_confirmed_at")
    private Instant storeConfirmedAt;

    @Column(name = "store_confirmed_by")
    private String storeConfirmedBy;
}
