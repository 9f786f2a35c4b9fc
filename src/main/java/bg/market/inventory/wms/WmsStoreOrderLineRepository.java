package bg.market.inventory.wms;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsStoreOrderLineRepository extends JpaRepository<WmsStoreOrderLine, UUID> {

    /**
     * There is no ORDER BY, so lines come back in whatever order the database returns them.
     */
    List<WmsStoreOrderLine> findByOrderId(UUID orderId);

    /** Every line of a set of orders in one query. */
    List<WmsStoreOrderLine> findByOrderIdIn(Collection<UUID> orderIds);
}
