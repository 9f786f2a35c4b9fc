/*
 * Read-only repository over store orders with a single JPQL query whose Pageable sets how many
 * recent orders come back, so a page of size one yields only the newest. Within one delivery date,
 * orders with a submission time come before those without, and the id breaks remaining ties so
 * pages are stable.
 */
package bg.market.inventory.wms;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

// Последните поръчки на магазин с някой от дадените статуси - най-новата първа.
public interface WmsLastOrderRepository extends Repository<WmsStoreOrder, UUID> {

    @Query("""
            select o from WmsStoreOrder o
             where o.storeId = :storeId and o.status in :statuses
             order by o.deliveryDate desc, o.submittedAt desc nulls last, o.id desc
            """)
    List<WmsStoreOrder> findLast(@Param("storeId") UUID storeId,
                                 @Param("statuses") Collection<String> statuses,
                                 Pageable pageable);
}
