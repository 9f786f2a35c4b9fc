/*
 * Asks to deduct stock for the lines of one sale, with an optional location and a revision number.
 * Every nested Line is checked through @Valid and needs an article and a positive quantity; a line
 * may also name a batch. Shorter constructors fill the missing batch or revision with null.
 */
package bg.market.inventory.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public record SaleDeductionRequest(
        @NotNull UUID saleId,
        UUID locationId,
        @NotEmpty List<@Valid Line> lines,
        Long revision
) {

    public record Line(
            UUID lineId,
            @NotNull UUID articleId,
            @NotNull @Positive BigDecimal quantity,
            UUID batchId
    ) {
        public Line(UUID lineId, UUID articleId, BigDecimal quantity) {
            this(lineId, articleId, quantity, null);
        }
    }

    public SaleDeductionRequest(UUID saleId, UUID locationId, List<Line> lines) {
        this(saleId, locationId, lines, null);
    }

    /**
     * Returns the same instance when revision is already null; otherwise it builds a copy with
     * revision cleared. The copy holds the same lines list reference as the original.
     */
    public SaleDeductionRequest withoutRevision() {
        return revision == null ? this : new SaleDeductionRequest(saleId, locationId, lines, null);
    }
}
