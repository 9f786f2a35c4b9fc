/*
 * One count entry in a stock take: the article, a counted quantity, an add flag, a zone, per-batch
 * counts checked through @Valid, a quantity not tied to any batch, and a client request id. Only
 * articleId is required, so an entry can carry batch counts with no total quantity.
 */
package bg.market.inventory.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public record StockTakeCountRequest(
        @NotNull UUID articleId,
        BigDecimal countedQuantity,
        Boolean add,
        String zone,
        List<@Valid BatchCount> batchCounts,
        BigDecimal unassignedQuantity,
        UUID clientRequestId
) {

    /**
     * The six-argument form leaves clientRequestId null. Each shorter constructor chains into it
     * and fills its missing trailing fields with null.
     */
    public StockTakeCountRequest(UUID articleId, BigDecimal countedQuantity, Boolean add, String zone,
                                 List<BatchCount> batchCounts, BigDecimal unassignedQuantity) {
        this(articleId, countedQuantity, add, zone, batchCounts, unassignedQuantity, null);
    }

    public StockTakeCountRequest(UUID articleId, BigDecimal countedQuantity) {
        this(articleId, countedQuantity, null, null, null, null);
    }

    public StockTakeCountRequest(UUID articleId, BigDecimal countedQuantity, Boolean add) {
        this(articleId, countedQuantity, add, null, null, null);
    }

    public StockTakeCountRequest(UUID articleId, BigDecimal countedQuantity, Boolean add, String zone) {
        this(articleId, countedQuantity, add, zone, null, null);
    }

    public record BatchCount(
            @NotNull UUID batchId,
            @NotNull BigDecimal quantity
    ) {}
}
