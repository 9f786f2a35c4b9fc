package bg.market.inventory.repository;

import bg.market.inventory.domain.StockTransfer;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StockTransferRepository extends JpaRepository<StockTransfer, UUID> {

    /**
     * Capped at the 200 most recently created transfers.
     */
    List<StockTransfer> findTop200ByOrderByCreatedAtDesc();

    /**
     * Transfers where the location is either sender or receiver, newest first.
     */
    @Query("select t from StockTransfer t where t.fromLocationId = :locationId or t.toLocationId = :locationId order by t.createdAt desc")
    List<StockTransfer> findTouching(@Param("locationId") UUID locationId);

    /** Заключва прехвърлянето за промяна. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select t from StockTransfer t where t.id = :id")
    Optional<StockTransfer> findByIdForUpdate(@Param("id") UUID id);
}
