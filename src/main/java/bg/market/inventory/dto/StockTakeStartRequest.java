package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Starts a stock take from articleIds, groupId or allArticles. allArticles is a boxed Boolean, so
 * null is a possible value and is not the same as false.
 */
public record StockTakeStartRequest(
        List<UUID> articleIds,
        UUID groupId,
        Boolean allArticles,
        // Опционална бележка за целия документ
        String notes,
        // Прагове за фокусиран преглед
        BigDecimal reviewThresholdPercent,
        BigDecimal reviewThresholdValue,
        // основание за ревизия — номер на заповед и назначена комисия
        String orderNumber,
        String commissionChairman,
        String commissionMembers,
        // склад на ревизията
        UUID locationId
) {
    /** Съвместим конструктор (articleIds, groupId) — без бележка и прагове. */
    public StockTakeStartRequest(List<UUID> articleIds, UUID groupId) {
        // allArticles stays null here, not false, together with the notes, thresholds, order basis
        // and warehouse.
        this(articleIds, groupId, null, null, null, null, null, null, null, null);
    }

    /** Съвместим конструктор — без прагове. */
    public StockTakeStartRequest(List<UUID> articleIds, UUID groupId, Boolean allArticles, String notes) {
        // Thresholds, order number, commission and warehouse all stay null.
        this(articleIds, groupId, allArticles, notes, null, null, null, null, null, null);
    }

    /** Съвместим конструктор — без склад. */
    public StockTakeStartRequest(List<UUID> articleIds, UUID groupId, Boolean allArticles,
                                 String notes, BigDecimal reviewThresholdPercent,
                                 BigDecimal reviewThresholdValue, String orderNumber,
                                 String commissionChairman, String commissionMembers) {
        // Only the warehouse is left null, so a stock take started this way has no locationId.
        this(articleIds, groupId, allArticles, notes, reviewThresholdPercent,
                reviewThresholdValue, orderNumber, commissionChairman, commissionMembers, null);
    }
}
