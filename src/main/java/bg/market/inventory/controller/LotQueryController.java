package bg.market.inventory.controller;

import bg.market.inventory.dto.LotDtos;
import bg.market.inventory.service.LotQueryService;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Справки по партиди: партидите на артикул или документ, движенията на партида, отписванията и
 * движенията по документ. Ролите се проверяват в SecurityConfig.
 */
@RestController
@RequestMapping("/api/inventory")
public class LotQueryController {

    private final LotQueryService service;

    public LotQueryController(LotQueryService service) {
        this.service = service;
    }

    /** Партидите на артикул, по избор само за един обект. */
    @GetMapping("/articles/{articleId}/lots")
    public List<LotDtos.LotSummary> lotsOf(@PathVariable("articleId") UUID articleId,
                                           @RequestParam(value = "locationId", required = false) UUID locationId) {
        return service.lotsOf(articleId, locationId);
    }

    /** Партидите, заведени с една доставка. */
    @GetMapping("/documents/{documentId}/lots")
    public List<LotDtos.LotSummary> lotsOfDocument(@PathVariable("documentId") UUID documentId) {
        return service.lotsOfDocument(documentId);
    }

    /** Движенията на една партида, страница по страница. */
    @GetMapping("/batches/{batchId}/movements")
    public LotDtos.LotMovementPage movementsOf(@PathVariable("batchId") UUID batchId,
                                               @RequestParam(value = "page", defaultValue = "0") int page,
                                               @RequestParam(value = "size", defaultValue = "100") int size) {
        // Out-of-range page and size values are clamped by the service, not rejected here.
        return service.movementsOf(batchId, page, size);
    }

    /** Отписванията на артикул за период; двете дати са включени. */
    @GetMapping("/articles/{articleId}/write-offs")
    public List<LotDtos.WriteOffEntry> writeOffsOf(
            @PathVariable("articleId") UUID articleId,
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        return service.writeOffsOf(articleId, from, to);
    }

    /** Регистър на отписванията за период, по избор за обект. */
    @GetMapping("/write-offs")
    public List<LotDtos.WriteOffEntry> writeOffs(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // Omitted dates reach the service as null; it opens them to the current month.
        return service.writeOffs(from, to, locationId);
    }

    /** Движенията по един или повече документа ({@code ?reference=A&reference=B}). */
    @GetMapping("/movements")
    public List<LotDtos.LotMovement> movementsByReference(
            @RequestParam(value = "reference", required = false) List<String> references) {
        // Without any reference the list reaches the service as null and the answer is empty.
        return service.movementsByReference(references);
    }
}
