/*
 * Optional reason of up to 500 characters and a list of at most 10,000 article ids.
 */
package bg.market.inventory.dto;

import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.UUID;

public record ReturnToCountingRequest(
        @Size(max = 500) String reason,
        @Size(max = 10_000) List<UUID> articleIds
) {}
