/*
 * Exposes two HTTP endpoints under /api/inventory that hand their inputs straight to services: a
 * read-only loss report built by LossReportService, and the creation of a write-off protocol by
 * WriteOffProtocolService from chosen write-off ids. Both endpoints are limited to the ADMIN and
 * WAREHOUSE roles. The controller keeps no state beyond the two injected services.
 */
package bg.market.inventory.controller;

import bg.market.inventory.dto.LossReportResponse;
import bg.market.inventory.service.LossReportService;
import bg.market.inventory.service.WriteOffProtocolService;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Преглед и съставяне на протоколи за бракувани количества ({@code /api/inventory/reports/losses},
 * {@code /write-offs/protocol}).
 */
@RestController
@RequestMapping("/api/inventory")
public class LossReportController {

    private final LossReportService lossReportService;
    private final WriteOffProtocolService protocolService;

    public LossReportController(LossReportService lossReportService,
                                WriteOffProtocolService protocolService) {
        this.lossReportService = lossReportService;
        this.protocolService = protocolService;
    }

    /**
     * All three filters are optional, and any one left out arrives as null at
     * LossReportService.losses, so that service decides how an open range or all locations is
     * treated. Dates must be ISO year-month-day text, or Spring rejects the request before the
     * method runs.
     */
    @GetMapping("/reports/losses")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public LossReportResponse losses(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return lossReportService.losses(from, to, locationId);
    }

    /**
     * Съставя протокол за бракуване от избраните отписвания.
     */
    @PostMapping("/write-offs/protocol")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public LossReportResponse.ProtocolResponse protocol(
            @RequestBody LossReportResponse.ProtocolRequest request) {
        // A null request becomes a null id list rather than a NullPointerException, which leaves
        // the empty case to assign.
        return protocolService.assign(request == null ? null : request.writeOffIds());
    }
}
