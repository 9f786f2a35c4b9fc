/*
 * Saves and reads delivery discrepancies, with no delete or update exposed. notAccepted sums only
 * DAMAGED and MISSING quantities for one pallet and article. WRONG rows therefore never count, and
 * coalesce turns an empty match into zero.
 */
package bg.market.inventory.wms;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

public interface WmsDeliveryDiscrepancyRepository extends Repository<WmsDeliveryDiscrepancy, UUID> {

    WmsDeliveryDiscrepancy save(WmsDeliveryDiscrepancy discrepancy);

    Optional<WmsDeliveryDiscrepancy> findById(UUID id);

    /**
     * Derived query that returns rows for any of the stops, oldest first; id breaks ties between
     * equal timestamps so the order stays stable.
     */
    List<WmsDeliveryDiscrepancy> findByStopIdInOrderByCreatedAtAscIdAsc(Collection<UUID> stopIds);

    /** Součet poškozeného a chybějícího množství artiklu na paletě (0, když nic). */
    @Query("select coalesce(sum(d.quantity), 0) from WmsDeliveryDiscrepancy d"
            + " where d.palletId = :palletId and d.articleId = :articleId"
            + " and d.reason in ('DAMAGED', 'MISSING')")
    BigDecimal notAccepted(@Param("palletId") UUID palletId, @Param("articleId") UUID articleId);
}
