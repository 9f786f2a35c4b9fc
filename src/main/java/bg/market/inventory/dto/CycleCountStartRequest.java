/*
 * Options to start a cycle count; the two-argument form leaves locationId null.
 */
package bg.market.inventory.dto;

import java.util.UUID;

public record CycleCountStartRequest(
        Integer limit,
        String notes,
        UUID locationId
) {
    public CycleCountStartRequest(Integer limit, String notes) {
        this(limit, notes, null);
    }
}
