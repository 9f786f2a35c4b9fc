/*
 * Optional order and commission details sent when closing a stock take, each with a length limit.
 */
package bg.market.inventory.dto;

import jakarta.validation.constraints.Size;

public record CompleteStockTakeRequest(
        @Size(max = 100) String orderNumber,
        @Size(max = 255) String commissionChairman,
        @Size(max = 500) String commissionMembers
) {}
