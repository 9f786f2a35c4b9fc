/*
 * Returns goods from one sale: the sale id is required, and the list must be non-empty. Each line
 * is checked through @Valid for an article and a positive quantity, and may name a markdown batch.
 */
package bg.market.inventory.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public record SaleReturnSaleRequest(
        @NotNull UUID saleId,
        UUID locationId,
        @NotEmpty List<@Valid Line> lines
) {

    public record Line(
            @NotNull UUID articleId,
            @NotNull @Positive BigDecimal quantity,
            UUID markdownBatchId
    ) {}
}
