package bg.market.inventory.controller;

import bg.market.inventory.service.ControlSignalService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контролни сигнали за период ({@code /api/inventory/alerts/control-signals}), по избор с праг и
 * обект.
 */
@RestController
@RequestMapping("/api/inventory/alerts")
public class ControlSignalController {

    private final ControlSignalService service;

    public ControlSignalController(ControlSignalService service) {
        this.service = service;
    }

    @GetMapping("/control-signals")
    public List<ControlSignalService.Signal> signals(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "limit", required = false) BigDecimal limit,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // All four filters are optional. A missing limit falls back to the configured threshold
        // in the service.
        return service.signals(from, to, limit, locationId);
    }
}
