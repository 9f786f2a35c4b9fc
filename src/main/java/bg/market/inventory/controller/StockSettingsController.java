/*
 * Serves per-article stock settings, their change history and the automatic minimums through
 * StockSettingsService, adding only request parsing and role checks. The reads have no
 * @PreAuthorize here, while the two PUT endpoints require WAREHOUSE or ADMIN. The settings update
 * forwards the caller's name, or null when no principal is bound, together with
 * SentFields.current() for the @KeepsUnsent request body.
 */
package bg.market.inventory.controller;

import bg.market.inventory.dto.ArticleStockSettingsResponse;
import bg.market.inventory.dto.AutoMinimumDtos;
import bg.market.inventory.dto.UpdateArticleStockSettingsRequest;
import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.StockSettingsService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Настройки за наличност по артикул и автоматичните минимуми. Записът е само за ролите
 * WAREHOUSE и ADMIN.
 */
@RestController
@RequestMapping("/api/inventory")
public class StockSettingsController {

    private final StockSettingsService service;

    public StockSettingsController(StockSettingsService service) {
        this.service = service;
    }

    @GetMapping("/articles/{articleId}/stock-settings")
    public ArticleStockSettingsResponse getStockSettings(@PathVariable("articleId") UUID articleId) {
        return service.get(articleId);
    }

    @PutMapping("/articles/{articleId}/stock-settings")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ArticleStockSettingsResponse updateStockSettings(
            @PathVariable("articleId") UUID articleId,
            @KeepsUnsent @Valid @RequestBody UpdateArticleStockSettingsRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Unlike the other controllers, this method tolerates a missing principal and passes a
        // null author instead of throwing a NullPointerException. SentFields.current() is read at
        // call time for this request and passed as the fourth argument.
        return service.update(articleId, request, user == null ? null : user.fullName(),
                SentFields.current());
    }

    // Историята на промените по настройките на артикула.
    @GetMapping("/articles/{articleId}/stock-settings/changes")
    public List<AutoMinimumDtos.Change> changes(@PathVariable("articleId") UUID articleId) {
        return service.changes(articleId);
    }

    @GetMapping("/stock-settings/changes")
    public List<AutoMinimumDtos.Change> recentChanges(
            @RequestParam(value = "limit", required = false, defaultValue = "200") int limit) {
        // Without a limit the service is asked for 200 entries; the value is not bounded here, so
        // zero or negative numbers reach recentChanges as given.
        return service.recentChanges(limit);
    }

    // Списък на автоматичните минимуми.
    @GetMapping("/auto-minimums")
    public List<AutoMinimumDtos.View> autoMinimums() {
        return service.list();
    }

    /**
     * Записва автоматично изчислените минимуми; без тяло се подава празен списък.
     */
    @PutMapping("/auto-minimums")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AutoMinimumDtos.Written writeAutoMinimums(@RequestBody(required = false) AutoMinimumDtos.Batch batch) {
        // A PUT with no body yields a null batch, which is replaced by the empty List.of(), so
        // writeAutomatic never gets a null batch from this endpoint.
        return service.writeAutomatic(batch == null ? List.of() : batch.items());
    }
}
