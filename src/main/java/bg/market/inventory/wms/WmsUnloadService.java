/*
 * Unloads a delivery run's stops, records the store's confirmation and closes runs together with
 * the orders they delivered. unload locks the stop and its pallets and refuses if any pallet is
 * doubled. It then checks every discrepancy line against the loaded quantity, saves the lines,
 * books their stock movements, records signed crate movements and stamps the stop. complete needs
 * every stop unloaded, marks the run COMPLETED and closes the open orders of its stores.
 * Client-supplied ids make repeated discrepancy and crate lines replays rather than new rows, and
 * every timestamp comes from the shared clock field.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.DocumentCodes;

import java.math.BigDecimal;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Unloading at a stop, the store's confirmation of the load, and closing a run together with the
 * orders it delivered.
 */
@Service
public class WmsUnloadService {

    // Refusal text when a pallet of the stop is loaded twice.
    static final String DOUBLE_FIRST = "Първо поправете двойното товарене.";

    private final WmsRunService runs;
    private final WmsRunNode runNode;
    private final WmsRunAccess runAccess;
    private final WmsRunRepository runRepository;
    private final WmsRunStopRepository stops;
    private final WmsRunStopPalletRepository loads;
    private final WmsPalletRepository pallets;
    private final WmsDeliveryDiscrepancyRepository discrepancies;
    private final WmsCrateMovementRepository crates;
    private final WmsStockMovements stock;
    private final WmsLoadCheck loadCheck;
    private final WmsStoreRepository stores;
    private final WmsStoreOrderRepository orders;
    private final WmsStoreAccess access;

    /**
     * Every timestamp written by this service reads this clock, so replacing it through setClock
     * fixes the times seen by unload, confirm and complete.
     */
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    public WmsUnloadService(WmsRunService runs, WmsRunNode runNode, WmsRunStopRepository stops,
                            WmsRunStopPalletRepository loads, WmsPalletRepository pallets,
                            WmsDeliveryDiscrepancyRepository discrepancies, WmsCrateMovementRepository crates,
                            WmsStockMovements stock, WmsLoadCheck loadCheck, WmsStoreRepository stores,
                            WmsStoreOrderRepository orders, WmsStoreAccess access,
                            WmsRunRepository runRepository, WmsRunAccess runAccess) {
        this.runs = runs;
        this.runNode = runNode;
        this.runAccess = runAccess;
        this.runRepository = runRepository;
        this.stops = stops;
        this.loads = loads;
        this.pallets = pallets;
        this.discrepancies = discrepancies;
        this.crates = crates;
        this.stock = stock;
        this.loadCheck = loadCheck;
        this.stores = stores;
        this.orders = orders;
        this.access = access;
    }

