/*
 * Reads internal orders for listing and locks one order row before it is changed. Lists come
 * newest first, either globally or for one location.
 */
package bg.market.inventory.repository;

import bg.market.inventory.domain.InternalOrder;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InternalOrderRepository extends JpaRepository<InternalOrder, UUID> {

    /**
     * Returns at most 200 orders, newest createdAt first.
     */
    List<InternalOrder> findTop200ByOrderByCreatedAtDesc();

    /**
     * Matches on either end, so an order between two locations is listed for both; the result has
     * no size limit.
     */
    @Query("select o from InternalOrder o where o.fromLocationId = :locationId or o.toLocationId = :locationId order by o.createdAt desc")
    List<InternalOrder> findTouching(@Param("locationId") UUID locationId);

    /** Заключва заявката за промяна. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select o from InternalOrder o where o.id = :id")
    Optional<InternalOrder> findByIdForUpdate(@Param("id") UUID id);
}
