/*
 * Records pallets being loaded onto a delivery run's stops, and finds and corrects pallets whose
 * loading was counted twice. A scan checks run, stop and store ownership. It then writes one load
 * row per pallet and moves the pallet from READY to LOADED and the run from PLANNED to LOADING. It
 * also records a stock movement and releases the store's lane once every pallet for that store and
 * day is loaded. The check, undoDouble and doubled methods hand the detection and the correction
 * to loadCheck and stock, and setClock controls the time stamped on new load rows.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.DocumentCodes;

import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Товаренето на палетите: сканиране на палет в кабината за спирка от курса, проверка
 * за двойно натоварване и поправката му.
 */
@Service
public class WmsLoadingService {

    private final WmsRunService runs;
    private final WmsRunStopRepository stops;
    private final WmsRunStopPalletRepository loads;
    private final WmsPalletRepository pallets;
    private final WmsStockMovements stock;
    private final WmsLoadCheck loadCheck;
    private final WmsLanes lanes;
    private final WmsStoreAccess access;
    private final WmsRunNode runNode;
    private final WmsRunAccess runAccess;

    /**
     * Defaults to the system clock in the shop zone; only the loadedAt value of new load rows
     * comes from it.
     */
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    public WmsLoadingService(WmsRunService runs, WmsRunStopRepository stops,
                             WmsRunStopPalletRepository loads, WmsPalletRepository pallets,
                             WmsStockMovements stock, WmsLoadCheck loadCheck,
                             WmsLanes lanes, WmsStoreAccess access, WmsRunNode runNode, WmsRunAccess runAccess) {
        this.runAccess = runAccess;
        this.runs = runs;
        this.stops = stops;
        this.loads = loads;
        this.pallets = pallets;
        this.stock = stock;
        this.loadCheck = loadCheck;
        this.lanes = lanes;
        this.access = access;
        this.runNode = runNode;
    }

    /**
     * Replaces the clock for subsequent load calls; rows saved earlier keep their timestamps.
     */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Сканира палет в кабината за съответната спирка.
     *
     * <p>Повторно сканиране на същия палет за същата спирка връща вече записания ред;
     * палет, натоварен на друга спирка, се отказва.
     *
     * <p>Когато всички палети на магазина за деня са натоварени, коридорът им се освобождава.
     */
    @Transactional
    public WmsRunDtos.LoadResponse load(UUID runId, UUID stopId, WmsRunDtos.LoadRequest request,
                                        AuthenticatedUser user) {
        // Rejected before any lookup, so the repositories below are never queried with a null
        // pallet id.
        if (request.palletId() == null) {
            throw new IllegalArgumentException("Липсва палетът (palletId).");
        }
        WmsRun run = runAccess.checkOwn(runs.run(runId), user);
        runNode.requireOwn(run, WmsRunNode.LOAD);

        // Filtering by runId makes a stop id from another run fail as not found instead of being
        // loaded under the wrong run.
        WmsRunStop stop = stops.findById(stopId)
                .filter(s -> s.getRunId().equals(runId))
                .orElseThrow(() -> new NoSuchElementException("Няма такава спирка в курса: " + stopId));
        access.checkOwn(stop.getStoreId(), user);

        // The pallet is fetched before the existing-load lookup, so a missing pallet fails even on
        // a rescan.
        WmsPallet pallet = pallets.findByIdForUpdate(request.palletId())
                .orElseThrow(() -> new NoSuchElementException(
                        "Няма такъв палет: " + request.palletId()));

        // Идемпотентност преди всякакви проверки: повторно сканиране на вече натоварен палет
        // връща същия ред, дори курсът вече да не е в товарене.
        Optional<WmsRunStopPallet> loaded = loads.findById(WmsRunStopPallet.idFor(pallet.getId()));
        // The load row id is derived from the pallet id alone, so a pallet has at most one row
        // across all stops. A rescan at the same stop returns that row with laneReleased false,
        // and a scan at another stop is a conflict.
        if (loaded.isPresent()) {
            if (!loaded.get().getStopId().equals(stopId)) {
                throw new WmsConflictException("Палетът вече е натоварен на друга спирка.");
            }
            return toResponse(loaded.get(), false);
        }

        // Read once and reused further down to decide whether the run moves from PLANNED to
        // LOADING.
        WmsRun.Status status = run.knownStatus();
        if (status != WmsRun.Status.PLANNED && status != WmsRun.Status.LOADING) {
            throw new WmsConflictException("Курсът е \u201e" + run.getStatus() + "\u201c - на него вече не се товари.");
        }

        // Само одобреният палет се товари.
        if (pallet.knownStatus() != WmsPallet.Status.READY) {
            throw new WmsConflictException("Палетът не е одобрен (" + pallet.getStatus()
                    + ") - не се товари.");
        }

        // Both must match: a READY pallet for the right store but a different delivery date is
        // still refused.
        if (!pallet.getStoreId().equals(stop.getStoreId())
                || !pallet.getDeliveryDate().equals(run.getDeliveryDate())) {
            throw new WmsConflictException(
                    "Палетът е на друг магазин или ден - не е за тази спирка.");
        }

        // Built with the same derived id that the lookup above uses, so the next scan of this
        // pallet takes the idempotent branch.
        WmsRunStopPallet row = new WmsRunStopPallet();
        row.setId(WmsRunStopPallet.idFor(pallet.getId()));
        row.setStopId(stopId);
        row.setPalletId(pallet.getId());
        row.setLoadedAt(clock.instant());
        row.setLoadedBy(user.fullName());
        row = loads.save(row);

        // The pallet must be LOADED before the allLoaded query runs, because that query counts
        // this pallet too.
        pallet.setStatus(WmsPallet.Status.LOADED.name());
        pallets.save(pallet);

        // Първото натоварване записва часа на спирката; следващите не го променят.
        if (stop.getLoadedAt() == null) {
            stop.setLoadedAt(row.getLoadedAt());
        }
        // Първата записана температура остава; следващите сканирания не я презаписват.
        stop.setTemperatureAtLoad(
                WmsLoadRules.firstTemperature(stop.getTemperatureAtLoad(), request.temperatureAtLoad()));
        // Saved on every scan, since the temperature may change even when loadedAt is already set.
        stops.save(stop);

        // Only the first accepted scan on a PLANNED run changes its status; later scans find it in
        // LOADING and leave it unchanged.
        if (status == WmsRun.Status.PLANNED) {
            run.setStatus(WmsRun.Status.LOADING.name());
        }

        // Движение от склада към магазина, за който е палетът.
        stock.loaded(pallet.getId(), loadCheck.target(pallet.getId()), user.fullName());

        // Lists every pallet of the store for the delivery date, including this one. Example:
        // three pallets, two loaded earlier, this is the third, so allMatch is true and the lane
        // is released.
        boolean allLoaded = pallets.findByStoreIdAndDeliveryDateOrderByNumberAscIdAsc(
                        pallet.getStoreId(), pallet.getDeliveryDate()).stream()
                .allMatch(p -> p.knownStatus() == WmsPallet.Status.LOADED);
        if (allLoaded) {
            // Всички палети на магазина за деня са натоварени - коридорът им се освобождава.
            lanes.release(pallet.getStoreId(), pallet.getDeliveryDate());
        }

        // laneReleased is true only on the scan that completed the store's day; idempotent rescans
        // report false.
        return toResponse(row, allLoaded);
    }

