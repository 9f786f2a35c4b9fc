/*
 * Spring Data derives both queries from their method names; the by-date query returns rows in any
 * release state, so callers filter live ones themselves.
 */
package bg.market.inventory.wms;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsLaneDayRepository extends JpaRepository<WmsLaneDay, UUID> {

    List<WmsLaneDay> findByDeliveryDate(LocalDate deliveryDate);

    // Активните (още неосвободени) лентодни на магазин за дата.
    List<WmsLaneDay> findByStoreIdAndDeliveryDateAndReleasedAtIsNull(UUID storeId, LocalDate deliveryDate);
}
