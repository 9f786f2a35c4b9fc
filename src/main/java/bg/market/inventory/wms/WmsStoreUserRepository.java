package bg.market.inventory.wms;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsStoreUserRepository extends JpaRepository<WmsStoreUser, UUID> {

    /** Всички хора на обекта, по реда на обвързване. */
    List<WmsStoreUser> findByStoreIdOrderByCreatedAtAsc(UUID storeId);
}
