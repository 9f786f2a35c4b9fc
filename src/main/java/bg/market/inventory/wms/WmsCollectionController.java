/*
 * Exposes two date-driven endpoints that pass the parsed date to the allocation service and return
 * its result unchanged. The GET gives a day's summary of requested against available quantities,
 * and the POST allocates quantities to that day's orders.
 */
package bg.market.inventory.wms;

import java.time.LocalDate;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/inventory/wms")
public class WmsCollectionController {

    private final WmsAllocationService service;

    public WmsCollectionController(WmsAllocationService service) {
        this.service = service;
    }

    /** Souhrn požadovaných a dostupných množství pro zvolený den. */
    @GetMapping("/collection")
    public WmsDtos.CollectionResponse collection(
            @RequestParam("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        // Spring binds date as a required ISO date, so a missing or badly formatted value is
        // rejected before this call.
        return service.collection(date);
    }

    /** Rozdělení množství na objednávky zvoleného dne. */
    @PostMapping("/allocations")
    public WmsDtos.AllocationResponse allocate(
            @RequestParam("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        return service.allocate(date);
    }
}
