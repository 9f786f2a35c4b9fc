/*
 * Request that sets a stock-take line's reason code and a note of at most 500 characters.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.StockTakeReasonCode;

import jakarta.validation.constraints.Size;

public record UpdateStockTakeLineRequest(
        StockTakeReasonCode reasonCode,
        @Size(max = 500) String note
) {}
