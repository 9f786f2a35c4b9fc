/*
 * Exposes stock operations under /api/inventory as a Spring REST controller that binds path, query
 * and body values and hands each call to one of five services or, for downloads, to a service plus
 * a PDF generator. Handlers that change stock or stock-take state are guarded by method security,
 * either any authenticated user or the WAREHOUSE and ADMIN roles, and pass the acting user's full
 * name from the authenticated principal. Stock-take handlers cover the take's lifecycle: start,
 * count or import, adjust lines, submit, then the ADMIN-only take-over, return-to-counting and
 * complete steps, plus JSON, CSV and PDF reports and a printable count sheet. The return and
 * complete steps accept either a JSON body or query parameters, and two static helpers shorten
 * those parameters and turn phone-login names into a manager signature.
 */
package bg.market.inventory.controller;

import bg.market.inventory.domain.StockTake;
import bg.market.inventory.domain.StockTakeCode;
import bg.market.inventory.domain.StockTakeStatus;
import bg.market.inventory.dto.ArticleMovementsResponse;
import bg.market.inventory.dto.ArticleShrinkageHistoryResponse;
import bg.market.inventory.dto.BatchResponse;
import bg.market.inventory.dto.CompleteStockTakeRequest;
import bg.market.inventory.dto.CountableBatchResponse;
import bg.market.inventory.dto.CycleCountDueResponse;
import bg.market.inventory.dto.CycleCountStartRequest;
import bg.market.inventory.dto.DeadStockResponse;
import bg.market.inventory.dto.DeliveryIntakeRequest;
import bg.market.inventory.dto.DemandDtos;
import bg.market.inventory.dto.ExpiringBatchResponse;
import bg.market.inventory.dto.FrequentShrinkageAlertResponse;
import bg.market.inventory.dto.ProductionRecordResponse;
import bg.market.inventory.dto.ProductionRequest;
import bg.market.inventory.dto.ProductionResponse;
import bg.market.inventory.dto.ReorderSuggestionResponse;
import bg.market.inventory.dto.ReturnToCountingRequest;
import bg.market.inventory.dto.SaleDeductionRequest;
import bg.market.inventory.dto.SaleDeductionResponse;
import bg.market.inventory.dto.SaleReleaseRequest;
import bg.market.inventory.dto.SaleReturnRequest;
import bg.market.inventory.dto.SaleReturnSaleRequest;
import bg.market.inventory.dto.SaleReturnSaleResponse;
import bg.market.inventory.dto.ShrinkageSummaryResponse;
import bg.market.inventory.dto.StockDeductionRequest;
import bg.market.inventory.dto.StockLevelResponse;
import bg.market.inventory.dto.StockTakeCountRequest;
import bg.market.inventory.dto.StockTakeImportRequest;
import bg.market.inventory.dto.StockTakeImportResponse;
import bg.market.inventory.dto.StockTakeReportResponse;
import bg.market.inventory.dto.StockTakeResponse;
import bg.market.inventory.dto.StockTakeStartRequest;
import bg.market.inventory.dto.StockTakeSummaryResponse;
import bg.market.inventory.dto.TurnoverResponse;
import bg.market.inventory.dto.UpdateStockTakeLineRequest;
import bg.market.inventory.dto.ValuationResponse;
import bg.market.inventory.dto.WriteOffRequest;
import bg.market.inventory.pdf.StockTakeReportPdfGenerator;
import bg.market.inventory.pdf.StockTakeSheetPdfGenerator;
import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.security.UserRole;
import bg.market.inventory.service.DemandQueryService;
import bg.market.inventory.service.InventoryService;
import bg.market.inventory.service.ProductionService;
import bg.market.inventory.service.StockReportService;
import bg.market.inventory.service.StockTakeService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Складови операции: доставки, наличности, списания, производство, инвентаризации и справки.
 */
@RestController
@RequestMapping("/api/inventory")
public class InventoryController {

