/*
 * Serves REST endpoints for internal orders between locations and hands every operation to
 * InternalOrderService. The list, get and suggest reads take only ids and optional filters. The
 * create, transfer and cancel writes need the WAREHOUSE, ADMIN or CASHIER role and pass the
 * authenticated user's identity to the service. Create and transfer answer 201 Created.
 */
package bg.market.inventory.controller;

import bg.market.inventory.domain.InternalOrder;
import bg.market.inventory.dto.InternalOrderDtos;
import bg.market.inventory.dto.TransferDtos;
import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.InternalOrderService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/inventory/internal-orders")
public class InternalOrderController {

    private final InternalOrderService service;

    public InternalOrderController(InternalOrderService service) {
        this.service = service;
    }

    @GetMapping
    public List<InternalOrderDtos.InternalOrderResponse> list(
            @RequestParam(value = "locationId", required = false) UUID locationId,
            @RequestParam(value = "status", required = false) InternalOrder.Status status) {
        // Both filters are optional, and a missing one reaches the service as null. A status text
        // must match an InternalOrder.Status constant name, or binding fails before this method
        // runs.
        return service.list(locationId, status);
    }

    /**
     * The id must parse as a UUID. The literal "/suggest" mapping is more specific than "/{id}",
     * so GET /suggest reaches suggest and not this method.
     */
    @GetMapping("/{id}")
    public InternalOrderDtos.InternalOrderResponse get(@PathVariable("id") UUID id) {
        return service.get(id);
    }

    /**
     * Предложение за попълване на магазина от склада.
     */
    @GetMapping("/suggest")
    public InternalOrderDtos.CreateInternalOrderRequest suggest(
            @RequestParam("shopId") UUID shopId,
            @RequestParam("warehouseId") UUID warehouseId) {
        // The result has the shape of a create request, so a client can adjust it and post it to
        // create.
        return service.suggest(shopId, warehouseId);
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('WAREHOUSE','ADMIN','CASHIER')")
    public ResponseEntity<InternalOrderDtos.InternalOrderResponse> create(
            @Valid @RequestBody InternalOrderDtos.CreateInternalOrderRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The caller's full name, user id and role go to the service alongside the validated body.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(service.create(request, user.fullName(), user.userId(), user.role()));
    }

    @PostMapping("/{id}/transfer")
    @PreAuthorize("hasAnyRole('WAREHOUSE','ADMIN','CASHIER')")
    public ResponseEntity<TransferDtos.TransferResponse> makeTransfer(
            @PathVariable("id") UUID id,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Only the full name is forwarded here. The response body is the resulting transfer, not
        // the order.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.makeTransfer(id, user.fullName()));
    }

    @PostMapping("/{id}/cancel")
    @PreAuthorize("hasAnyRole('WAREHOUSE','ADMIN','CASHIER')")
    public InternalOrderDtos.InternalOrderResponse cancel(
            @PathVariable("id") UUID id,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 200 with the order the service returns after cancelling. It passes the same
        // identity fields as create.
        return service.cancel(id, user.fullName(), user.userId(), user.role());
    }
}