    /** Replaces the clock used for timestamps. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Records the discrepancies and crate movements of one stop and marks the stop unloaded.
     */
    @Transactional
    public WmsUnloadDtos.UnloadResponse unload(UUID runId, UUID stopId, WmsUnloadDtos.UnloadRequest request,
                                                AuthenticatedUser user) {
        // Ownership of the run and the WORK node requirement are checked before the stop is
        // touched, so a refused caller locks nothing.
        WmsRun run = runAccess.checkOwn(runs.run(runId), user);
        runNode.requireOwn(run, WmsRunNode.WORK);

        // The stop is fetched for update, and a stop belonging to another run fails the same way
        // as an unknown id.
        WmsRunStop stop = stops.findByIdForUpdate(stopId)
            .filter(s -> s.getRunId().equals(runId))
            .orElseThrow(() -> new NoSuchElementException("Няма такава спирка в курса: " + stopId));
        // Besides owning the run, the caller must also have access to the store this stop delivers
        // to.
        access.checkOwn(stop.getStoreId(), user);

        // A completed run is no longer unloaded, and a stop never loaded has nothing to unload.
        if (run.knownStatus() == WmsRun.Status.COMPLETED) {
            throw new WmsConflictException("Курсът е приключен - вече не се разтоварва.");
        }
        if (stop.getLoadedAt() == null) {
            throw new WmsConflictException("От спирката нищо не е товарено - няма какво да се разтовари.");
        }

        // A pallet loaded twice blocks the unloading until the loading is corrected.
        Set<UUID> stopPallets = new HashSet<>();
        // Pallets are locked one by one in load order. A pallet id with no pallet row is skipped,
        // so it never enters stopPallets, and a discrepancy naming it is later refused as not
        // loaded for this stop.
        for (WmsRunStopPallet load : loads.findByStopIdInOrderByLoadedAtAscIdAsc(List.of(stopId))) {
            WmsPallet pallet = pallets.findByIdForUpdate(load.getPalletId()).orElse(null);
            if (pallet == null) {
                continue;
            }
            // One doubled pallet refuses the whole unload before any discrepancy or crate row is
            // written.
            if (loadCheck.check(pallet).doubled()) {
                throw new WmsConflictException(DOUBLE_FIRST);
            }
            stopPallets.add(pallet.getId());
        }

        // Validate every line and the cumulative limit before any discrepancy is written. Two lines
        // against the same pallet+article cannot jointly report more than was loaded.
        List<WmsDeliveryDiscrepancy> fresh = new ArrayList<>();
        Map<String, BigDecimal> addedNow = new HashMap<>();
        // Collects the ids seen in this request to catch an id repeated in the body.
        Set<UUID> idsNow = new HashSet<>();
        // A missing discrepancies list is treated as empty, so a body with only crates or a
        // temperature still unloads the stop.
        for (WmsUnloadDtos.DiscrepancyRequest d : request.discrepancies() == null
            ? List.<WmsUnloadDtos.DiscrepancyRequest>of() : request.discrepancies()) {
            if (d.id() == null || d.palletId() == null || d.articleId() == null) {
                throw new IllegalArgumentException("Всяка разлика трябва да носи id, palletId и articleId.");
            }
            // The same id twice in one request is refused.
            if (!idsNow.add(d.id())) {
                throw new IllegalArgumentException(
                    "Разлика " + d.id() + " е два пъти в тялото.");
            }
            // An existing id must belong to the same stop, pallet and article; resending the identical
            // line is skipped as a replay.
            Optional<WmsDeliveryDiscrepancy> written = discrepancies.findById(d.id());
            // The replay check runs before reason, quantity and limit validation, so a resent id
            // with a changed quantity or reason is skipped silently. A skipped line stays out of
            // fresh, so it books no second stock movement.
            if (written.isPresent()) {
                WmsDeliveryDiscrepancy existing = written.get();
                if (!existing.getStopId().equals(stopId)
                    || !existing.getPalletId().equals(d.palletId())
                    || !existing.getArticleId().equals(d.articleId())) {
                    throw new WmsConflictException(
                        "Разлика с това id е за друга спирка, палет или артикул.");
                }
                continue; // already saved - the outcome is not re-applied
            }

            // The reason is parsed before the pallet and quantity checks, so an unknown reason is
            // reported first.
            WmsDeliveryDiscrepancy.Reason reason = reason(d.reason());
            if (!stopPallets.contains(d.palletId())) {
                throw new WmsConflictException("Палетът не е натоварен за тази спирка.");
            }
            if (d.quantity() == null || d.quantity().signum() <= 0) {
                throw new IllegalArgumentException("Количеството на разликата трябва да е по-голямо от нула.");
            }
            // A WRONG line gets no outcome and no limit check; the stock settlement below skips it too.
            WmsDeliveryDiscrepancy.Outcome outcome = reason == WmsDeliveryDiscrepancy.Reason.WRONG ? null
                : outcome(d.outcome());
            if (reason != WmsDeliveryDiscrepancy.Reason.WRONG) {
                String key = d.palletId() + "|" + d.articleId();
                // target gives the loaded quantity per article for the pallet. An article missing
                // from that map counts as zero, so any non-WRONG line for it fails the limit.
                BigDecimal loaded = loadCheck.target(d.palletId())
                    .getOrDefault(d.articleId(), BigDecimal.ZERO);
                BigDecimal already = discrepancies.notAccepted(d.palletId(), d.articleId())
                    .add(addedNow.getOrDefault(key, BigDecimal.ZERO));
                // Reaching the loaded quantity exactly is allowed, and only going above it is
                // refused.
                if (already.add(d.quantity()).compareTo(loaded) > 0) {
                    throw new WmsConflictException(
                        "Неприетото е над натовареното за артикула - натоварени " + plain(loaded)
                            + ", неприети вече " + plain(already) + ".");
                }
                addedNow.merge(key, d.quantity(), BigDecimal::add);
            }

            // Rows are only built here and none is saved until every line has passed, so a refusal
            // anywhere leaves no partial set from this request.
            WmsDeliveryDiscrepancy row = new WmsDeliveryDiscrepancy();
            row.setId(d.id());
            row.setStopId(stopId);
            row.setPalletId(d.palletId());
            row.setArticleId(d.articleId());
            row.setQuantity(d.quantity());
            row.setReason(reason.name());
            row.setOutcome(outcome == null ? null : outcome.name());
            // A blank note is stored as null, and a non-blank note is trimmed.
            row.setNote(d.note() == null || d.note().isBlank() ? null : d.note().trim());
            row.setCreatedAt(clock.instant());
            row.setCreatedBy(user.fullName());
            fresh.add(row);
        }

        // Save all discrepancies first, so the stock movements can reference them.
        fresh.replaceAll(discrepancies::save);

        // A WRONG line books no stock movement.
        for (WmsDeliveryDiscrepancy row : fresh) {
            WmsDeliveryDiscrepancy.Reason reason = row.knownReason();
            if (reason == WmsDeliveryDiscrepancy.Reason.WRONG) {
                continue;
            }
            // Anything but SUPPLIER is written off.
            boolean writeOff = row.knownOutcome() != WmsDeliveryDiscrepancy.Outcome.SUPPLIER;
            // DAMAGED maps to its own category, and MISSING falls under OTHER.
            String category = reason == WmsDeliveryDiscrepancy.Reason.DAMAGED ? "DAMAGED" : "OTHER";
            // A MISSING line gets a generated note made from the first 8 characters of the run id
            // and the stop sequence, and the user's note is not used. DAMAGED keeps the row's
            // note, which may be null.
            String note = reason == WmsDeliveryDiscrepancy.Reason.MISSING
                ? "Липса при превоз, курс " + run.getId().toString().substring(0, 8) + ", спирка " + stop.getSequence()
                : row.getNote();
            // The saved discrepancy id is passed so the stock movement can point back to its line.
            stock.notAccepted(row.getId(), row.getPalletId(), row.getArticleId(), row.getQuantity(),
                writeOff, category, note, user.fullName());
        }

        List<WmsUnloadDtos.CrateResponse> crateRows = new ArrayList<>();
        for (WmsUnloadDtos.CrateRequest c : request.crates() == null
            ? List.<WmsUnloadDtos.CrateRequest>of() : request.crates()) {
            if (c.id() == null) {
                throw new IllegalArgumentException("Всеки ред за касетки трябва да носи своето id.");
            }
            Optional<WmsCrateMovement> written = crates.findById(c.id());
            // A crate line already saved is returned as stored and not validated again, so
            // resending a request leaves the balance unchanged.
            if (written.isPresent()) {
                crateRows.add(toResponse(written.get()));
                continue;
            }
            // The kind is parsed before the type and count checks, so an unknown or null kind is
            // reported first.
            WmsCrateMovement.Kind kind = kind(c.kind());
            if (c.crateType() == null || c.crateType().isBlank() || c.quantity() == null || c.quantity() <= 0) {
                throw new IllegalArgumentException("Касетките трябва да носят тип и брой, по-голям от нула.");
            }
            WmsCrateMovement row = new WmsCrateMovement();
            row.setId(c.id());
            row.setStoreId(stop.getStoreId());
            row.setCrateType(c.crateType().trim());
            // ISSUED is stored positive and any other kind negative, so summing per type gives the
            // balance at the store. Example: issued 12 and returned 5 are stored as +12 and -5, a
            // balance of 7.
            row.setQuantity(kind == WmsCrateMovement.Kind.ISSUED ? c.quantity() : -c.quantity());
            row.setKind(kind.name());
            row.setStopId(stopId);
            row.setOccurredAt(clock.instant());
            row.setCreatedBy(user.fullName());
            crateRows.add(toResponse(crates.save(row)));
        }

        // Only the first unload sets the time, so calling unload again to add lines keeps the
        // original unload time.
        if (stop.getUnloadedAt() == null) {
            stop.setUnloadedAt(clock.instant());
        }
        // The stored temperature and the request's value are passed in that order and merged by
        // WmsLoadRules.firstTemperature.
        stop.setTemperatureAtUnload(WmsLoadRules.firstTemperature(stop.getTemperatureAtUnload(),
            request.temperatureAtUnload()));
        stops.save(stop);

        // The response lists every discrepancy of the stop, including earlier calls and replays.
        // crateRows holds only this request's lines.
        List<WmsUnloadDtos.DiscrepancyResponse> all =
            discrepancies.findByStopIdInOrderByCreatedAtAscIdAsc(List.of(stopId)).stream()
                .map(WmsUnloadService::toResponse).toList();
        return new WmsUnloadDtos.UnloadResponse(stopId, stop.getUnloadedAt(), stop.getTemperatureAtUnload(),
            all, crateRows);
    }