    /**
     * Handles deliveries, stock levels, sale deductions, releases, returns and write-offs; every
     * stock-changing call here passes the caller's full name as the actor.
     */
    private final InventoryService inventoryService;
    /**
     * Owns the stock-take lifecycle and the shrinkage history, alerts and summary; the CSV and
     * count-sheet downloads also use it to load the stock take.
     */
    private final StockTakeService stockTakeService;
    /**
     * Read-only reporting service behind the movements, turnover, valuation, dead-stock, expiring
     * and reorder endpoints.
     */
    private final StockReportService stockReportService;
    /**
     * Records production runs and returns their history; used by the two /production handlers.
     */
    private final ProductionService productionService;
    /**
     * Renders a StockTakeReportResponse into PDF bytes for the report download.
     */
    private final StockTakeReportPdfGenerator stockTakeReportPdfGenerator;
    /**
     * Renders a loaded StockTake entity into the PDF count sheet.
     */
    private final StockTakeSheetPdfGenerator stockTakeSheetPdfGenerator;
    /**
     * Serves the daily demand query.
     */
    private final DemandQueryService demandQueryService;

    /**
     * Constructor injection: Spring supplies all seven collaborators once, and the final fields
     * keep them fixed for the controller's lifetime.
     */
    public InventoryController(InventoryService inventoryService,
                               StockTakeService stockTakeService,
                               StockReportService stockReportService,
                               ProductionService productionService,
                               StockTakeReportPdfGenerator stockTakeReportPdfGenerator,
                               StockTakeSheetPdfGenerator stockTakeSheetPdfGenerator,
                               DemandQueryService demandQueryService) {
        this.inventoryService = inventoryService;
        this.stockTakeService = stockTakeService;
        this.stockReportService = stockReportService;
        this.productionService = productionService;
        this.stockTakeReportPdfGenerator = stockTakeReportPdfGenerator;
        this.stockTakeSheetPdfGenerator = stockTakeSheetPdfGenerator;
        this.demandQueryService = demandQueryService;
    }

    /**
     * Движения на артикул за период, по избор за обект.
     */
    @GetMapping("/articles/{articleId}/movements")
    public ArticleMovementsResponse getArticleMovements(@PathVariable("articleId") UUID articleId,
                                                        @RequestParam(value = "from", required = false)
                                                        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                                                        @RequestParam(value = "to", required = false)
                                                        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
                                                        @RequestParam(value = "locationId", required = false) UUID locationId) {
        // The optional from, to and locationId arrive as null when omitted, so any default period
        // or all-locations behaviour is decided by the service.
        return stockReportService.articleMovements(articleId, from, to, locationId);
    }

    /**
     * Оборот за период, по избор за обект.
     */
    @GetMapping("/reports/turnover")
    public TurnoverResponse getTurnover(@RequestParam(value = "from", required = false)
                                        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                                        @RequestParam(value = "to", required = false)
                                        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
                                        @RequestParam(value = "locationId", required = false) UUID locationId) {
        // Same optional-filter pattern as the movements endpoint: absent dates and location are
        // passed on as null.
        return stockReportService.turnover(from, to, locationId);
    }

    /**
     * Стойност на складовата наличност.
     */
    @GetMapping("/reports/valuation")
    public ValuationResponse getValuation(@RequestParam(value = "locationId", required = false) UUID locationId) {
        // A missing locationId is forwarded as null rather than being rejected.
        return stockReportService.valuation(locationId);
    }

    /**
     * Артикули без движение повече от {@code days} дни (по подразбиране 60).
     */
    @GetMapping("/reports/dead-stock")
    public DeadStockResponse getDeadStock(@RequestParam(value = "days", defaultValue = "60") int days,
                                          @RequestParam(value = "locationId", required = false) UUID locationId) {
        // days binds to a primitive int, so an omitted value becomes 60, while a non-numeric value
        // fails binding and Spring answers 400 before this line runs.
        return stockReportService.deadStock(days, locationId);
    }

    /**
     * Партиди с изтичаща годност. {@code days} — до колко дни напред (по подразбиране 7).
     */
    @GetMapping("/alerts/expiring")
    public List<ExpiringBatchResponse> getExpiring(@RequestParam(value = "days", defaultValue = "7") int days,
                                                   @RequestParam(value = "locationId", required = false) UUID locationId) {
        // With the default of 7, a call without parameters asks for batches expiring within the
        // next week across whatever locations the service covers when locationId is null.
        return stockReportService.expiring(days, locationId);
    }

