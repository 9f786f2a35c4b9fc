/*
 * Exposes order templates under /api/inventory/wms: create, read, update and delete for a store's
 * templates, plus two copy actions that build an order either from a template or from the store's
 * last order. Every method hands the path values, body and authenticated user to
 * WmsOrderTemplateService and only shapes the HTTP reply. For create, update and from-template,
 * SentFields.current() is read so that the service can tell which body keys were present.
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
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/inventory/wms")
public class WmsTemplateController {

    private final WmsOrderTemplateService service;

    public WmsTemplateController(WmsOrderTemplateService service) {
        this.service = service;
    }

    // ---- Шаблоните -------------------------------------------------------------------------

    @GetMapping("/stores/{storeId}/templates")
    public List<WmsTemplateDtos.TemplateResponse> templates(
            @PathVariable("storeId") UUID storeId, @AuthenticationPrincipal AuthenticatedUser user) {
        return service.list(storeId, user);
    }

    /** Създава шаблон; статусът на отговора идва от услугата. */
    @PostMapping("/stores/{storeId}/templates")
    public ResponseEntity<WmsTemplateDtos.TemplateResponse> createTemplate(
            @PathVariable("storeId") UUID storeId,
            @KeepsUnsent @Valid @RequestBody WmsTemplateDtos.TemplateRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The service returns a result whose template() becomes the body.
        // WmsOrderTemplateService.status derives the HTTP status from that same result, so the
        // status code is decided in the service, not here.
        var saved = service.create(storeId, request, SentFields.current(), user);
        return ResponseEntity.status(WmsOrderTemplateService.status(saved)).body(saved.template());
    }

    @GetMapping("/templates/{id}")
    public WmsTemplateDtos.TemplateResponse template(
            @PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        return service.get(id, user);
    }

    /**
     * Променя шаблона; на услугата се подава и кои полета са пратени.
     */
    @PutMapping("/templates/{id}")
    public WmsTemplateDtos.TemplateResponse updateTemplate(
            @PathVariable("id") UUID id,
            @KeepsUnsent @Valid @RequestBody WmsTemplateDtos.TemplateRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Unlike create, this returns the updated template as a plain body with the default
        // success status.
        return service.update(id, request, SentFields.current(), user);
    }

    /** Изтрива шаблона. */
    @DeleteMapping("/templates/{id}")
    public ResponseEntity<Void> deleteTemplate(
            @PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        // Responds 204 with no body once the service returns without throwing.
        service.delete(id, user);
        return ResponseEntity.noContent().build();
    }

    // ---- „От шаблона, за дата“ ----------------------------------------------------------------

    /**
     * Поръчка, копирана от шаблона. {@code orderId} от тялото се ползва само ако е пратен изрично.
     */
    @PostMapping("/orders/from-template/{templateId}")
    public WmsTemplateDtos.CopyResponse fromTemplate(
            @PathVariable("templateId") UUID templateId,
            @RequestParam(value = "date", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @KeepsUnsent @RequestBody WmsTemplateDtos.CopyRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // orderId is taken only when the body contains that key; otherwise null is passed. A
        // missing date query parameter also arrives as null, so both fallbacks are left to the
        // service.
        UUID orderId = SentFields.sent(SentFields.current(), "orderId") ? request.orderId() : null;
        return service.fromTemplate(templateId, date, orderId, user);
    }

    // ---- „Повтори последната“ -----------------------------------------------------------------

    /**
     * Поръчка, копирана от последната поръчка на обекта; {@code orderId} от тялото се подава на услугата.
     */
    @PostMapping("/orders/repeat-last")
    public WmsTemplateDtos.CopyResponse repeatLast(
            @RequestParam("storeId") UUID storeId,
            @RequestParam(value = "date", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @RequestBody WmsTemplateDtos.CopyRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The body is required here, and its orderId is passed as read. storeId comes from a
        // required query parameter rather than the path, and date stays optional.
        return service.repeatLast(storeId, date, request.orderId(), user);
    }
}