    /**
     * Records the store's confirmation of an unloaded stop.
     *
     * <p>The response tells whether the store asked to confirm; nothing here blocks the run.
     */
    @Transactional
    public WmsUnloadDtos.ConfirmResponse confirm(UUID runId, UUID stopId, AuthenticatedUser user) {
        // The run is only looked up here, and an unknown id fails in that call. The caller's right
        // comes from access to the stop's store, with no run ownership or node check.
        runs.run(runId);
        WmsRunStop stop = stops.findByIdForUpdate(stopId)
            .filter(s -> s.getRunId().equals(runId))
            .orElseThrow(() -> new NoSuchElementException("Няма такава спирка в курса: " + stopId));
        WmsStore store = access.checkOwn(stop.getStoreId(), user);

        // A stop not yet unloaded cannot be confirmed.
        if (stop.getUnloadedAt() == null) {
            throw new WmsConflictException("Спирката още не е разтоварена - няма какво да се потвърди.");
        }
        // The first confirmation stands: confirming again does not move its time or author.
        if (stop.getStoreConfirmedAt() == null) {
            // Time and author are set together under the same null check, so they always come from
            // the same call.
            stop.setStoreConfirmedAt(clock.instant());
            stop.setStoreConfirmedBy(user.fullName());
            stops.save(stop);
        }
        // confirmByStore is reported so the caller sees whether the store asked to confirm. It is
        // returned whether or not this call set the confirmation.
        return new WmsUnloadDtos.ConfirmResponse(stopId, store.isConfirmByStore(),
            stop.getStoreConfirmedAt(), stop.getStoreConfirmedBy());
    }

