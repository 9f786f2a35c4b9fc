package bg.market.inventory.wms;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Every list here is sorted in the query itself. createdAt breaks ties between orders that share a
 * delivery date.
 */
public interface WmsStoreOrderRepository extends JpaRepository<WmsStoreOrder, UUID> {

    /** Orders for one delivery date, newest first. */
    List<WmsStoreOrder> findByDeliveryDateOrderByCreatedAtDesc(LocalDate deliveryDate);

    /** Every order, latest delivery date first, then newest first. */
    List<WmsStoreOrder> findAllByOrderByDeliveryDateDescCreatedAtDesc();

    /** One store's history, latest delivery date first. */
    List<WmsStoreOrder> findByStoreIdOrderByDeliveryDateDescCreatedAtDesc(UUID storeId);

    /** One store's orders for one delivery date, newest first. */
    List<WmsStoreOrder> findByStoreIdAndDeliveryDateOrderByCreatedAtDesc(UUID storeId,
                                                                         LocalDate deliveryDate);
}
