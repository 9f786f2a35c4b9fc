/*
 * Reads the stops of delivery runs: one run's stops in sequence order, the unordered stops of
 * several runs, and a single stop under a row lock.
 */
package bg.market.inventory.wms;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WmsRunStopRepository extends JpaRepository<WmsRunStop, UUID> {

    /**
     * Stops with equal sequence fall back to id order, so the listing comes back in the same order
     * on every call.
     */
    List<WmsRunStop> findByRunIdOrderBySequenceAscIdAsc(UUID runId);

    List<WmsRunStop> findByRunIdIn(Collection<UUID> runIds);

    /** Reads a stop under a pessimistic write lock, so concurrent writers queue one behind the other. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from WmsRunStop s where s.id = :id")
    Optional<WmsRunStop> findByIdForUpdate(@Param("id") UUID id);
}
