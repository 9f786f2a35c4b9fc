/*
 * REST endpoints under /api/inventory/wms for stores, per-article settings and store orders. Each
 * one delegates straight to either the store service or the order service and returns what it gets
 * back. Request bodies are bean-validated before any service call. The three PUT endpoints add
 * KeepsUnsent and SentFields.current() to the call, while the POST and GET endpoints pass only
 * their parameters.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * WMS: kmenová data obchodů, nastavení artiklů a objednávky obchodů.
 *
 * {@link KeepsUnsent} je jen u PUT (částečná aktualizace); PUT předává
 * službě i seznam odeslaných polí.
 */
@RestController
@RequestMapping("/api/inventory/wms")
public class WmsController {

    private final WmsStoreService storeService;
    private final WmsStoreOrderService orderService;

    public WmsController(WmsStoreService storeService, WmsStoreOrderService orderService) {
        this.storeService = storeService;
        this.orderService = orderService;
    }

    // ---- Stammdaten obchodů -----------------------------------------------

    @GetMapping("/stores")
    public List<WmsDtos.StoreResponse> stores() {
        return storeService.listStores();
    }

    @GetMapping("/stores/{id}")
    public WmsDtos.StoreResponse store(@PathVariable("id") UUID id) {
        return storeService.getStore(id);
    }

    @PostMapping("/stores")
    public ResponseEntity<WmsDtos.StoreResponse> createStore(@Valid @RequestBody WmsDtos.StoreRequest request) {
        // Answers 201 Created with the new store as the body, rather than the default 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(storeService.createStore(request));
    }

    @PutMapping("/stores/{id}")
    public WmsDtos.StoreResponse updateStore(
            @PathVariable("id") UUID id,
            @KeepsUnsent @Valid @RequestBody WmsDtos.StoreRequest request) {
        // Every field of StoreRequest is a wrapper type, so an omitted field and an explicit null
        // both arrive as null; the sent-field info passed here is what separates them.
        return storeService.updateStore(id, request, SentFields.current());
    }

    // ---- Per-article settings klíčované articleId -------------------------

    @GetMapping("/article-settings")
    public List<WmsDtos.ArticleSettingsResponse> articleSettings() {
        return storeService.listArticleSettings();
    }

    @PutMapping("/article-settings/{articleId}")
    public WmsDtos.ArticleSettingsResponse putArticleSettings(
            @PathVariable("articleId") UUID articleId,
            @KeepsUnsent @Valid @RequestBody WmsDtos.ArticleSettingsRequest request) {
        // The article id comes only from the path and the body carries just the order multiple, so
        // nothing in the body can point at a different article.
        return storeService.putArticleSettings(articleId, request, SentFields.current());
    }

    // ---- Objednávky obchodů -------------------------------

    @PostMapping("/orders")
    public ResponseEntity<WmsDtos.OrderResponse> createOrder(
            @Valid @RequestBody WmsDtos.CreateOrderRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The author passed to the service is the authenticated principal's full name, and the new
        // order comes back with status 201.
        return ResponseEntity
                .status(HttpStatus.CREATED)
                .body(orderService.create(request, user.fullName()));
    }

    @GetMapping("/orders")
    public List<WmsDtos.OrderResponse> orders(
            @RequestParam(value = "storeId", required = false) UUID storeId,
            @RequestParam(value = "deliveryDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate deliveryDate) {
        // Both filters are optional and arrive as null when omitted; the order service receives
        // them as they are.
        return orderService.list(storeId, deliveryDate);
    }

    @GetMapping("/orders/{id}")
    public WmsDtos.OrderResponse order(@PathVariable("id") UUID id) {
        return orderService.get(id);
    }

    @PutMapping("/orders/{id}/lines")
    public WmsDtos.OrderResponse replaceLines(
            @PathVariable("id") UUID id,
            @KeepsUnsent @Valid @RequestBody WmsDtos.LinesRequest request) {
        // The @Valid on LinesRequest.lines cascades into each LineRequest, so a line without
        // articleId is rejected before this call.
        return orderService.replaceLines(id, request, SentFields.current());
    }

    @PostMapping("/orders/{id}/submit")
    public WmsDtos.OrderResponse submit(@PathVariable("id") UUID id) {
        // Submit takes no body; only the order id from the path reaches the service.
        return orderService.submit(id);
    }
}
