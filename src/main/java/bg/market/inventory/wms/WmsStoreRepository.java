/*
 * Spring Data JPA repository for stores, including a priority-then-code ordered listing.
 */
package bg.market.inventory.wms;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsStoreRepository extends JpaRepository<WmsStore, UUID> {
    List<WmsStore> findAllByOrderByPriorityAscCodeAsc();
}