    /**
     * Препоръки за пополнение.
     */
    @GetMapping("/reorder-suggestions")
    public List<ReorderSuggestionResponse> getReorderSuggestions(
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // Only the location filter is accepted; its absence is passed through as null.
        return stockReportService.reorderSuggestions(locationId);
    }

    /**
     * Дневно търсене за период, по избор за обект.
     */
    @GetMapping("/demand/daily")
    public DemandDtos.DailyDemand getDailyDemand(
            @RequestParam(value = "locationId", required = false) UUID locationId,
            @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Unlike the other period reports, from and to are required here, so a request missing
        // either one is rejected by Spring with 400 and never reaches the demand service.
        return demandQueryService.dailyDemand(locationId, from, to);
    }

    /**
     * Произвежда готов продукт — разрешено само на {@code ADMIN} и {@code WAREHOUSE}.
     */
    @PostMapping("/production")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<ProductionResponse> produce(
            @Valid @RequestBody ProductionRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 201 Created with the production result; the authenticated user's full name is
        // recorded as the producer.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(productionService.produce(request, user.fullName()));
    }

    /** История на произведеното за период. */
    @GetMapping("/production")
    public List<ProductionRecordResponse> productionHistory(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // No method-level role check applies to this read, and both period bounds may be null.
        return productionService.history(from, to);
    }

    /**
     * Регистрира доставка (приемане на наличности) — разрешено само на {@code ADMIN} и
     * {@code WAREHOUSE}.
     */
    @PostMapping("/deliveries")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<BatchResponse> recordDelivery(
            @Valid @RequestBody DeliveryIntakeRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Returns 201 with the created batch; the request body must pass bean validation first,
        // otherwise Spring answers 400 without calling the service.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(inventoryService.recordDelivery(request, user.fullName()));
    }

    /**
     * Наличност на артикул, по избор за обект.
     */
    @GetMapping("/articles/{articleId}/stock")
    public StockLevelResponse getStockLevel(@PathVariable("articleId") UUID articleId,
                                            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // A null locationId is passed as is, so the service decides whether that means all
        // locations.
        return inventoryService.getStockLevel(articleId, locationId);
    }

    /**
     * Списва наличности по продажба. Ревизията от заявката се запазва само когато извиква друга
     * услуга; при потребителска сесия се пренебрегва.
     */
    @PostMapping("/stock/deduct-sale")
    @PreAuthorize("isAuthenticated()")
    public SaleDeductionResponse deductSale(
            @Valid @RequestBody SaleDeductionRequest request,
            @AuthenticationPrincipal AuthenticatedUser user,
            @RequestAttribute(name = "bg.market.inventory.serviceCaller", required = false)
            String serviceCaller) {
        // Only the nullness of the serviceCaller attribute is tested: when it is absent the
        // request is replaced by its withoutRevision() form, and when it holds any value, even an
        // empty string, the request goes through unchanged.
        return inventoryService.deductSale(
                serviceCaller == null ? request.withoutRevision() : request, user.fullName());
    }

    /**
     * Освобождава списаното по продажба. Ревизията се третира както при {@code deductSale}.
     */
    @PostMapping("/stock/release-sale")
    @PreAuthorize("isAuthenticated()")
    public SaleDeductionResponse releaseSale(
            @Valid @RequestBody SaleReleaseRequest request,
            @AuthenticationPrincipal AuthenticatedUser user,
            @RequestAttribute(name = "bg.market.inventory.serviceCaller", required = false)
            String serviceCaller) {
        // Applies the same serviceCaller rule as deductSale, so the same client is treated the
        // same way on deduct and release.
        return inventoryService.releaseSale(
                serviceCaller == null ? request.withoutRevision() : request, user.fullName());
    }

    /**
     * Списва наличност на артикул.
     */
    @PostMapping("/deductions")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<InventoryService.Deduction> deductStock(
            @Valid @RequestBody StockDeductionRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 200 with the service's Deduction record, unlike the other stock writes here,
        // which return 201 or 204.
        return ResponseEntity.ok(
                inventoryService.deductStock(request, user.fullName()));
    }

