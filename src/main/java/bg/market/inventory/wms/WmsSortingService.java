/*
 * Sorts goods onto numbered pallets for a store and delivery day, then approves them and reports
 * what is sorted against what is allocated. createPallet and addLine are idempotent on the id the
 * client sends: a repeat that matches the stored record returns it with created=false, and a
 * mismatch raises WmsConflictException. addLine takes locks through queries.lock and then checks
 * the new quantity against the sorted and allocated totals and the SSCC signs before it saves.
 * approve, sorting and articlesOf all build per-article figures the same way, through byStore and
 * then articles. Lookups of an existing pallet by id go through own, which throws if the pallet is
 * missing and then checks store access.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.DocumentCodes;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Сортиране по палети: създаване, редове (с проверка спрямо разпределеното и по SSCC),
 * одобрение (READY), обобщение за деня и данни за етикет.
 */
@Service
public class WmsSortingService {

    /** пространства на заключванията по артикул и по SSCC */
    static final int    ARTICLE_LOCK_SPACE = 0x5A47;        // 23111
    /**
     * Used as the first argument to queries.lock in addLine, with the hash of the key string as
     * the second.
     */
    static final int    SSCC_LOCK_SPACE    = 0x55CC;        // 21964
    /**
     * Number of decimal places that scaled sets with HALF_UP, so 1.23456 becomes 1.235.
     */
    private static final int SCALE = 3;

    private final WmsPalletRepository     pallets;
    private final WmsPalletLineRepository palletLines;
    private final WmsSortingQueries       queries;
    private final WmsStoreRepository      stores;
    private final WmsLanes                lanes;
    private final WmsLaneRepository       laneRepository;
    private final WmsStoreAccess          access;
    private final WmsLoadCheck            loadCheck;

    /**
     * Not final, so setClock can replace it; every createdAt and approvedAt value comes from
     * clock.instant().
     */
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    public WmsSortingService(WmsPalletRepository pallets,
                             WmsPalletLineRepository palletLines,
                             WmsSortingQueries queries,
                             WmsStoreRepository stores,
                             WmsLanes lanes,
                             WmsLaneRepository laneRepository,
                             WmsStoreAccess access,
                             WmsLoadCheck loadCheck) {
        this.pallets        = pallets;
        this.palletLines    = palletLines;
        this.queries        = queries;
        this.stores         = stores;
        this.lanes          = lanes;
        this.laneRepository = laneRepository;
        this.access         = access;
        this.loadCheck      = loadCheck;
    }

    /** подменя часовника, по който се записват времената */
    public void setClock(Clock clock) { this.clock = clock; }

    /** {@code created=false} = повторна заявка със същото id - върнатият запис е оригиналът */
    public record Made<T>(T body, boolean created) {}

    // --- ПАЛЕТИ ------------------------------------------------------------

    @Transactional
    public Made<WmsSortingDtos.PalletResponse> createPallet(WmsSortingDtos.PalletRequest request,
                                                            AuthenticatedUser user) {
        // The id keys the idempotent retry, and store and date decide both whether a retry matches
        // and which number the pallet gets.
        if (request.id() == null || request.storeId() == null || request.date() == null) {
            throw new IllegalArgumentException("Палетът трябва да носи id, storeId и date.");
        }
        Optional<WmsPallet> existing = pallets.findById(request.id());
        if (existing.isPresent()) {
            WmsPallet pallet = existing.get();
            // A retry matches only when both store and date are the same; the same id with another
            // date throws a conflict instead.
            if (pallet.getStoreId().equals(request.storeId())
                    && pallet.getDeliveryDate().equals(request.date())) {
                return new Made<>(toResponse(pallet), false);
            }
            throw new WmsConflictException("Палет с това id е на друг магазин или ден.");
        }
        // This runs after the existing-pallet branch, so the access check happens only on the path
        // that creates a pallet.
        access.checkOwn(request.storeId(), user);

        // няма текуща лента за деня - взима се отново лентата на последния палет
        WmsLaneDay lane = lanes.current(request.storeId(), request.date());
        if (lane == null) {
            // Takes the last non-null lane in number order, meaning the lane of the
            // highest-numbered pallet that has one: pallets 1(A), 2(B), 3(none) give B.
            UUID lastLane = pallets.findByStoreIdAndDeliveryDateOrderByNumberAscIdAsc(
                            request.storeId(), request.date()).stream()
                    .map(WmsPallet::getLaneId).filter(Objects::nonNull).reduce((a, b) -> b).orElse(null);
            // If no pallet of the day has a lane, lane stays null and the pallet is saved without
            // one.
            if (lastLane != null) lane = lanes.retake(request.storeId(), request.date(), lastLane);
        }

        WmsPallet pallet = new WmsPallet();
        pallet.setId(request.id());
        pallet.setStoreId(request.storeId());
        pallet.setDeliveryDate(request.date());
        pallet.setLaneId(lane == null ? null : lane.getLaneId());
        // The next number follows the day's last one for the store: last 4 gives 5.
        pallet.setNumber(pallets.lastNumber(request.storeId(), request.date()) + 1);
        pallet.setStatus(WmsPallet.Status.SORTING.name());
        pallet.setCreatedAt(clock.instant());
        pallet.setCreatedBy(user.fullName());
        return new Made<>(toResponse(pallets.save(pallet)), true);
    }

