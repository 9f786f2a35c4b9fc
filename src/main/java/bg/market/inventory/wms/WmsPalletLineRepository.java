/*
 * Spring Data repository for pallet lines keyed by UUID, offering save, lookup by id, and a
 * derived query returning the lines of several pallets ordered by creation time, then id.
 */
package bg.market.inventory.wms;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.Repository;

public interface WmsPalletLineRepository extends Repository<WmsPalletLine, UUID> {

    WmsPalletLine save(WmsPalletLine line);

    Optional<WmsPalletLine> findById(UUID id);

    /** Редовете на всички дадени палети, подредени по създаване. */
    List<WmsPalletLine> findByPalletIdInOrderByCreatedAtAscIdAsc(Collection<UUID> palletIds);
}