    /**
     * Close the run - and with it, the submitted or allocated orders of its stores that no other open
     * run of the same delivery date still serves.
     *
     * <p>Stops whose store asked to confirm and has not yet done so are returned as a note.
     */
    @Transactional
    public WmsUnloadDtos.CompleteResponse complete(UUID runId, AuthenticatedUser user) {
        WmsRun run = runAccess.checkOwn(runs.run(runId), user);
        runNode.requireOwn(run, WmsRunNode.WORK);

        // Stops come in sequence order, which fixes the order of the waiting notes and of the
        // unloaded-sequence list.
        List<WmsRunStop> runStops = stops.findByRunIdOrderBySequenceAscIdAsc(runId);
        Map<UUID, WmsStore> storesById = new HashMap<>();
        // All stores are loaded in one query. A stop whose store row is absent gets null and is
        // not reported as waiting.
        stores.findAllById(runStops.stream().map(WmsRunStop::getStoreId).toList())
            .forEach(s -> storesById.put(s.getId(), s));

        // Stores that asked to confirm and have not are reported, not a reason to refuse.
        List<WmsUnloadDtos.StopNote> waiting = new ArrayList<>();
        for (WmsRunStop stop : runStops) {
            WmsStore store = storesById.get(stop.getStoreId());
            if (stop.getStoreConfirmedAt() == null && store != null && store.isConfirmByStore()) {
                waiting.add(new WmsUnloadDtos.StopNote(stop.getId(), stop.getStoreId(),
                    stop.getSequence()));
            }
        }

        // Completing again changes nothing and closes no orders.
        if (run.knownStatus() == WmsRun.Status.COMPLETED) {
            return new WmsUnloadDtos.CompleteResponse(runId, run.getStatus(),
                run.getCompletedAt(), waiting, 0);
        }

        // Every stop must be unloaded before the run completes.
        List<String> notUnloaded = runStops.stream()
            .filter(s -> s.getUnloadedAt() == null)
            .map(s -> String.valueOf(s.getSequence())).toList();
        if (!notUnloaded.isEmpty()) {
            throw new WmsConflictException("Неразтоварени спирки: " + String.join(", ", notUnloaded)
                + " - курсът не приключва.");
        }

        run.setStatus(WmsRun.Status.COMPLETED.name());
        run.setCompletedAt(clock.instant());

        // A store still served by another open run of the same delivery date keeps its orders open.
        List<UUID> otherRuns = runRepository
            .findByDeliveryDateOrderByCreatedAtAscIdAsc(run.getDeliveryDate()).stream()
            .filter(r -> !r.getId().equals(runId) && r.knownStatus() != WmsRun.Status.COMPLETED)
            .map(WmsRun::getId).toList();
        Set<UUID> stillGoing = new HashSet<>();
        if (!otherRuns.isEmpty()) {
            // Queried only when such runs exist, and every store on their stops keeps its orders
            // open.
            stops.findByRunIdIn(otherRuns).forEach(s -> stillGoing.add(s.getStoreId()));
        }

        int closed = 0;
        // A store appearing on two stops of this run is processed twice. On the second pass its
        // orders are already CLOSED and are skipped, so closed counts each order once.
        for (WmsRunStop stop : runStops) {
            if (stillGoing.contains(stop.getStoreId())) {
                continue;
            }
            List<WmsStoreOrder> ordersForStore = orders.findByStoreIdAndDeliveryDateOrderByCreatedAtDesc(
                stop.getStoreId(), run.getDeliveryDate());
            for (WmsStoreOrder order : ordersForStore) {
                WmsStoreOrder.Status status = order.knownStatus();
                // Only SUBMITTED and ALLOCATED orders of that store and delivery date are closed,
                // and orders in any other status are left as they are.
                if (status != WmsStoreOrder.Status.SUBMITTED && status != WmsStoreOrder.Status.ALLOCATED) {
                    continue;
                }
                order.setStatus(WmsStoreOrder.Status.CLOSED.name());
                orders.save(order);
                closed++;
            }
        }
        return new WmsUnloadDtos.CompleteResponse(runId, run.getStatus(), run.getCompletedAt(), waiting, closed);
    }