    @Transactional(readOnly = true)
    public WmsSortingDtos.PalletResponse getPallet(UUID id, AuthenticatedUser user) {
        WmsPallet pallet = own(id, user);
        // Only this read attaches the load warning; the other toResponse calls pass null.
        return toResponse(pallet, loadCheck.warning(pallet));
    }

    @Transactional
    public Made<WmsSortingDtos.PalletLineResponse> addLine(UUID palletId,
                                                           WmsSortingDtos.PalletLineRequest request,
                                                           Set<String> sent,
                                                           AuthenticatedUser user) {
        UUID id = request.id();
        UUID articleId = request.articleId();
        BigDecimal quantity = request.quantity();
        // An SSCC counts only when the field was among the sent fields and is not blank; it is
        // trimmed, so " X " and "X" share a lock and a check. Otherwise it is null, and the SSCC
        // lock and check are skipped.
        String sscc = SentFields.sent(sent, "sscc")
                && request.sscc() != null && !request.sscc().isBlank()
                ? request.sscc().trim() : null;

        if (id == null || articleId == null) {
            throw new IllegalArgumentException("Редът трябва да носи id и articleId.");
        }

        // The idempotency lookup comes before the status check, so a retry sent after the pallet
        // left SORTING still returns the saved line instead of a conflict.
        Optional<WmsPalletLine> written = palletLines.findById(id);
        if (written.isPresent()) {
            WmsPalletLine line = written.get();
            if (line.getPalletId().equals(palletId) && line.getArticleId().equals(articleId)) {
                // Access is still checked on a retry, even though nothing is written.
                own(palletId, user);
                return new Made<>(toResponse(line), false);
            }
            throw new WmsConflictException("Ред с това id е на друг палет или артикул.");
        }

        WmsPallet pallet = own(palletId, user);
        if (pallet.knownStatus() != WmsPallet.Status.SORTING) {
            throw new WmsConflictException("Палетът не е в сортиране ("
                    + pallet.getStatus() + ") - на него не се слага.");
        }
        // Only null and zero are rejected; a negative quantity passes and goes into the checks
        // with its sign.
        if (quantity == null || quantity.signum() == 0) {
            throw new IllegalArgumentException("Количеството не може да е нула.");
        }

        // заключване по магазин+ден+артикул (и по ден+SSCC), за да се проверява
        // спрямо разпределеното без паралелни записи
        queries.lock(ARTICLE_LOCK_SPACE,
                (pallet.getStoreId() + "|" + pallet.getDeliveryDate() + "|" + articleId).hashCode());
        // The SSCC key uses the date and the SSCC but not the store, so the same SSCC on the same
        // day maps to one key across stores.
        if (sscc != null) {
            queries.lock(SSCC_LOCK_SPACE,
                    (pallet.getDeliveryDate() + "|" + sscc).hashCode());
        }

        // The totals are read after the locks are taken. The new quantity is passed separately
        // because this line is not yet saved.
        WmsSortingRules.checkAllocated(quantity,
                queries.sorted(pallet.getStoreId(), pallet.getDeliveryDate(), articleId),
                queries.allocated(pallet.getStoreId(), pallet.getDeliveryDate(), articleId));
        if (sscc != null) {
            WmsSortingRules.checkSscc(quantity,
                    queries.ssccSigns(pallet.getDeliveryDate(), sscc));
        }

        // The line is saved only after every check has passed; a failed check throws before
        // anything is written.
        WmsPalletLine line = new WmsPalletLine();
        line.setId(id);
        line.setPalletId(palletId);
        line.setArticleId(articleId);
        line.setQuantity(quantity);
        line.setSscc(sscc);
        line.setCreatedAt(clock.instant());
        line.setCreatedBy(user.fullName());
        return new Made<>(toResponse(palletLines.save(line)), true);
    }

