package bg.market.inventory.wms;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsRunStopPalletRepository extends JpaRepository<WmsRunStopPallet, UUID> {

    /**
     * Returned in load order; id breaks ties between equal loadedAt values, so the order is
     * stable.
     */
    List<WmsRunStopPallet> findByStopIdInOrderByLoadedAtAscIdAsc(Collection<UUID> stopIds);

    /** Whether any pallet is loaded on one of these stops. */
    boolean existsByStopIdIn(Collection<UUID> stopIds);
}
