package bg.market.inventory.wms;

import bg.market.inventory.dto.StockLevelResponse;
import bg.market.inventory.service.InventoryService;

import java.math.BigDecimal;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Наличност на артикул според складовите данни на {@link InventoryService}.
 */
@Component
public class WmsStockLevels {

    private final InventoryService inventory;

    public WmsStockLevels(InventoryService inventory) {
        this.inventory = inventory;
    }

    /** общото количество; без данни или при отрицателно количество - 0 */
    public BigDecimal onHand(UUID articleId) {
        // A null response, a null total and a negative total all read as 0. For example, -2
        // returns 0, so callers never see a negative stock.
        StockLevelResponse level = inventory.getStockLevel(articleId);
        BigDecimal total = level == null ? null : level.totalQuantity();
        return total != null && total.signum() >= 0 ? total : BigDecimal.ZERO;
    }
}
