package bg.market.inventory.wms;

import jakarta.persistence.LockModeType;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WmsPalletRepository extends JpaRepository<WmsPallet, UUID> {

    List<WmsPallet> findByDeliveryDateOrderByNumberAscIdAsc(LocalDate deliveryDate);

    /**
     * Палетите на един магазин за дата, подредени по номер.
     */
    List<WmsPallet> findByStoreIdAndDeliveryDateOrderByNumberAscIdAsc(
            UUID storeId, LocalDate deliveryDate);

    /**
     * Най-големият номер, раздаден за деня при магазина, или 0, ако няма палети.
     */
    @Query("select coalesce(max(p.number), 0) from WmsPallet p"
            + " where p.storeId = :storeId and p.deliveryDate = :date")
    int lastNumber(@Param("storeId") UUID storeId, @Param("date") LocalDate date);

    /**
     * Зарежда палета с песимистично заключване за запис.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select p from WmsPallet p where p.id = :id")
    Optional<WmsPallet> findByIdForUpdate(@Param("id") UUID id);
}
