package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Replicated("wms_run_stop_pallet")
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "wms_run_stop_pallet")
public class WmsRunStopPallet {

    /**
     * No generator is declared, so the id must be set before saving; idFor gives the value for a
     * pallet.
     */
    @Id
    private UUID id;

    /** The stop the pallet was loaded for. */
    @Column(name = "stop_id", nullable = false)
    private UUID stopId;

    /** The pallet loaded. */
    @Column(name = "pallet_id", nullable = false)
    private UUID palletId;

    @Column(name = "loaded_at", nullable = false)
    private Instant loadedAt;

    @Column(name = "loaded_by")
    private String loadedBy;

    /**
     * The id of a load line is derived from the pallet it loads, so the same pallet always maps to
     * the same id and a re-send replays to the same row.
     */
    public static UUID idFor(UUID palletId) {
        // A name-based (MD5, version 3) UUID of a fixed prefix and the pallet id, so equal pallet
        // ids always yield equal row ids.
        return UUID.nameUUIDFromBytes(("wms-load|" + palletId).getBytes(StandardCharsets.UTF_8));
    }
}
