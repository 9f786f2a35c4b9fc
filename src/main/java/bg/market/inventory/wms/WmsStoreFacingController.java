/*
 * Routes the store-side HTTP endpoints under /api/inventory/wms/store to two services: template
 * listing, editing and copying into new orders go to the templates service, while order listing,
 * reading, cart save, submission and the catalog go to the facing service. Each handler except the
 * catalog passes the authenticated caller through, and the services resolve that caller's own
 * store from it. Bodies marked KeepsUnsent are paired with SentFields.current(), the set of body
 * field names the client actually sent. A cut-off failure from any handler here is turned into a
 * 409 response that names the next open delivery date.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The store-side front door, {@code /api/inventory/wms/store/**}.
 */
@RestController
@RequestMapping("/api/inventory/wms/store")
public class WmsStoreFacingController {

    private final WmsStoreFacingService service;
    private final WmsStoreTemplatesService templates;

    public WmsStoreFacingController(WmsStoreFacingService service,
                                    WmsStoreTemplatesService templates) {
        this.service = service;
        this.templates = templates;
    }

    // ---- templates ------------------------------------------------------------------------------

    @GetMapping("/templates")
    public WmsStoreTemplatesService.StoreTemplatesResponse templates(@AuthenticationPrincipal AuthenticatedUser user) {
        return templates.list(user);
    }

    @PutMapping("/templates/{id}")
    public WmsTemplateDtos.TemplateResponse template(
            @PathVariable("id") UUID id,
            @RequestBody @KeepsUnsent WmsStoreTemplatesService.StoreTemplateRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The sent-field set goes to the service with the body, so the edit can take into account
        // which fields the client included.
        return templates.put(user, id, request, SentFields.current());
    }

    /** Copy the previous order into a new order. The client supplies the new id and delivery date. */
    @PostMapping("/orders/from-last")
    public WmsTemplateDtos.CopyResponse fromLast(
            @RequestBody @KeepsUnsent WmsStoreTemplatesService.StoreCopyRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Both copy endpoints require orderId and deliveryDate in the body before the templates
        // service runs, so the new order's id and day always come from the client.
        requireClientIdentifiers(SentFields.current());
        return templates.fromLast(user, request);
    }

    /** Copy a named template into a new order. */
    @PostMapping("/orders/from-template/{templateId}")
    public WmsTemplateDtos.CopyResponse fromTemplate(
            @PathVariable("templateId") UUID templateId,
            @RequestBody @KeepsUnsent WmsStoreTemplatesService.StoreCopyRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        requireClientIdentifiers(SentFields.current());
        return templates.fromTemplate(user, templateId, request);
    }

    private static void requireClientIdentifiers(Set<String> sent) {
        // This checks the names in the sent set, not the values bound into the request record.
        if (!SentFields.sent(sent, "orderId") || !SentFields.sent(sent, "deliveryDate")) {
            throw new IllegalArgumentException("Новата заявка иска своето id (orderId) и ден на доставка "
                    + "(deliveryDate).");
        }
    }

    // ---- orders ---------------------------------------------------------------------------------

    @GetMapping("/orders")
    public WmsStoreFacingDtos.StoreOrdersResponse orders(@RequestParam(value = "status", required = false) String status,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // A null or blank status returns every order of the caller's store; any other value must
        // match an order's status exactly. The response also carries the next 7 delivery dates
        // still open.
        return service.list(user, status);
    }

    @GetMapping("/orders/{id}")
    public WmsDtos.OrderResponse order(@PathVariable("id") UUID id,
                                       @AuthenticationPrincipal AuthenticatedUser user) {
        // An order belonging to another store answers with the same not-found error as a missing
        // id.
        return service.get(user, id);
    }

    /** Replace the cart. A new order's delivery date comes with the request; an existing order's date
     *  can never change. */
    @PutMapping("/orders/{id}/lines")
    public WmsDtos.OrderResponse lines(@PathVariable("id") UUID id,
                                       @KeepsUnsent @Valid @RequestBody WmsStoreFacingDtos.StoreLinesRequest request,
                                       @AuthenticationPrincipal AuthenticatedUser user) {
        // For an existing order, a sent delivery date must equal the stored one, or the call fails
        // with a conflict. A new id needs both a date and lines, and a closed window throws the
        // cut-off exception handled below.
        return service.putLines(user, id, request, SentFields.current());
    }

    @PostMapping("/orders/{id}/submit")
    public WmsDtos.OrderResponse submit(@PathVariable("id") UUID id,
                                        @AuthenticationPrincipal AuthenticatedUser user) {
        // Submitting an OPEN order after its cut-off reaches the 409 handler below.
        return service.submit(user, id);
    }

    // ---- catalog --------------------------------------------------------------------------------

    @GetMapping("/catalog")
    public WmsStoreFacingDtos.CatalogResponse catalog(
            @RequestParam(value = "known", required = false) String knownVersion) {
        // No principal is taken, so every caller gets the same catalog. When known equals the
        // current version, the response omits the items.
        return service.catalog(knownVersion);
    }

    /**
     * This handler only catches exceptions thrown by this controller's own handler methods.
     */
    @ExceptionHandler(WmsCutoffPassedException.class)
    public ResponseEntity<Object> cutoffPassed(WmsCutoffPassedException e) {
        // LinkedHashMap keeps the JSON keys in the order they are inserted.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", Instant.now().toString());
        body.put("code", "CUTOFF_PASSED");
        body.put("message", e.getMessage());
        // The next date is null when the service found no open delivery day, for example when no
        // delivery weekday falls within its 56-day look-ahead.
        body.put("nextDeliveryDate", e.nextDeliveryDate() == null ? null : e.nextDeliveryDate().toString());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }
}
