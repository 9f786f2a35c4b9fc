/*
 * Manages delivery trucks and runs: it creates and edits trucks, creates runs idempotently by id,
 * merges a run's planned stops, moves a run onto this node, and builds the printable load sheet.
 * Most run operations end in toResponse, which rebuilds the full run view from its stops, load
 * records, pallets, stores and delivery discrepancies. Reads and edits of a run's stops go through
 * runAccess and the per-store access check, while create, update and takeOver look the run up
 * directly. The node identity is stamped on new runs, replaced by takeOver, and compared in every
 * response to flag whether the run is held here.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.DocumentCodes;
import bg.market.replication.NodeIdentity;
import bg.market.replication.SentFields;

import feign.FeignException;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Trucks, runs, their stops, and what was loaded onto them. {@code create} is idempotent on the
 * run id; {@code replaceStops} merges by stop id; {@code takeOver} moves the run to this node.
 */
@Service
public class WmsRunService {

    private final WmsTruckRepository trucks;
    private final WmsRunRepository runs;
    private final WmsRunStopRepository stops;
    /**
     * Load records that tie a pallet to a stop; any of them on a run freezes its stop list, and
     * they supply the loaded pallets in each stop response.
     */
    private final WmsRunStopPalletRepository loads;
    private final WmsPalletRepository pallets;
    private final WmsStoreRepository stores;
    private final WmsStoreAccess access;
    /**
     * Supplies the per-pallet loading warning and, in unloadWarning, the per-article quantities
     * loaded onto a pallet.
     */
    private final WmsLoadCheck loadCheck;
    private final WmsPalletLineRepository palletLines;
    private final WmsProductClient products;
    private final WmsDeliveryDiscrepancyRepository discrepancies;
    /**
     * Identity of the node this service runs on.
     */
    private final NodeIdentity node;
    private final WmsRunAccess runAccess;