    /** Crate balance at the store, per crate type. */
    @Transactional(readOnly = true)
    public List<WmsUnloadDtos.CrateBalance> crateBalance(UUID storeId, AuthenticatedUser user) {
        // The store access check runs before any crate data is read.
        access.checkOwn(storeId, user);
        // A null balance from the query is reported as 0.
        return crates.balance(storeId).stream()
            .map(b -> new WmsUnloadDtos.CrateBalance(b.getCrateType(),
                b.getBalance() == null ? 0 : b.getBalance()))
            .toList();
    }

    // --- helpers -----------------------------------------------------------------

    private static WmsDeliveryDiscrepancy.Reason reason(String text) {
        // A null reason throws NullPointerException from valueOf. It is caught with unknown names,
        // so both give the same message listing DAMAGED, MISSING and WRONG.
        try {
            return WmsDeliveryDiscrepancy.Reason.valueOf(text);
        } catch (IllegalArgumentException | NullPointerException unknown) {
            throw new IllegalArgumentException("Причината трябва да е DAMAGED, MISSING или WRONG.");
        }
    }

    /**
     * A null or blank outcome becomes WRITE_OFF, and a non-blank unknown name is refused. A null
     * never reaches valueOf, so only IllegalArgumentException is caught.
     */
    private static WmsDeliveryDiscrepancy.Outcome outcome(String text) {
        // No outcome given means write-off.
        if (text == null || text.isBlank()) {
            return WmsDeliveryDiscrepancy.Outcome.WRITE_OFF;
        }
        try {
            return WmsDeliveryDiscrepancy.Outcome.valueOf(text);
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("Изходът трябва да е WRITE_OFF или SUPPLIER.");
        }
    }

    /**
     * Null and unknown kinds are both caught and turned into the same IllegalArgumentException
     * naming ISSUED and RETURNED.
     */
    private static WmsCrateMovement.Kind kind(String text) {
        try {
            return WmsCrateMovement.Kind.valueOf(text);
        } catch (IllegalArgumentException | NullPointerException unknown) {
            throw new IllegalArgumentException(
                "Касетките са ISSUED (оставени) или RETURNED (прибрани).");
        }
    }

    /**
     * Formats quantities for the limit message without exponent or trailing zeros, for example
     * 10.500 as "10.5" and 1E+1 as "10".
     */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * This mapper is package-visible, unlike the crate one, so other classes of the package can
     * use it.
     */
    static WmsUnloadDtos.DiscrepancyResponse toResponse(WmsDeliveryDiscrepancy d) {
        return new WmsUnloadDtos.DiscrepancyResponse(d.getId(), d.getStopId(), d.getPalletId(),
            d.getArticleId(), d.getQuantity(), d.getReason(), d.getOutcome(), d.getNote(),
            d.getCreatedAt(), d.getCreatedBy());
    }

    private static WmsUnloadDtos.CrateResponse toResponse(WmsCrateMovement c) {
        return new WmsUnloadDtos.CrateResponse(c.getId(), c.getStoreId(), c.getCrateType(),
            c.getQuantity(), c.getKind(), c.getStopId(), c.getOccurredAt());
    }
}
