/*
 * Reply to a sale deduction: for each line, the cost of the batches used and the backordered
 * quantity, plus replayed and superseded flags and an optional stored revision.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public record SaleDeductionResponse(
        UUID saleId,
        boolean replayed,
        List<LineCost> lines,
        boolean superseded,

        Long storedRevision
) {

    /**
     * superseded defaults to false and storedRevision to null.
     */
    public SaleDeductionResponse(UUID saleId, boolean replayed, List<LineCost> lines) {
        this(saleId, replayed, lines, false, null);
    }

    /**
     * storedRevision is left null.
     */
    public SaleDeductionResponse(UUID saleId, boolean replayed, List<LineCost> lines,
                                 boolean superseded) {
        this(saleId, replayed, lines, superseded, null);
    }

    public record LineCost(
            UUID lineId,
            BigDecimal costOfBatches,
            BigDecimal backordered
    ) {}
}
