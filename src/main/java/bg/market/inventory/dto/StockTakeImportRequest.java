/*
 * Non-blank text to import into a stock take, with an optional zone.
 */
package bg.market.inventory.dto;

import jakarta.validation.constraints.NotBlank;

public record StockTakeImportRequest(
        @NotBlank String content,
        String zone
) {}
