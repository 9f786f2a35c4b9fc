/*
 * Asks to release a sale's stock, with an optional location, revision and reason text. parked()
 * reads the reason, and withoutRevision() copies the request with the reason kept.
 */
package bg.market.inventory.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record SaleReleaseRequest(
        @NotNull UUID saleId,
        UUID locationId,
        Long revision,
        String reason
) {

    public static final String PARKED = "PARKED";
    public static final String CANCELLED = "CANCELLED";

    public SaleReleaseRequest(UUID saleId, UUID locationId) {
        this(saleId, locationId, null, null);
    }

    public SaleReleaseRequest(UUID saleId, UUID locationId, Long revision) {
        this(saleId, locationId, revision, null);
    }

    /**
     * Compares without regard to case, so "parked" also matches. equalsIgnoreCase returns false
     * for a null argument, so a missing reason gives false.
     */
    public boolean parked() {
        return PARKED.equalsIgnoreCase(reason);
    }

    /**
     * Returns this when revision is already null; otherwise it returns a copy with revision
     * cleared.
     */
    public SaleReleaseRequest withoutRevision() {
        return revision == null ? this : new SaleReleaseRequest(saleId, locationId, null, reason);
    }
}
