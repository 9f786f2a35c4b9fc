package bg.market.inventory.wms;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** The store-side contract — request bodies and the few responses the store-side controllers define
 *  themselves. The order views, templates and the CopyResponse reuse the shared ones
 *  ({@link WmsDtos.OrderResponse}, {@link WmsTemplateDtos.TemplateResponse},
 *  {@link WmsTemplateDtos.CopyResponse}). */
public final class WmsStoreFacingDtos {

    /**
     * This class only holds the records below and is never instantiated. In StoreLinesRequest,
     * null lines fail a create in the service, and a date sent for an existing order must equal
     * its stored one. CatalogResponse drops null fields, so an unchanged catalog has no items key.
     */
    private WmsStoreFacingDtos() {}

    /** The cart's "Save": the delivery date + the whole cart. Creates the order when the id is new;
     *  replaces the lines when it already exists. */
    public record StoreLinesRequest(
            LocalDate deliveryDate,      // required when the order does not exist yet; must match otherwise
            @Size(max = 500) String note,
            @Valid List<WmsDtos.LineRequest> lines) {
    }

    /** One entry of the delivery-date picker, with the moment its ordering window closes. */
    public record DeliveryDate(LocalDate date, Instant cutoffAt) {
    }

    /** GET /orders — my orders plus the next {@value WmsStoreFacingService#DELIVERY_DATES}
     *  delivery dates still open for ordering. */
    public record StoreOrdersResponse(List<WmsDtos.OrderResponse> orders, List<DeliveryDate> deliveryDates) {
    }

    /** One sellable article. */
    public record CatalogItem(UUID articleId, String name, BigDecimal multipleOf) {
    }

    /** GET /catalog — the active articles, versioned. When {@code known} equals the current version
     *  the list is omitted ({@code unchanged} = true, {@code items} = null). */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record CatalogResponse(String version, int count, boolean unchanged, List<CatalogItem> items) {
    }
}