    /**
     * Read only in create to stamp createdAt; setClock can swap it, for example for a fixed clock.
     */
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    public WmsRunService(
            WmsTruckRepository trucks,
            WmsRunRepository runs,
            WmsRunStopRepository stops,
            WmsRunStopPalletRepository loads,
            WmsPalletRepository pallets,
            WmsStoreRepository stores,
            WmsStoreAccess access,
            WmsLoadCheck loadCheck,
            WmsPalletLineRepository palletLines,
            WmsProductClient products,
            WmsDeliveryDiscrepancyRepository discrepancies,
            NodeIdentity node,
            WmsRunAccess runAccess) {
        this.runAccess = runAccess;
        this.discrepancies = discrepancies;
        this.trucks = trucks;
        this.runs = runs;
        this.stops = stops;
        this.loads = loads;
        this.pallets = pallets;
        this.stores = stores;
        this.access = access;
        this.loadCheck = loadCheck;
        this.palletLines = palletLines;
        this.products = products;
        this.node = node;
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    // --- trucks ---

    @Transactional(readOnly = true)
    public List<WmsRunDtos.TruckResponse> trucks() {
        // Sorted by plate, with the id as tiebreak so trucks sharing a plate still come back in a
        // stable order.
        return trucks.findAllByOrderByPlateAscIdAsc().stream()
                .map(WmsRunService::toResponse)
                .toList();
    }

    /**
     * The plate is required and trimmed, a blank name is stored as null, and a missing active flag
     * means active: null gives true, false stays false.
     */
    @Transactional
    public WmsRunDtos.TruckResponse createTruck(WmsRunDtos.TruckRequest request) {
        WmsTruck truck = new WmsTruck();
        truck.setPlate(plate(request.plate()));
        truck.setName(blankToNull(request.name()));
        truck.setActive(request.active() == null || request.active());
        return toResponse(trucks.save(truck));
    }

    @Transactional
    public WmsRunDtos.TruckResponse updateTruck(
            UUID id, WmsRunDtos.TruckRequest request, java.util.Set<String> sent) {
        // Only fields named in sent change; a sent blank plate throws, a sent blank name clears
        // the name, and a sent null active is ignored so the flag can never become null.
        WmsTruck truck = trucks.findById(id).orElseThrow(
                () -> new NoSuchElementException("Няма такъв камион: " + id));
        if (SentFields.sent(sent, "plate")) {
            truck.setPlate(plate(request.plate()));
        }
        if (SentFields.sent(sent, "name")) {
            truck.setName(blankToNull(request.name()));
        }
        if (SentFields.sent(sent, "active") && request.active() != null) {
            truck.setActive(request.active());
        }
        return toResponse(trucks.save(truck));
    }

    // --- runs ---

    /** Whether this call created the run (true) or replayed one that already existed (false). */
    public record Made(WmsRunDtos.RunResponse run, boolean created) {}

    /**
     * A replay with an existing id and the same date returns the stored run unchanged without
     * comparing truck, driver or international flag; the same id with another date is a conflict.
     * A new run starts PLANNED, held by this node.
     */
    @Transactional
    public Made create(WmsRunDtos.RunRequest request) {
        // The id is the idempotency key and the date is what a replay is checked against, so
        // neither may be missing.
        if (request.id() == null || request.date() == null) {
            throw new IllegalArgumentException("Курсът трябва да носи id и date.");
        }
        Optional<WmsRun> existing = runs.findById(request.id());
        if (existing.isPresent()) {
            if (!existing.get().getDeliveryDate().equals(request.date())) {
                throw new WmsConflictException("Курс с това id е за друг ден.");
            }
            return new Made(toResponse(existing.get()), false);
        }
        // The truck must exist before the run refers to it.
        checkTruck(request.truckId());
        WmsRun run = new WmsRun();
        run.setId(request.id());
        run.setDeliveryDate(request.date());
        run.setTruckId(request.truckId());
        run.setDriverUserId(request.driverUserId());
        run.setInternational(Boolean.TRUE.equals(request.international()));
        run.setStatus(WmsRun.Status.PLANNED.name());
        // The creating node holds the run until takeOver moves it.
        run.setNodeId(node.nodeId());
        run.setCreatedAt(clock.instant());
        return new Made(toResponse(runs.save(run)), true);
    }

    /**
     * Partial update driven by sent: a sent null truckId or driverUserId clears it, since
     * checkTruck accepts null, while a sent null international is ignored. Date and status are not
     * changed here.
     */
    @Transactional
    public WmsRunDtos.RunResponse update(
            UUID id, WmsRunDtos.RunRequest request, java.util.Set<String> sent) {
        WmsRun run = run(id);
        if (SentFields.sent(sent, "truckId")) {
            checkTruck(request.truckId());
            run.setTruckId(request.truckId());
        }
        if (SentFields.sent(sent, "driverUserId")) {
            run.setDriverUserId(request.driverUserId());
        }
        if (SentFields.sent(sent, "international") && request.international() != null) {
            run.setInternational(request.international());
        }
        return toResponse(runs.save(run));
    }

    /**
     * All runs of the date are read in createdAt, then id order, and filtered in memory by
     * runAccess, so the order survives the filter.
     */
    @Transactional(readOnly = true)
    public List<WmsRunDtos.RunResponse> list(LocalDate date, AuthenticatedUser user) {
        // Only the runs this user may see.
        return runs.findByDeliveryDateOrderByCreatedAtAscIdAsc(date).stream()
                .filter(r -> runAccess.his(r, user))
                .map(this::toResponse)
                .toList();
    }

    @Transactional(readOnly = true)
    public WmsRunDtos.RunResponse get(UUID id, AuthenticatedUser user) {
        // checkOwn's result is what gets rendered, so a run the user may not own never reaches
        // toResponse.
        return toResponse(runAccess.checkOwn(run(id), user));
    }

    @Transactional
    public WmsRunDtos.RunResponse replaceStops(
            UUID id, List<WmsRunDtos.StopRequest> wanted, AuthenticatedUser user) {
        // Order matters: ownership, then the loaded check, then validation of every entry, and
        // writes only after all of that passes, so a bad entry leaves the stops untouched.
        WmsRun run = runAccess.checkOwn(run(id), user);

        // With no current stops nothing can be loaded, and the existence query with an empty id
        // list is skipped.
        List<WmsRunStop> current = stops.findByRunIdOrderBySequenceAscIdAsc(id);
        // Once anything is loaded onto one of the stops, the stop list can no longer change.
        if (!current.isEmpty()
                && loads.existsByStopIdIn(current.stream().map(WmsRunStop::getId).toList())) {
            throw new WmsConflictException("От курса вече е товарено - спирките не се сменят.");
        }

        // Stop ids come from (run, store), so two entries for one store would resolve to the same
        // row; the set rejects the second. Sequence values are not checked for uniqueness, and
        // equal ones are ordered by id when read back.
        java.util.Set<UUID> seen = new java.util.HashSet<>();
        for (WmsRunDtos.StopRequest stop : wanted) {
            if (stop.storeId() == null || stop.sequence() == null) {
                throw new IllegalArgumentException(
                        "Всяка спирка трябва да носи storeId и sequence.");
            }
            if (!seen.add(stop.storeId())) {
                throw new IllegalArgumentException("Магазин " + stop.storeId()
                        + " е два пъти в курса - един магазин, една спирка.");
            }
            // The user must have access to every store on the run.
            access.checkOwn(stop.storeId(), user);
        }

        // Current stops keyed by id; whatever is left in this map after matching is deleted.
        java.util.Map<UUID, WmsRunStop> byId = current.stream()
                .collect(java.util.stream.Collectors.toMap(WmsRunStop::getId,
                        java.util.function.Function.identity()));
        for (WmsRunDtos.StopRequest stop : wanted) {
            // The same store always yields the same stop id, so a kept store keeps its row and its
            // load and unload facts, and only the sequence changes. Example: current A at 1 and B
            // at 2, wanted B at 1 and C at 2, gives B updated to 1, C inserted, and A deleted.
            UUID stopId = WmsRunStop.idFor(id, stop.storeId());
            WmsRunStop row = byId.remove(stopId);
            if (row == null) {
                row = new WmsRunStop();
                row.setId(stopId);
                row.setRunId(id);
                row.setStoreId(stop.storeId());
            }
            row.setSequence(stop.sequence());
            stops.save(row);
        }
        // What remains was removed from the plan.
        stops.deleteAll(byId.values());
        // Writes the pending inserts, updates and deletes before toResponse reads the stops back,
        // so constraint failures surface inside this call.
        stops.flush();
        return toResponse(run);
    }

    /**
     * Pull the run onto this node. Only the run's node id changes; the message states where it
     * was before.
     */
    @Transactional
    public WmsRunDtos.TakeOverResponse takeOver(UUID id) {
        WmsRun run = run(id);
        String before = run.getNodeId();
        // Saves only when the node really changes; taking over a run already held here writes
        // nothing.
        if (!node.nodeId().equals(before)) {
            run.setNodeId(node.nodeId());
            run = runs.save(run);
        }
        // The message says whether the run was already here; when it moved, it names the previous
        // node unless that value was null or blank.
        String message = node.nodeId().equals(before)
                ? "Курсът вече се води на този компютър (" + node.nodeId() + ")."
                : "Курсът се води вече на този компютър (" + node.nodeId()
                        + ") - товари се оттук" + (before != null && !before.isBlank()
                        ? ", не от " + before + "." : ".");
        return new WmsRunDtos.TakeOverResponse(toResponse(run), message);
    }

    /** The run's load sheet: stops, then pallets, then what is on them. */
    @Transactional(readOnly = true)
    public WmsLoadSheetPdf.Sheet loadSheet(UUID id) {
        // The sheet lists every pallet of each stop's store for the run's delivery date, in pallet
        // number order, whether or not it has been loaded onto this run.
        WmsRun run = run(id);
        List<WmsRunStop> runStops = stops.findByRunIdOrderBySequenceAscIdAsc(id);

        // Article labels are fetched once for the whole sheet; a null list or a FeignException
        // leaves the map empty, and each line then prints the article id.
        java.util.Map<UUID, String> names = new java.util.HashMap<>();
        try {
            List<WmsProductClient.ArticleId> active = products.active();
            if (active != null) {
                active.forEach(a -> names.put(a.id(), a.label()));
            }
        } catch (FeignException ignored) {
            // Product service down: print the sheet with the ids.
        }

        // Stores for all stops in one lookup; a stop whose store is not found is labelled with its
        // store id.
        java.util.Map<UUID, WmsStore> storesById = new java.util.HashMap<>();
        stores.findAllById(runStops.stream().map(WmsRunStop::getStoreId).toList())
                .forEach(s -> storesById.put(s.getId(), s));

        List<WmsLoadSheetPdf.Stop> sheetStops = new ArrayList<>();
        for (WmsRunStop stop : runStops) {
            List<WmsPallet> storePallets =
                    pallets.findByStoreIdAndDeliveryDateOrderByNumberAscIdAsc(
                            stop.getStoreId(), run.getDeliveryDate());
            // The line query is skipped when the store has no pallets that day, which avoids an
            // empty IN list.
            java.util.Map<UUID, List<WmsPalletLine>> linesByPallet = storePallets.isEmpty()
                    ? java.util.Map.of()
                    : palletLines.findByPalletIdInOrderByCreatedAtAscIdAsc(
                                    storePallets.stream().map(WmsPallet::getId).toList())
                            .stream()
                            .collect(java.util.stream.Collectors.groupingBy(
                                    WmsPalletLine::getPalletId));

            List<WmsLoadSheetPdf.Pallet> sheetPallets = new ArrayList<>();
            for (WmsPallet pallet : storePallets) {
                // Net quantity per article; articles that net to zero are left out.
                java.util.Map<UUID, BigDecimal> byArticle =
                        new java.util.TreeMap<>(java.util.Comparator.comparing(UUID::toString));
                // The TreeMap sorts articles by the UUID's string form, so lines print in a fixed
                // order regardless of when they were created; merge sums quantities, so lines of
                // 10 and -4 for one article give 6.
                linesByPallet.getOrDefault(pallet.getId(), List.of())
                        .forEach(l -> byArticle.merge(
                                l.getArticleId(), l.getQuantity(), BigDecimal::add));
                // Articles netting to zero are dropped, for example +5 and -5.
                List<WmsLoadSheetPdf.Line> sheetLines = byArticle.entrySet().stream()
                        .filter(e -> e.getValue().signum() != 0)
                        .map(e -> new WmsLoadSheetPdf.Line(
                                names.getOrDefault(e.getKey(), e.getKey().toString()),
                                e.getValue()))
                        .toList();
                sheetPallets.add(new WmsLoadSheetPdf.Pallet(pallet.getNumber(),
                        pallet.getId().toString(), pallet.getStatus(), sheetLines));
            }

            WmsStore store = storesById.get(stop.getStoreId());
            // Label precedence: "name (code)", then the code alone when the name is blank, then
            // the store id when the store is missing.
            String storeLabel = store == null
                    ? stop.getStoreId().toString()
                    : (store.getName() == null || store.getName().isBlank()
                            ? store.getCode()
                            : store.getName() + " (" + store.getCode() + ")");
            sheetStops.add(
                    new WmsLoadSheetPdf.Stop(stop.getSequence(), storeLabel, sheetPallets));
        }

        // A run without a truck, or whose truck no longer exists, prints no plate.
        WmsTruck truck = run.getTruckId() == null
                ? null
                : trucks.findById(run.getTruckId()).orElse(null);
        return new WmsLoadSheetPdf.Sheet(run.getDeliveryDate(),
                truck == null ? null : truck.getPlate(),
                run.getDriverUserId() == null ? null : run.getDriverUserId().toString(),
                sheetStops);
    }

    /**
     * Shared lookup for the run methods; an unknown id ends in NoSuchElementException.
     */
    WmsRun run(UUID id) {
        return runs.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такъв курс: " + id));
    }

    /**
     * A null truck is allowed, meaning no truck yet; only existence is checked, so an inactive
     * truck is accepted.
     */
    private void checkTruck(UUID truckId) {
        if (truckId != null && trucks.findById(truckId).isEmpty()) {
            throw new NoSuchElementException("Няма такъв камион: " + truckId);
        }
    }

    /**
     * Every repository read here is done once per kind of row rather than once per stop: stops,
     * load records grouped by stop in loadedAt order, their pallets, stores, and discrepancies.
     * The stop responses are then assembled from those maps in sequence order.
     */
    WmsRunDtos.RunResponse toResponse(WmsRun run) {
        List<WmsRunStop> runStops = stops.findByRunIdOrderBySequenceAscIdAsc(run.getId());

        // With no stops, the load and discrepancy queries are skipped so no empty IN list is sent.
        Map<UUID, List<WmsRunStopPallet>> loadsByStop = runStops.isEmpty()
                ? Map.of()
                : loads.findByStopIdInOrderByLoadedAtAscIdAsc(
                                runStops.stream().map(WmsRunStop::getId).toList())
                        .stream()
                        .collect(java.util.stream.Collectors.groupingBy(WmsRunStopPallet::getStopId));
        Map<UUID, WmsPallet> palletsById = pallets
                .findAllById(loadsByStop.values().stream()
                        .flatMap(List::stream)
                        .map(WmsRunStopPallet::getPalletId)
                        .toList())
                .stream()
                .collect(java.util.stream.Collectors.toMap(WmsPallet::getId, java.util.function.Function.identity()));
        // Stores for all stops in one lookup.
        java.util.Map<UUID, WmsStore> storesById = new java.util.HashMap<>();
        stores.findAllById(runStops.stream().map(WmsRunStop::getStoreId).toList())
                .forEach(s -> storesById.put(s.getId(), s));
        // Discrepancies per stop, for the unload warning.
        java.util.Map<UUID, List<WmsDeliveryDiscrepancy>> discrepanciesByStop = runStops.isEmpty()
                ? java.util.Map.of()
                : discrepancies.findByStopIdInOrderByCreatedAtAscIdAsc(
                                runStops.stream().map(WmsRunStop::getId).toList())
                        .stream()
                        .collect(java.util.stream.Collectors.groupingBy(
                                WmsDeliveryDiscrepancy::getStopId));

        List<WmsRunDtos.StopResponse> stopResponses = new ArrayList<>();
        for (WmsRunStop stop : runStops) {
            WmsStore store = storesById.get(stop.getStoreId());
            List<WmsRunDtos.LoadedPallet> loaded = new ArrayList<>();
            // Loads keep loadedAt order within a stop; a load whose pallet is not found shows
            // number 0 and no warning.
            for (WmsRunStopPallet load : loadsByStop.getOrDefault(stop.getId(), List.of())) {
                WmsPallet pallet = palletsById.get(load.getPalletId());
                loaded.add(new WmsRunDtos.LoadedPallet(load.getPalletId(),
                        pallet == null ? 0 : pallet.getNumber(), load.getLoadedAt(),
                        load.getLoadedBy(), pallet == null ? null : loadCheck.warning(pallet)));
            }
            stopResponses.add(new WmsRunDtos.StopResponse(stop.getId(), stop.getStoreId(),
                    store == null ? null : store.getCode(), store == null ? null : store.getName(),
                    stop.getSequence(), stop.getTemperatureAtLoad(), stop.getLoadedAt(), loaded,
                    stop.getUnloadedAt(), stop.getTemperatureAtUnload(),
                    stop.getStoreConfirmedAt(), stop.getStoreConfirmedBy(),
                    unloadWarning(discrepanciesByStop.getOrDefault(stop.getId(), List.of()))));
        }
        // The held-here flag compares this node with the run's node, so the same run reads as held
        // on one node and not on another.
        return new WmsRunDtos.RunResponse(run.getId(), run.getDeliveryDate(), run.getTruckId(),
                run.getDriverUserId(), run.getStatus(),
                run.getNodeId(), node.nodeId().equals(run.getNodeId()), run.isInternational(),
                run.getCreatedAt(), run.getCompletedAt(), stopResponses);
    }

    /**
     * A warning when the damaged or missing quantities on a pallet exceed what was loaded onto
     * it; null otherwise.
     */
    private String unloadWarning(List<WmsDeliveryDiscrepancy> stopDiscrepancies) {
        // Only DAMAGED and MISSING rows count, summed per pallet and article and then compared
        // with what loadCheck says was loaded. Only positive excesses add up, so a shortfall on
        // one article never offsets an excess on another. Example: article A loaded 10, damaged 4
        // plus missing 8 gives excess 2; article B loaded 5, missing 3 adds nothing; the total is
        // 2.
        java.util.Map<UUID, java.util.Map<UUID, BigDecimal>> byPallet = new java.util.HashMap<>();
        for (WmsDeliveryDiscrepancy d : stopDiscrepancies) {
            WmsDeliveryDiscrepancy.Reason reason = d.knownReason();
            if (reason != WmsDeliveryDiscrepancy.Reason.DAMAGED
                    && reason != WmsDeliveryDiscrepancy.Reason.MISSING) {
                continue;
            }
            byPallet.computeIfAbsent(d.getPalletId(), p -> new java.util.HashMap<>())
                    .merge(d.getArticleId(), d.getQuantity(), BigDecimal::add);
        }
        BigDecimal over = BigDecimal.ZERO;
        for (var pallet : byPallet.entrySet()) {
            // An article missing from the loaded map counts as zero loaded, so any damaged or
            // missing quantity for it is all excess.
            java.util.Map<UUID, BigDecimal> loaded = loadCheck.target(pallet.getKey());
            for (var article : pallet.getValue().entrySet()) {
                BigDecimal excess = article.getValue()
                        .subtract(loaded.getOrDefault(article.getKey(), BigDecimal.ZERO));
                if (excess.signum() > 0) {
                    over = over.add(excess);
                }
            }
        }
        // stripTrailingZeros with toPlainString prints 2.000 as "2" and never in exponent form.
        return over.signum() > 0
                ? "Неприетото е повече от натовареното с "
                        + over.stripTrailingZeros().toPlainString() + " - проверете разликите."
                : null;
    }

    /**
     * Rejects null or blank plates and stores the trimmed value, so " CA 1234 " becomes "CA 1234".
     */
    private static String plate(String plate) {
        if (plate == null || plate.isBlank()) {
            throw new IllegalArgumentException("Камионът трябва да има номер.");
        }
        return plate.trim();
    }

    /**
     * Blank or null becomes null, and anything else is trimmed.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static WmsRunDtos.TruckResponse toResponse(WmsTruck truck) {
        return new WmsRunDtos.TruckResponse(
                truck.getId(), truck.getPlate(), truck.getName(), truck.isActive());
    }
}
