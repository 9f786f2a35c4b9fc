/*
 * Drives stock transfers between locations through StockTransferService: listing, fetching,
 * creating, editing, sending, receiving and cancelling. It also renders a PDF transfer note with
 * TransferNotePdfGenerator from the same response object that get returns. The reads and the PDF
 * carry no role check here, while every state-changing endpoint requires WAREHOUSE or ADMIN and
 * passes the caller's full name to the service. The service decides which status changes are
 * allowed and in what order.
 */
package bg.market.inventory.controller;

import bg.market.inventory.domain.StockTransfer;
import bg.market.inventory.dto.TransferDtos;
import bg.market.inventory.pdf.TransferNotePdfGenerator;
import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.StockTransferService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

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
 * Прехвърляния на стока между складовите обекти: създаване, редакция, изпращане, приемане,
 * отмяна и товарителница в PDF.
 */
@RestController
@RequestMapping("/api/inventory/transfers")
public class TransferController {

    private final StockTransferService service;
    private final TransferNotePdfGenerator notes;

    public TransferController(StockTransferService service, TransferNotePdfGenerator notes) {
        this.service = service;
        this.notes = notes;
    }

    /** Прехвърлянията, по избор филтрирани по обект и статус. */
    @GetMapping
    public List<TransferDtos.TransferResponse> list(
            @RequestParam(value = "locationId", required = false) UUID locationId,
            @RequestParam(value = "status", required = false) StockTransfer.Status status) {
        // Both filters are optional and are null when absent; status must match a
        // StockTransfer.Status constant name, or Spring rejects the request with a 400.
        return service.list(locationId, status);
    }

    @GetMapping("/{id}")
    public TransferDtos.TransferResponse get(@PathVariable("id") UUID id) {
        return service.get(id);
    }

    /** Товарителницата на прехвърлянето в PDF. */
    @GetMapping(value = "/{id}/note/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> notePdf(@PathVariable("id") UUID id) {
        // The transfer is loaded first because its number names the file, and the same DTO is then
        // handed to the PDF generator, so the header and the content come from one read.
        TransferDtos.TransferResponse transfer = service.get(id);
        // The Cyrillic ПР is swapped for Latin PR to keep the filename ASCII, so a number such as
        // ПР-12 gives transfer-PR-12.pdf. The inline disposition asks the browser to show the PDF
        // rather than save it.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_PDF)
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "inline; filename=\"transfer-" + transfer.number().replace("ПР", "PR") + ".pdf\"")
                .body(notes.generate(transfer));
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<TransferDtos.TransferResponse> create(
            @Valid @RequestBody TransferDtos.CreateTransferRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 201 Created; the @Valid body is validated before the method runs, so a failing
        // request never reaches create.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.create(request, user.fullName()));
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public TransferDtos.TransferResponse update(@PathVariable("id") UUID id,
                                   @KeepsUnsent @Valid @RequestBody TransferDtos.CreateTransferRequest request,
                                   @AuthenticationPrincipal AuthenticatedUser user) {
        // Editing reuses CreateTransferRequest, so the same validation applies as on create, and
        // SentFields.current() is passed with the @KeepsUnsent body.
        return service.update(id, request, user.fullName(), SentFields.current());
    }

    @PostMapping("/{id}/send")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public TransferDtos.TransferResponse send(@PathVariable("id") UUID id,
                                 @AuthenticationPrincipal AuthenticatedUser user) {
        return service.send(id, user.fullName());
    }

    @PostMapping("/{id}/receive")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public TransferDtos.TransferResponse receive(@PathVariable("id") UUID id,
                                    @RequestBody(required = false) TransferDtos.ReceiveTransferRequest request,
                                    @AuthenticationPrincipal AuthenticatedUser user) {
        // The body is optional: a receive without a body reaches the service with a null request,
        // and the service decides how the received quantities are then taken.
        return service.receive(id, request, user.fullName());
    }

    @PostMapping("/{id}/cancel")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public TransferDtos.TransferResponse cancel(@PathVariable("id") UUID id,
                                   @AuthenticationPrincipal AuthenticatedUser user) {
        return service.cancel(id, user.fullName());
    }
}
