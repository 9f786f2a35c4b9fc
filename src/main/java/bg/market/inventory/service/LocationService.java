/*
 * Manages locations, meaning the warehouse and the shops: listing, lookup, creation, editing, and
 * turning a location off and on. Other services call requireActive and nameOf, both of which map a
 * null id to the default location through Locations.resolve. Codes go through clean before the
 * case-insensitive uniqueness check. Deactivation keeps the record but refuses the default
 * location and any location still holding active stock.
 */
package bg.market.inventory.service;

import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.domain.Location;
import bg.market.inventory.domain.LocationKind;
import bg.market.inventory.dto.LocationDtos;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.LocationRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Обектите: складът и магазините.
 */
@Service
public class LocationService {

    private final LocationRepository locations;
    private final BatchRepository batches;

    public LocationService(LocationRepository locations, BatchRepository batches) {
        this.locations = locations;
        this.batches = batches;
    }

    @Transactional(readOnly = true)
    public List<LocationDtos.LocationResponse> list(boolean includeInactive) {
        // With inactive locations included, active ones come first, then all are sorted by name.
        List<Location> all = includeInactive
                ? locations.findAllByOrderByActiveDescNameAsc()
                : locations.findByActiveTrueOrderByName();
        return all.stream().map(LocationService::toResponse).toList();
    }

    @Transactional(readOnly = true)
    public LocationDtos.LocationResponse get(UUID id) {
        return toResponse(findOrThrow(id));
    }

    /**
     * Активен обект или отказ. Без обект се взима обектът по подразбиране.
     */
    @Transactional(readOnly = true)
    public Location requireActive(UUID locationId) {
        Location location = findOrThrow(Locations.resolve(locationId));
        if (!location.isActive()) {
            throw new IllegalArgumentException("Обект „" + location.getName()
                    + "“ е спрян - избери друг обект.");
        }
        return location;
    }

    /** Име за показване на обект; за липсващ обект - заместващ текст. */
    @Transactional(readOnly = true)
    public String nameOf(UUID locationId) {
        // Unlike requireActive, this never throws and also returns names of inactive locations.
        return locations.findById(Locations.resolve(locationId))
                .map(Location::getName)
                .orElse("(няма такъв обект)");
    }

    @Transactional
    public LocationDtos.LocationResponse create(LocationDtos.LocationRequest request) {
        // The code is normalised before the lookup, so " m2 " collides with an existing "M2".
        String code = clean(request.code());
        Optional<Location> taken = locations.findByCodeIgnoreCase(code);
        if (taken.isPresent()) {
            throw new IllegalArgumentException("Вече има обект с код „"
                    + taken.get().getCode() + "“ - " + taken.get().getName() + ".");
        }
        // A missing kind defaults to SHOP, and a blank address is stored as null.
        Location location = Location.builder()
                .code(code)
                .name(request.name().trim())
                .kind(request.kind() == null ? LocationKind.SHOP : request.kind())
                .address(blankToNull(request.address()))
                .build();
        return toResponse(locations.save(location));
    }

    @Transactional
    public LocationDtos.LocationResponse update(UUID id, LocationDtos.LocationRequest request) {
        // No set of sent fields is passed; SentFields.sent then decides whether the address
        // changes.
        return update(id, request, null);
    }

    /** Адресът се променя само ако е сред изпратените полета. */
    @Transactional
    public LocationDtos.LocationResponse update(UUID id, LocationDtos.LocationRequest request, Set<String> sent) {
        Location location = findOrThrow(id);
        String code = clean(request.code());
        Optional<Location> taken = locations.findByCodeIgnoreCase(code);
        // A match on the location itself is allowed, so keeping its code or changing only its
        // letter case passes.
        if (taken.isPresent() && !taken.get().getId().equals(id)) {
            throw new IllegalArgumentException("Вече има обект с код „"
                    + taken.get().getCode() + "“ - " + taken.get().getName() + ".");
        }
        location.setCode(code);
        location.setName(request.name().trim());
        // A null kind keeps the current kind instead of resetting it to SHOP as create does.
        if (request.kind() != null) {
            location.setKind(request.kind());
        }
        if (SentFields.sent(sent, "address")) {
            location.setAddress(blankToNull(request.address()));
        }
        return toResponse(locations.save(location));
    }

    /**
     * Спиране на обект.
     *
     * Обектът не се изтрива, само се маркира като неактивен. Обектът по
     * подразбиране и обект с активна наличност не могат да се спрат.
     */
    @Transactional
    public LocationDtos.LocationResponse deactivate(UUID id) {
        Location location = findOrThrow(id);
        // This check comes after the lookup, so an unknown id reports not-found first.
        if (Locations.DEFAULT.equals(id)) {
            throw new IllegalArgumentException("Първият обект не може да се спре - преименувай го, ако трябва.");
        }
        // Only ACTIVE batches with remaining quantity above zero block deactivation; emptied or
        // non-active batches do not.
        if (batches.existsByLocationIdAndStatusAndRemainingQuantityGreaterThan(
                id, BatchStatus.ACTIVE, BigDecimal.ZERO)) {
            throw new IllegalArgumentException("В „" + location.getName()
                    + "“ още има наличност - прехвърли я или я бракувай, преди да го спреш.");
        }
        location.setActive(false);
        return toResponse(locations.save(location));
    }

    @Transactional
    public LocationDtos.LocationResponse activate(UUID id) {
        // Activation has no checks, so calling it on an active location just saves it again.
        Location location = findOrThrow(id);
        location.setActive(true);
        return toResponse(locations.save(location));
    }

    private Location findOrThrow(UUID id) {
        return locations.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Обектът не е намерен: " + id));
    }

    private static String clean(String code) {
        // Uppercasing uses toUpperCase() with no explicit locale. An empty code after trimming is
        // refused, and a longer code is cut to 20 characters; " m2 " becomes "M2".
        String c = code == null ? "" : code.trim().toUpperCase();
        if (c.isEmpty()) {
            throw new IllegalArgumentException("Кодът на обекта е задължителен - напр. СКЛАД или М2.");
        }
        return c.length() > 20 ? c.substring(0, 20) : c;
    }

    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    /**
     * Being static lets list map with a method reference. The default flag comes from comparing
     * the id with Locations.DEFAULT.
     */
    static LocationDtos.LocationResponse toResponse(Location l) {
        return new LocationDtos.LocationResponse(l.getId(), l.getCode(), l.getName(), l.getKind(),
                l.getKind().label(), l.getAddress(), l.isActive(),
                Locations.DEFAULT.equals(l.getId()), l.getCreatedAt());
    }
}
