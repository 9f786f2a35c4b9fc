package bg.market.inventory.wms;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsRunRepository extends JpaRepository<WmsRun, UUID> {

    /** Курсовете за деня, по ред на създаване. */
    List<WmsRun> findByDeliveryDateOrderByCreatedAtAscIdAsc(LocalDate deliveryDate);
}