    /**
     * Проверка на палет след натоварване, без да се променя нищо.
     */
    @Transactional(readOnly = true)
    public WmsRunDtos.LoadCheck check(UUID palletId, AuthenticatedUser user) {
        // Read-only: no run, stop or node checks apply, only store ownership of the pallet.
        WmsPallet pallet = pallets.findById(palletId).orElseThrow(() ->
                new NoSuchElementException("Няма такъв палет: " + palletId));
        access.checkOwn(pallet.getStoreId(), user);
        return loadCheck.check(pallet);
    }

    /**
     * Поправя двойно отчетено натоварване на натоварен палет.
     */
    @Transactional
    public WmsRunDtos.LoadCheck undoDouble(UUID palletId, AuthenticatedUser user) {
        // Fetched the same way load fetches it, and the store is checked before the load row is
        // looked up.
        WmsPallet pallet = pallets.findByIdForUpdate(palletId).orElseThrow(() ->
                new NoSuchElementException("Няма такъв палет: " + palletId));
        access.checkOwn(pallet.getStoreId(), user);
        WmsRunStopPallet load = loads.findById(WmsRunStopPallet.idFor(palletId)).orElseThrow(() ->
                new WmsConflictException("Палетът не е товарен - няма какво да се поправя."));
        // A load row whose stop is absent locally is a conflict, not a not-found error.
        WmsRunStop stop = stops.findById(load.getStopId())
                .orElseThrow(() -> new WmsConflictException(
                        "Спирката на палета още не е стигнала до този компютър."));
        runNode.requireOwn(runs.run(stop.getRunId()), WmsRunNode.LOAD);

        // Uses the same target as the stock movement in load, then returns a fresh check of the
        // pallet.
        stock.fix(palletId, loadCheck.target(palletId), user.fullName());
        return loadCheck.check(pallet);
    }

    /** Двойно натоварените палети за деня. */
    @Transactional(readOnly = true)
    public List<WmsRunDtos.LoadCheck> doubled(LocalDate date) {
        // Walks all pallets for the date in number order and keeps only those the check marks as
        // doubled; returns an empty list when none are.
        List<WmsRunDtos.LoadCheck> out = new ArrayList<>();
        for (WmsPallet pallet : pallets.findByDeliveryDateOrderByNumberAscIdAsc(date)) {
            WmsRunDtos.LoadCheck check = loadCheck.check(pallet);
            if (check.doubled()) {
                out.add(check);
            }
        }
        return out;
    }

    /**
     * Builds the scan reply from the stored row, so rescans return the original time and user.
     */
    private static WmsRunDtos.LoadResponse toResponse(WmsRunStopPallet row, boolean laneReleased) {
        return new WmsRunDtos.LoadResponse(row.getId(), row.getStopId(), row.getPalletId(),
                row.getLoadedAt(), row.getLoadedBy(), laneReleased);
    }
}