    /**
     * Връща стока по продажба в наличност.
     */
    @PostMapping("/stock/return-sale")
    @PreAuthorize("isAuthenticated()")
    public SaleReturnSaleResponse returnSale(
            @Valid @RequestBody SaleReturnSaleRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Returns the service result directly with status 200; any authenticated user may call it.
        return inventoryService.returnSale(request, user.fullName());
    }

    /**
     * Регистрира връщане на продадена стока.
     */
    @PostMapping("/returns")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Void> recordSaleReturn(
            @Valid @RequestBody SaleReturnRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The service result, if any, is discarded; only success or failure reaches the client.
        inventoryService.recordSaleReturn(request, user.fullName());
        // 204 No Content signals success with an empty body.
        return ResponseEntity.noContent().build();
    }

    /**
     * Списване на стока — разрешено на {@code ADMIN} и {@code WAREHOUSE}.
     */
    @PostMapping("/write-offs")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<Void> writeOff(
            @Valid @RequestBody WriteOffRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Restricted to WAREHOUSE and ADMIN, with the user's full name recorded as the actor of
        // the write-off.
        inventoryService.writeOff(request, user.fullName());
        // Success is reported as 204 with no body, the same as recordSaleReturn.
        return ResponseEntity.noContent().build();
    }

    /**
     * История на липсите по артикул.
     */
    @GetMapping("/articles/{articleId}/shrinkage-history")
    public ArticleShrinkageHistoryResponse getShrinkageHistory(
            @PathVariable("articleId") UUID articleId) {
        // Delegates to the stock-take service because shrinkage is derived from stock-take results
        // rather than from stock movements.
        return stockTakeService.getShrinkageHistory(articleId);
    }

    /**
     * Артикули с чести липси.
     */
    @GetMapping("/alerts/frequent-shrinkage")
    public List<FrequentShrinkageAlertResponse> getFrequentShrinkageAlerts() {
        // Takes no parameters; the rule for what counts as frequent lives entirely in the service.
        return stockTakeService.findFrequentShrinkageAlerts();
    }

    /**
     * Обобщение на липсите и излишъците за период; {@code from}/{@code to} не са задължителни.
     */
    @GetMapping("/shrinkage/summary")
    public ShrinkageSummaryResponse getShrinkageSummary(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Both bounds are optional and forwarded as null when absent.
        return stockTakeService.shrinkageSummary(from, to);
    }

    /**
     * Започва инвентаризация на артикулите с чести липси.
     */
    @PostMapping("/stock-takes/from-shrinkage-alerts")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<StockTakeResponse> startStockTakeFromShrinkageAlerts(
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Creates a stock take from the current shrinkage alerts and answers 201; the request has
        // no body, only the authenticated user.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(stockTakeService.startStockTakeFromShrinkageAlerts(user.fullName()));
    }

    /**
     * Артикули, за които се дължи циклично преброяване.
     */
    @GetMapping("/stock-takes/cycle-count/due")
    public List<CycleCountDueResponse> cycleCountDue() {
        // Lists the articles due for cycle counting, as decided by the service; there are no
        // parameters to narrow it.
        return stockTakeService.cycleCountDue();
    }

    /**
     * Започва циклична инвентаризация; тялото на заявката не е задължително.
     */
    @PostMapping("/stock-takes/cycle-count")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<StockTakeResponse> startCycleCount(
            @RequestBody(required = false) CycleCountStartRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Because the body is optional, request may be null here, and the service must accept a
        // null request.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(stockTakeService.startCycleCount(request, user.fullName()));
    }

    /**
     * Започва нова инвентаризация.
     * POST {@code /api/inventory/stock-takes}
     */
    @PostMapping("/stock-takes")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<StockTakeResponse> startStockTake(
            @RequestBody StockTakeStartRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The body is required but not marked @Valid, so no bean validation runs before the
        // service call; a missing body is rejected by Spring with 400.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(stockTakeService.startStockTake(request, user.fullName()));
    }