    /**
     * Одобрение: SORTING -> READY; за вече READY палет нищо не се променя, другите
     * статуси дават конфликт. Връща разликите разпределено/сортирано по артикул.
     */
    @Transactional
    public WmsSortingDtos.ApproveResponse approve(UUID id, AuthenticatedUser user) {
        WmsPallet pallet = own(id, user);
        WmsPallet.Status status = pallet.knownStatus();
        if (status == WmsPallet.Status.SORTING) {
            pallet.setStatus(WmsPallet.Status.READY.name());
            pallet.setApprovedAt(clock.instant());
            pallet.setApprovedBy(user.fullName());
            pallet = pallets.save(pallet);
        } else if (status != WmsPallet.Status.READY) {
            throw new WmsConflictException("Палетът е „" + pallet.getStatus()
                    + "“ - тук не се одобрява.");
        }
        // само артикулите с ненулева разлика
        List<WmsSortingDtos.ArticleSorting> differences =
                articlesOf(pallet.getStoreId(), pallet.getDeliveryDate()).stream()
                        .filter(a -> a.left().signum() != 0)
                        .toList();
        // The differences cover every pallet of the store and day, not only this pallet, because
        // articlesOf sums the day-wide rows.
        return new WmsSortingDtos.ApproveResponse(toResponse(pallet), differences);
    }

    // --- ОБОБЩЕНИЕ ---------------------------------------------------------

    /** обобщение за деня по магазини: лента, палети и разпределено/сортирано по артикул */
    @Transactional(readOnly = true)
    public WmsSortingDtos.SortingResponse sorting(LocalDate date) {
        // Both maps hold the totals of the whole day, grouped as store, then article, then sum.
        Map<UUID, Map<UUID, BigDecimal>> allocated = byStore(queries.allocatedOfDay(date));
        Map<UUID, Map<UUID, BigDecimal>> sorted = byStore(queries.sortedOfDay(date));
        Map<UUID, List<WmsPallet>> palletsByStore = pallets.findByDeliveryDateOrderByNumberAscIdAsc(date).stream()
                .collect(Collectors.groupingBy(WmsPallet::getStoreId));

        // Collects every store that has allocation, sorting, pallets or a held lane; the final
        // order is set later by the sort.
        Set<UUID> storeIds = new TreeSet<>(
                Comparator.comparing(UUID::toString));
        storeIds.addAll(allocated.keySet());
        storeIds.addAll(sorted.keySet());
        storeIds.addAll(palletsByStore.keySet());
        // и магазините със заета лента за деня, дори без товар
        lanes.held(date).forEach(d -> storeIds.add(d.getStoreId()));
        // A store id with no stored record still gets an entry, with a null code and name.
        Map<UUID, WmsStore> storesById = stores.findAllById(storeIds).stream()
                .collect(Collectors.toMap(WmsStore::getId, Function.identity()));

        List<WmsSortingDtos.StoreSorting> out = new ArrayList<>();
        for (UUID storeId : storeIds) {
            WmsStore store = storesById.get(storeId);
            WmsLaneDay lane = lanes.current(storeId, date);
            out.add(new WmsSortingDtos.StoreSorting(
                    storeId,
                    store == null ? null : store.getCode(),
                    store == null ? null : store.getName(),
                    lane == null ? null : WmsLanes.toResponse(
                            laneRepository.findById(lane.getLaneId()).orElse(null)),
                    palletsByStore.getOrDefault(storeId, List.of()).stream()
                            .map(WmsSortingService::toResponse).toList(),
                    articles(allocated.getOrDefault(storeId, Map.of()),
                            sorted.getOrDefault(storeId, Map.of()))));
        }
        // Orders stores by code with nulls last, then by the id string: codes B, A and none come
        // out as A, B, none.
        out.sort(Comparator.comparing(WmsSortingDtos.StoreSorting::storeCode,
                        Comparator.nullsLast(Comparator.<String>naturalOrder()))
                .thenComparing(s -> s.storeId().toString()));
        return new WmsSortingDtos.SortingResponse(date, out);
    }

    // --- ЕТИКЕТ ------------------------------------------------------------

