/*
 * Request and response records for locations. A request needs a non-blank code of up to 20
 * characters, a non-blank name of up to 120 and a kind, and may add an address of up to 255
 * characters.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.LocationKind;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.UUID;

public final class LocationDtos {

    private LocationDtos() {}

    public record LocationRequest(
            @NotBlank @Size(max = 20) String code,
            @NotBlank @Size(max = 120) String name,
            @NotNull LocationKind kind,
            @Size(max = 255) String address
    ) {}

    /**
     * Adds fields a request never sets: id, a display label for the kind, the active and default
     * flags, and the creation time.
     */
    public record LocationResponse(
            UUID id,
            String code,
            String name,
            LocationKind kind,
            String kindLabel,
            String address,
            boolean active,
            boolean isDefault,
            Instant createdAt
    ) {}
}