    /**
     * Списък на инвентаризациите, по избор филтриран по статус и код.
     * GET {@code /api/inventory/stock-takes}
     */
    @GetMapping("/stock-takes")
    public List<StockTakeSummaryResponse> listStockTakes(
            @RequestParam(name = "status", required = false) StockTakeStatus status,
            @RequestParam(name = "code", required = false) String code) {
        // status binds by enum constant name, so an unknown value fails with 400; both filters may
        // be null to list without filtering.
        return stockTakeService.listStockTakes(status, code);
    }

    /**
     * Данни за една инвентаризация.
     * GET {@code /api/inventory/stock-takes/{stockTakeId}}
     */
    @GetMapping("/stock-takes/{stockTakeId}")
    public StockTakeResponse getStockTake(@PathVariable("stockTakeId") UUID stockTakeId) {
        // Returns the full stock-take view for the given id.
        return stockTakeService.getStockTake(stockTakeId);
    }

    /**
     * Записва преброено количество в инвентаризацията.
     * POST {@code /api/inventory/stock-takes/{stockTakeId}/counts}
     */
    @PostMapping("/stock-takes/{stockTakeId}/counts")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public StockTakeResponse recordCount(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @Valid @RequestBody StockTakeCountRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The last argument is true only for the ADMIN role; a WAREHOUSE user gets false, which
        // lets the service apply different rules to the two roles.
        return stockTakeService.recordCount(stockTakeId, request, user.fullName(),
                user.role() == UserRole.ADMIN);
    }

    /**
     * Импортира преброени количества в инвентаризацията.
     */
    @PostMapping("/stock-takes/{stockTakeId}/counts/import")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public StockTakeImportResponse importCounts(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @Valid @RequestBody StockTakeImportRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Bulk counterpart of recordCount, but no role flag is passed, only the user's full name.
        return stockTakeService.importCounts(stockTakeId, request, user.fullName());
    }

    /**
     * Партидите на артикул, които могат да се преброят в инвентаризацията.
     */
    @GetMapping("/stock-takes/{stockTakeId}/articles/{articleId}/batches")
    public List<CountableBatchResponse> countableBatches(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @PathVariable("articleId") UUID articleId) {
        // Lists the batches of one article that can be counted within the given stock take.
        return stockTakeService.countableBatches(stockTakeId, articleId);
    }

    /**
     * Нулира всички непреброени редове.
     */
    @PostMapping("/stock-takes/{stockTakeId}/zero-uncounted")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public StockTakeResponse zeroUncounted(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Acts on every line still without a count in this stock take and returns the updated
        // stock take.
        return stockTakeService.zeroUncounted(stockTakeId, user.fullName());
    }

    /**
     * Премахва непреброен ред от инвентаризацията.
     */
    @DeleteMapping("/stock-takes/{stockTakeId}/lines/{articleId}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public StockTakeResponse removeUncountedLine(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @PathVariable("articleId") UUID articleId) {
        // Unlike most writes, no user name is passed, so the removal is not attributed to a user
        // by this call.
        return stockTakeService.removeUncountedLine(stockTakeId, articleId);
    }

    /**
     * Коригира ред от инвентаризацията; променят се само изпратените полета.
     */
    @PatchMapping("/stock-takes/{stockTakeId}/lines/{articleId}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public StockTakeResponse updateLine(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @PathVariable("articleId") UUID articleId,
            @KeepsUnsent @Valid @RequestBody UpdateStockTakeLineRequest request) {
        // SentFields.current() is read while the same request is handled, after @KeepsUnsent has
        // marked the body, so the service gets both the values and the set of fields the client
        // actually sent.
        return stockTakeService.updateLine(stockTakeId, articleId, request,
                SentFields.current());
    }

    /**
     * Подаване за преглед — разрешено на {@code ADMIN} и {@code WAREHOUSE}.
     */
    @PostMapping("/stock-takes/{stockTakeId}/submit")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public StockTakeResponse submitForReview(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Records the submitting user's full name, unlike takeOver, which passes only the id.
        return stockTakeService.submitForReview(stockTakeId, user.fullName());
    }

