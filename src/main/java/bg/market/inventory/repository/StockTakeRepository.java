package bg.market.inventory.repository;

import bg.market.inventory.domain.StockTake;
import bg.market.inventory.domain.StockTakeStatus;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StockTakeRepository extends JpaRepository<StockTake, UUID> {

    /** Заключва инвентаризацията за промяна. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from StockTake s where s.id = :id")
    Optional<StockTake> findByIdForUpdate(@Param("id") UUID id);

    /** Всички инвентаризации, най-новите първо. */
    List<StockTake> findAllByOrderByStartedAtDesc();

    /** Инвентаризациите в дадено състояние, най-новите първо. */
    List<StockTake> findByStatusOrderByStartedAtDesc(StockTakeStatus status);

    /** Инвентаризациите в дадено състояние, най-рано подадените първо. */
    List<StockTake> findByStatusOrderBySubmittedAtAsc(StockTakeStatus status);

    /** Започнатите в периода ({@code to} изключено), най-новите първо. */
    List<StockTake> findByStartedAtGreaterThanEqualAndStartedAtLessThanOrderByStartedAtDesc(
            Instant from, Instant to);
}