    @Transactional(readOnly = true)
    public WmsPalletLabelPdf.Label label(UUID id, AuthenticatedUser user) {
        WmsPallet pallet = own(id, user);
        // A missing store or lane leaves its fields on the label null instead of failing.
        WmsStore store = stores.findById(pallet.getStoreId()).orElse(null);
        WmsLane lane = pallet.getLaneId() == null ? null
                : laneRepository.findById(pallet.getLaneId()).orElse(null);
        return new WmsPalletLabelPdf.Label(pallet.getId(),
                store == null ? null : store.getCode(),
                store == null ? null : store.getName(),
                pallet.getDeliveryDate(),
                lane == null ? null : lane.getCode(),
                pallet.getNumber());
    }

    // --- помощни -----------------------------------------------------------

    /** разпределено/сортирано по артикул за един магазин и ден */
    private List<WmsSortingDtos.ArticleSorting> articlesOf(UUID storeId, LocalDate date) {
        // Each call runs both day-wide queries for all stores and keeps only one store's map.
        Map<UUID, BigDecimal> allocated =
                byStore(queries.allocatedOfDay(date)).getOrDefault(storeId, Map.of());
        Map<UUID, BigDecimal> sorted =
                byStore(queries.sortedOfDay(date)).getOrDefault(storeId, Map.of());
        return articles(allocated, sorted);
    }

    private static List<WmsSortingDtos.ArticleSorting> articles(Map<UUID, BigDecimal> allocated,
                                                                Map<UUID, BigDecimal> sorted) {
        // Uses the union of articles from both sides, and a side without the article counts as
        // zero: allocated 10 with nothing sorted gives 10.000 and 0.000. The remainder comes from
        // WmsSortingRules.left and is scaled too.
        Map<UUID, WmsSortingDtos.ArticleSorting> out = new TreeMap<>(
                Comparator.comparing(UUID::toString));
        Set<UUID> articles = new TreeSet<>(Comparator.comparing(UUID::toString));
        articles.addAll(allocated.keySet());
        articles.addAll(sorted.keySet());
        for (UUID article : articles) {
            BigDecimal a = scaled(allocated.get(article));
            BigDecimal s = scaled(sorted.get(article));
            out.put(article, new WmsSortingDtos.ArticleSorting(
                    article, a, s, scaled(WmsSortingRules.left(a, s))));
        }
        // The TreeMap keyed by the id string fixes the output order as ascending article id
        // string.
        return new ArrayList<>(out.values());
    }

    /** редовете { storeId, articleId, количество } -> магазин -> артикул -> сума */
    private static Map<UUID, Map<UUID, BigDecimal>> byStore(List<WmsSortingQueries.StoreArticle> rows) {
        Map<UUID, Map<UUID, BigDecimal>> out = new HashMap<>();
        for (WmsSortingQueries.StoreArticle row : rows) {
            // A null quantity counts as zero, and rows for the same store and article are summed:
            // 2 and 3 give 5.
            out.computeIfAbsent(row.getStoreId(), s -> new HashMap<>())
                    .merge(row.getArticleId(),
                            row.getQuantity() == null ? BigDecimal.ZERO : row.getQuantity(),
                            BigDecimal::add);
        }
        return out;
    }

    private WmsPallet own(UUID id, AuthenticatedUser user) {
        // A missing pallet throws NoSuchElementException before any access check is made.
        WmsPallet pallet = pallets.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такъв палет: " + id));
        access.checkOwn(pallet.getStoreId(), user);
        return pallet;
    }

    private static BigDecimal scaled(BigDecimal value) {
        // Null becomes 0.000, 2.5 becomes 2.500 and 0.0005 rounds up to 0.001.
        return (value == null ? BigDecimal.ZERO : value).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * This overload is static and takes one argument, so sorting can use it as a method reference;
     * it always sends no load warning.
     */
    static WmsSortingDtos.PalletResponse toResponse(WmsPallet p) {
        return toResponse(p, null);
    }

    static WmsSortingDtos.PalletResponse toResponse(WmsPallet p, String loadWarning) {
        return new WmsSortingDtos.PalletResponse(
                p.getId(), p.getStoreId(), p.getDeliveryDate(), p.getLaneId(),
                p.getNumber(), p.getStatus(), p.getApprovedAt(), p.getApprovedBy(),
                p.getCreatedAt(), p.getCreatedBy(),
                loadWarning);
    }

    /**
     * Copies the saved line's fields for both the new and the retried addLine response.
     */
    private static WmsSortingDtos.PalletLineResponse toResponse(WmsPalletLine l) {
        return new WmsSortingDtos.PalletLineResponse(
                l.getId(), l.getPalletId(), l.getArticleId(),
                l.getQuantity(), l.getSscc(),
                l.getCreatedAt(), l.getCreatedBy());
    }
}