    /**
     * Администраторът поема инвентаризацията.
     */
    @PostMapping("/stock-takes/{stockTakeId}/take-over")
    @PreAuthorize("hasRole('ADMIN')")
    public StockTakeResponse takeOver(
            @PathVariable("stockTakeId") UUID stockTakeId) {
        // ADMIN only, and the admin's name is not passed to the service.
        return stockTakeService.takeOver(stockTakeId);
    }

    /**
     * Връща инвентаризацията (или отделни артикули) за ново преброяване. Без тяло причината и
     * артикулите се вземат от параметрите на заявката.
     */
    @PostMapping("/stock-takes/{stockTakeId}/return-to-counting")
    @PreAuthorize("hasRole('ADMIN')")
    public StockTakeResponse returnToCounting(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @org.springframework.web.bind.annotation.RequestBody(required = false)
            @jakarta.validation.Valid ReturnToCountingRequest request,
            @org.springframework.web.bind.annotation.RequestParam(value = "reason", required = false)
            String reason,
            @org.springframework.web.bind.annotation.RequestParam(value = "articleId", required = false)
            List<java.util.UUID> articleIds,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // A JSON body takes priority and the query parameters are then ignored; without a body a
        // request is always built, even if reason and articleIds are both null, and only the query
        // reason is shortened, for example a 600-character reason keeps its first 500 characters.
        ReturnToCountingRequest asked = request != null ? request
                : new ReturnToCountingRequest(cut(reason, 500), articleIds);
        // The signature passed on is the signer() form of the admin's name, and the article list
        // may be null, for example when no articleId parameters are sent.
        return stockTakeService.returnToCounting(stockTakeId, asked.reason(),
                signer(user.fullName()),
                asked.articleIds());
    }

    /**
     * Приключва инвентаризацията — само за {@code ADMIN}. Без тяло данните на комисията се вземат
     * от параметрите на заявката.
     */
    @PostMapping("/stock-takes/{stockTakeId}/complete")
    @PreAuthorize("hasRole('ADMIN')")
    public StockTakeResponse completeStockTake(
            @PathVariable("stockTakeId") UUID stockTakeId,
            @org.springframework.web.bind.annotation.RequestBody(required = false)
            @jakarta.validation.Valid CompleteStockTakeRequest request,
            @org.springframework.web.bind.annotation.RequestParam(value = "orderNumber", required = false)
            String orderNumber,
            @org.springframework.web.bind.annotation.RequestParam(value = "commissionChairman", required = false)
            String commissionChairman,
            @org.springframework.web.bind.annotation.RequestParam(value = "commissionMembers", required = false)
            String commissionMembers,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Three cases: a body wins outright; with no body and all three parameters absent, null is
        // passed so the service handles an empty completion; otherwise a request is built from
        // truncated parameters, for example only orderNumber=X gives (X, null, null).
        CompleteStockTakeRequest asked = (request != null) ? request
                : (orderNumber != null || commissionChairman != null || commissionMembers != null)
                ? new CompleteStockTakeRequest(cut(orderNumber, 100), cut(commissionChairman, 255),
                        cut(commissionMembers, 500)) : null;
        // As with returnToCounting, the completing admin is recorded through signer(), so a phone
        // login is signed as the manager.
        return stockTakeService.completeStockTake(stockTakeId, asked, signer(user.fullName()));
    }

    /**
     * Потребител, влязъл с телефон, се подписва като управител с номера на телефона; останалите
     * се подписват с пълното си име.
     */
    static String signer(String fullName) {
        // Matching needs the exact prefix, including its colon and trailing space; the rest is
        // trimmed, so "Телефон:  123 " becomes "Управител (от телефона 123)", while null, or a
        // name without the prefix, is returned unchanged.
        return (fullName != null && fullName.startsWith(PHONE))
                ? "Управител (от телефона " + fullName.substring(PHONE.length()).trim() + ")"
                : fullName;
    }

    /**
     * Declared after signer but still usable there, because it is a static final constant that is
     * read only when the method runs.
     */
    private static final String PHONE = "Телефон: ";

