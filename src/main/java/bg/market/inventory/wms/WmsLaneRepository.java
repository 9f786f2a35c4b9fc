/*
 * Loads lanes sorted by code, with the id breaking ties between equal codes so the order is
 * stable.
 */
package bg.market.inventory.wms;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsLaneRepository extends JpaRepository<WmsLane, UUID> {

    List<WmsLane> findAllByOrderByCodeAscIdAsc();
}
