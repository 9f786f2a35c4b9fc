/*
 * Builds a pallet's expected quantities from its own lines through WmsLoadingQueries and its net
 * stock movement from WmsStockMovements, then hands both to WmsLoadRules for the per-article
 * comparison. warning returns only the message, which is null when nothing differs.
 */
package bg.market.inventory.wms;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

// Сверява нетното движение на стока по палета с целта му по артикули.
@Component
public class WmsLoadCheck {

    private final WmsStockMovements stock;
    private final WmsLoadingQueries queries;

    public WmsLoadCheck(WmsStockMovements stock, WmsLoadingQueries queries) {
        this.stock = stock;
        this.queries = queries;
    }

    public Map<UUID, BigDecimal> target(UUID palletId) {
        Map<UUID, BigDecimal> target = new HashMap<>();
        queries.palletTarget(palletId).forEach(a ->
                target.put(a.getArticleId(), a.getQuantity() == null ? BigDecimal.ZERO : a.getQuantity()));
        return target;
    }

    // Неначетен палет без движения няма какво да се проверява.
    public WmsRunDtos.LoadCheck check(WmsPallet pallet) {
        Map<UUID, BigDecimal> net = stock.net(pallet.getId());
        // Such a pallet yields an unflagged result with no rows; a LOADED pallet is always
        // compared, so with no movements its whole target shows up as a shortfall.
        if (pallet.knownStatus() != WmsPallet.Status.LOADED && net.isEmpty()) {
            return new WmsRunDtos.LoadCheck(pallet.getId(), false, null, List.of());
        }
        return WmsLoadRules.check(pallet.getId(), net, target(pallet.getId()));
    }

    public String warning(WmsPallet pallet) {
        return check(pallet).message();
    }
}
