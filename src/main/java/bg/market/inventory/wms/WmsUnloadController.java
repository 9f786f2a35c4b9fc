/*
 * Maps the unloading steps of a run to WmsUnloadService: unloading a stop with its discrepancies
 * and crates, the store's confirmation of that stop, completing the whole run, and reading a
 * store's crate balance. Every handler passes its path values, query values and authenticated user
 * through unchanged; only the unload handler rebuilds its body.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Разтоварването.
 *
 * <ul>
 *   <li>{@code POST /runs/{runId}/stops/{stopId}/unload} — разтоварване на спирката с разликите и
 *       кашоните.</li>
 *   <li>{@code POST /runs/{runId}/stops/{stopId}/confirm} — потвърждение от обекта.</li>
 *   <li>{@code POST /runs/{id}/complete} — приключване на курса.</li>
 *   <li>{@code GET  /crates/balance?storeId=} — баланс на кашоните на обекта.</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/inventory/wms")
public class WmsUnloadController {

    private final WmsUnloadService unloading;

    public WmsUnloadController(WmsUnloadService unloading) {
        this.unloading = unloading;
    }

    /**
     * When the body has no temperatureAtUnload key, a new request is built from the original's
     * discrepancies and crates lists, so only the temperature is replaced. When the key is
     * present, the request goes through untouched, even if its value is null.
     */
    @PostMapping("/runs/{runId}/stops/{stopId}/unload")
    public WmsUnloadDtos.UnloadResponse unload(
            @PathVariable("runId") UUID runId, @PathVariable("stopId") UUID stopId,
            @KeepsUnsent @Valid @RequestBody WmsUnloadDtos.UnloadRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Непратена температура се подава като null
        WmsUnloadDtos.UnloadRequest body = SentFields.sent(SentFields.current(), "temperatureAtUnload")
                ? request
                : new WmsUnloadDtos.UnloadRequest(null, request.discrepancies(), request.crates());
        return unloading.unload(runId, stopId, body, user);
    }

    /**
     * Takes no body; both the run id and the stop id identify the stop.
     */
    @PostMapping("/runs/{runId}/stops/{stopId}/confirm")
    public WmsUnloadDtos.ConfirmResponse confirm(
            @PathVariable("runId") UUID runId, @PathVariable("stopId") UUID stopId,
            @AuthenticationPrincipal AuthenticatedUser user) {
        return unloading.confirm(runId, stopId, user);
    }

    @PostMapping("/runs/{id}/complete")
    public WmsUnloadDtos.CompleteResponse complete(
            @PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        return unloading.complete(id, user);
    }

    /**
     * storeId is a required query parameter, so a call without it is rejected before the service
     * runs.
     */
    @GetMapping("/crates/balance")
    public List<WmsUnloadDtos.CrateBalance> crateBalance(
            @RequestParam("storeId") UUID storeId,
            @AuthenticationPrincipal AuthenticatedUser user) {
        return unloading.crateBalance(storeId, user);
    }
}