    /**
     * Null-tolerant truncation to at most max characters, used to shorten the query parameters of
     * the ADMIN completion and return calls.
     */
    private static String cut(String s, int max) {
        // A string whose length equals max is kept whole; a longer one keeps its first max UTF-16
        // characters, and null stays null.
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Отчет за инвентаризацията.
     */
    @GetMapping("/stock-takes/{stockTakeId}/report")
    public StockTakeReportResponse getStockTakeReport(
            @PathVariable("stockTakeId") UUID stockTakeId) {
        // Returns the report as JSON; the PDF endpoint below builds its file from the same report
        // data.
        return stockTakeService.getStockTakeReport(stockTakeId);
    }

    /** PDF версия на отчета за инвентаризацията. */
    @GetMapping(value = "/stock-takes/{stockTakeId}/report/pdf",
            produces = org.springframework.http.MediaType.APPLICATION_PDF_VALUE)
    public org.springframework.http.ResponseEntity<byte[]> getStockTakeReportPdf(
            @PathVariable("stockTakeId") UUID stockTakeId) {
        // Loads the report once; the same object feeds both the PDF body and the download file
        // name.
        StockTakeReportResponse report = stockTakeService.getStockTakeReport(stockTakeId);
        // The PDF bytes are built fully in memory before the response starts.
        byte[] pdf = stockTakeReportPdfGenerator.generate(report);
        // The file name is the report's documentNumber passed through StockTakeCode.latin, with
        // .pdf appended, and is sent in an unquoted attachment header.
        return org.springframework.http.ResponseEntity.ok()
                .header(org.springframework.http.HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=" + StockTakeCode.latin(report.documentNumber()) + ".pdf")
                .contentType(org.springframework.http.MediaType.APPLICATION_PDF)
                .body(pdf);
    }

    /**
     * CSV версия на отчета за инвентаризацията, в UTF-8.
     */
    @GetMapping(value = "/stock-takes/{stockTakeId}/report/csv",
            produces = "text/csv")
    public org.springframework.http.ResponseEntity<byte[]> getStockTakeReportCsv(
            @PathVariable("stockTakeId") UUID stockTakeId) {
        // The CSV text comes from the service as a String and is encoded here rather than in the
        // service.
        String csv = stockTakeService.getStockTakeReportCsv(stockTakeId);
        // A second lookup loads the stock take only to derive its code, because the CSV string
        // carries no document number for the file name.
        String code = StockTakeCode.of(stockTakeService.findForSheet(stockTakeId));
        // The charset is set both on the Content-Type and in getBytes, so the header matches the
        // UTF-8 bytes actually sent.
        return org.springframework.http.ResponseEntity.ok()
                .header(org.springframework.http.HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=" + StockTakeCode.latin(code) + ".csv")
                .contentType(new org.springframework.http.MediaType("text", "csv",
                        java.nio.charset.StandardCharsets.UTF_8))
                .body(csv.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Печатен лист за преброяване на инвентаризацията.
     * <p>
     * GET {@code /api/inventory/stock-takes/{stockTakeId}/sheet/pdf}
     */
    @GetMapping(value = "/stock-takes/{stockTakeId}/sheet/pdf",
            produces = org.springframework.http.MediaType.APPLICATION_PDF_VALUE)
    public org.springframework.http.ResponseEntity<byte[]> getCountSheetPdf(
            @PathVariable("stockTakeId") UUID stockTakeId) {
        // Loads the stock-take entity itself, not a report, because the sheet generator works from
        // the entity.
        StockTake stockTake = stockTakeService.findForSheet(stockTakeId);
        // Renders the printable sheet into memory from the loaded entity.
        byte[] pdf = stockTakeSheetPdfGenerator.generate(stockTake);
        // The file name is count-sheet- followed by the latin form of the stock-take code, which
        // keeps sheet downloads apart from report files of the same take.
        return org.springframework.http.ResponseEntity.ok()
                .header(org.springframework.http.HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=count-sheet-"
                                + StockTakeCode.latin(StockTakeCode.of(stockTake)) + ".pdf")
                .contentType(org.springframework.http.MediaType.APPLICATION_PDF)
                .body(pdf);
    }
}
