/*
 * Spring Data repository for order templates; its one query lists a store's templates by name,
 * then id.
 */
package bg.market.inventory.wms;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsOrderTemplateRepository extends JpaRepository<WmsOrderTemplate, UUID> {

    List<WmsOrderTemplate> findByStoreIdOrderByNameAscIdAsc(UUID storeId);
}
