package bg.market.inventory.wms;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Автопаркът. */
public interface WmsTruckRepository extends JpaRepository<WmsTruck, UUID> {

    /** Всички камиони, подредени по номер, после по id. */
    List<WmsTruck> findAllByOrderByPlateAscIdAsc();
}
