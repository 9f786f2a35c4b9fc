/*
 * Exposes location management over HTTP under /api/inventory/locations and hands each request
 * straight to LocationService, which does the work and builds the response objects. Reads list
 * locations or fetch one by id. Writes create, update, deactivate or reactivate a location. The
 * controller keeps no state of its own beyond the injected service.
 */
package bg.market.inventory.controller;

import bg.market.inventory.dto.LocationDtos;
import bg.market.inventory.service.LocationService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Обектите: списък, създаване, редакция, спиране и пускане. Ролите се проверяват в SecurityConfig.
 */
@RestController
@RequestMapping("/api/inventory/locations")
public class LocationController {

    /**
     * Injected through the constructor and never reassigned, so every handler works through the
     * same service.
     */
    private final LocationService service;

    public LocationController(LocationService service) {
        this.service = service;
    }

    /** Активните обекти; с {@code includeInactive=true} - и спрените. */
    @GetMapping
    public List<LocationDtos.LocationResponse> list(
            @RequestParam(value = "includeInactive", defaultValue = "false") boolean includeInactive) {
        return service.list(includeInactive);
    }

    /**
     * A path id that is not a valid UUID fails Spring's conversion, so the request never reaches
     * the service.
     */
    @GetMapping("/{id}")
    public LocationDtos.LocationResponse get(@PathVariable("id") UUID id) {
        return service.get(id);
    }

    @PostMapping
    public ResponseEntity<LocationDtos.LocationResponse> create(
            @Valid @RequestBody LocationDtos.LocationRequest request) {
        // A successful create answers 201 Created.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.create(request));
    }

    @PutMapping("/{id}")
    public LocationDtos.LocationResponse update(@PathVariable("id") UUID id,
                                                @KeepsUnsent @Valid @RequestBody LocationDtos.LocationRequest request) {
        // SentFields.current() travels with the @KeepsUnsent body, so an address left out of the
        // body keeps its stored value.
        return service.update(id, request, SentFields.current());
    }

    /**
     * Deactivate and activate are separate POST actions rather than field updates, and each
     * returns the location as the service leaves it.
     */
    @PostMapping("/{id}/deactivate")
    public LocationDtos.LocationResponse deactivate(@PathVariable("id") UUID id) {
        return service.deactivate(id);
    }

    @PostMapping("/{id}/activate")
    public LocationDtos.LocationResponse activate(@PathVariable("id") UUID id) {
        return service.activate(id);
    }
}
