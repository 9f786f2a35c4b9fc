/*
 * Acknowledges a sale return and flags whether it was replayed.
 */
package bg.market.inventory.dto;

import java.util.UUID;

public record SaleReturnSaleResponse(
        UUID saleId,
        boolean replayed
) {}
