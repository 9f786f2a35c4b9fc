/*
 * REST endpoints under /api/inventory/wms for trucks, delivery runs, their stops, pallet loading
 * and the run load sheet. Each handler only binds the request and delegates: truck and run work
 * goes to WmsRunService, loading checks to WmsLoadingService, and PDF rendering to
 * WmsLoadSheetPdf. Update endpoints mark their bodies @KeepsUnsent and read SentFields.current()
 * for the same request, so the service gets the set of JSON fields the client actually sent.
 * Handlers that act for a person pass the authenticated principal on unchanged.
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
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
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
 * Камиони, курсове, спирки и товарене.
 */
@RestController
@RequestMapping("/api/inventory/wms")
public class WmsRunController {

    private final WmsRunService runs;
    private final WmsLoadingService loading;
    private final WmsLoadSheetPdf sheets;

    /**
     * All three collaborators are constructor-injected and final, so the controller holds no state
     * of its own between requests.
     */
    public WmsRunController(WmsRunService runs, WmsLoadingService loading,
                            WmsLoadSheetPdf sheets) {
        this.runs = runs;
        this.loading = loading;
        this.sheets = sheets;
    }

    @GetMapping("/trucks")
    public List<WmsRunDtos.TruckResponse> trucks() {
        return runs.trucks();
    }

    @PostMapping("/trucks")
    public ResponseEntity<WmsRunDtos.TruckResponse> createTruck(
            @Valid @RequestBody WmsRunDtos.TruckRequest request) {
        // Always answers 201 Created with the truck the service returns. @Valid rejects a plate
        // over 20 or a name over 80 characters before the service is called.
        return ResponseEntity.status(HttpStatus.CREATED).body(runs.createTruck(request));
    }

    @PutMapping("/trucks/{id}")
    public WmsRunDtos.TruckResponse updateTruck(@PathVariable("id") UUID id,
                                                @KeepsUnsent @Valid @RequestBody WmsRunDtos.TruckRequest request) {
        // The sent-field set tells the service which of plate, name and active were present in the
        // JSON. Without it, an omitted field and an explicit null both arrive as null.
        return runs.updateTruck(id, request, SentFields.current());
    }

    /**
     * Създаването е идемпотентно - нов курс връща 201, вече съществуващ - 200.
     */
    @PostMapping("/runs")
    public ResponseEntity<WmsRunDtos.RunResponse> createRun(
            @RequestBody WmsRunDtos.RunRequest request) {
        WmsRunService.Made made = runs.create(request);
        // made.created() picks the status, true gives 201 and false gives 200. The body is the run
        // either way.
        return ResponseEntity.status(made.created() ? HttpStatus.CREATED : HttpStatus.OK)
                             .body(made.run());
    }

    @PutMapping("/runs/{id}")
    public WmsRunDtos.RunResponse updateRun(@PathVariable("id") UUID id,
                                            @KeepsUnsent @RequestBody WmsRunDtos.RunRequest request) {
        // Unlike updateTruck there is no @Valid here, so no bean validation runs on the run
        // request.
        return runs.update(id, request, SentFields.current());
    }

    @GetMapping("/runs")
    public List<WmsRunDtos.RunResponse> runs(
            @RequestParam("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The date parameter is required and parsed as an ISO yyyy-MM-dd date. A missing or
        // malformed value fails binding before the service is reached.
        return runs.list(date, user);
    }

    @GetMapping("/runs/{id}")
    public WmsRunDtos.RunResponse run(@PathVariable("id") UUID id,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        return runs.get(id, user);
    }

    /**
     * Заменя всички спирки на курса с изпратения списък.
     */
    @PutMapping("/runs/{id}/stops")
    public WmsRunDtos.RunResponse replaceStops(@PathVariable("id") UUID id,
                                               @KeepsUnsent @RequestBody List<WmsRunDtos.StopRequest> stops,
                                               @AuthenticationPrincipal AuthenticatedUser user) {
        SentFields.current(); // изпратените полета не се ползват тук
        // The whole list goes to the service together with the caller. An empty list is passed on
        // as it is.
        return runs.replaceStops(id, stops, user);
    }

    /**
     * Поемане на курса; само за администратор.
     */
    @PostMapping("/runs/{id}/take-over")
    @PreAuthorize("hasRole('ADMIN')")
    public WmsRunDtos.TakeOverResponse takeOver(@PathVariable("id") UUID id) {
        // @PreAuthorize rejects callers without the ADMIN role before this line runs. No principal
        // is passed, so the service works from the run id alone.
        return runs.takeOver(id);
    }

    /**
     * Товари палет на спирката. Температурата се взема само ако е изпратена.
     */
    @PostMapping("/runs/{runId}/stops/{stopId}/load")
    public WmsRunDtos.LoadResponse load(@PathVariable("runId") UUID runId,
                                        @PathVariable("stopId") UUID stopId,
                                        @KeepsUnsent @RequestBody WmsRunDtos.LoadRequest request,
                                        @AuthenticationPrincipal AuthenticatedUser user) {
        // If temperatureAtLoad was absent from the JSON, the request is rebuilt with only the
        // pallet id and a null temperature. If it was sent, the original request goes on
        // unchanged, including an explicit null.
        WmsRunDtos.LoadRequest body = SentFields.sent(SentFields.current(), "temperatureAtLoad")
                ? request
                : new WmsRunDtos.LoadRequest(request.palletId(), null);
        return loading.load(runId, stopId, body, user);
    }

    /**
     * Товарителният лист на курса като PDF.
     */
    @GetMapping("/runs/{id}/load-sheet.pdf")
    public ResponseEntity<byte[]> loadSheet(@PathVariable("id") UUID id) {
        // The service assembles the sheet data for the run id and WmsLoadSheetPdf renders it to
        // bytes. No principal is passed on this path.
        byte[] pdf = sheets.generate(runs.loadSheet(id));
        // Inline disposition lets browsers display the PDF instead of forcing a download. The
        // suggested file name embeds the run UUID.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "inline; filename=\"tovaren-list-" + id + ".pdf\"")
                .contentType(MediaType.APPLICATION_PDF)
                .body(pdf);
    }

    /** Проверка на палета за товарене. */
    @GetMapping("/pallets/{id}/load-check")
    public WmsRunDtos.LoadCheck loadCheck(@PathVariable("id") UUID id,
                                          @AuthenticationPrincipal AuthenticatedUser user) {
        // Passes the pallet id and caller to the loading service, which returns the doubled flag
        // and the per-article comparison.
        return loading.check(id, user);
    }

    /** Отменя двойното товарене на палета. */
    @PostMapping("/pallets/{id}/undo-double")
    public WmsRunDtos.LoadCheck undoDouble(@PathVariable("id") UUID id,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        // Returns the pallet's check as it stands after the undo.
        return loading.undoDouble(id, user);
    }

    /** Двойно товарените палети за деня. */
    @GetMapping("/loading/doubled")
    public List<WmsRunDtos.LoadCheck> doubled(
            @RequestParam("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        // Lists the doubled pallets for one ISO date, with no principal passed.
        return loading.doubled(date);
    }
}
