/*
 * Works out, for one delivery date, how much of each article goes to stores' submitted or
 * allocated orders. day gathers those orders, groups their lines by article and computes
 * availability per article from stock on hand, this date's pallets and quantities still held for
 * other dates. collection reports request, availability and shortfall per article without writing
 * anything. allocate keeps only orders of stores whose ordering is locked and splits each article
 * with WmsAllocation.allocateAbove, using sorted quantities as per-store floors. It then saves
 * changed allocations and marks the orders ALLOCATED. The clock decides both the locking and the
 * date passed as today.
 */
package bg.market.inventory.wms;

import bg.market.inventory.service.DocumentCodes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WmsAllocationService {

    /**
     * An already allocated order is counted again, so running allocate again for the same date
     * recomputes its lines.
     */
    private static final Set<WmsStoreOrder.Status> COUNTED =
            Set.of(WmsStoreOrder.Status.SUBMITTED, WmsStoreOrder.Status.ALLOCATED);

    /**
     * Number of decimal places on every returned quantity, rounded HALF_UP.
     */
    private static final int SCALE = 3;

    private final WmsStoreRepository stores;
    private final WmsStoreOrderRepository orders;
    private final WmsStoreOrderLineRepository lines;
    private final WmsStockLevels stock;
    private final WmsSortingQueries sorting;
    private final WmsLoadingQueries loading;
    private final WmsPalletRepository pallets;
    private final WmsStockMovements stockMovements;
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    public WmsAllocationService(WmsStoreRepository stores, WmsStoreOrderRepository orders,
                                WmsStoreOrderLineRepository lines, WmsStockLevels stock,
                                WmsSortingQueries sorting, WmsLoadingQueries loading,
                                WmsPalletRepository pallets, WmsStockMovements stockMovements) {
        this.stores = stores;
        this.orders = orders;
        this.lines = lines;
        this.stock = stock;
        this.sorting = sorting;
        this.loading = loading;
        this.pallets = pallets;
        this.stockMovements = stockMovements;
    }

    /**
     * Replaces the clock used for order locking and for the today value in the availability
     * queries.
     */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    @Transactional(readOnly = true)
    public WmsDtos.CollectionResponse collection(LocalDate date) {
        Day day = day(date, order -> true);
        List<WmsDtos.CollectionLine> result = new ArrayList<>();
        for (Map.Entry<UUID, List<WmsStoreOrderLine>> article : day.byArticle().entrySet()) {
            BigDecimal requested = article.getValue().stream().map(WmsAllocationService::requested)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // available holds an entry for every key of day.byArticle; shortfall is the request
            // above availability, or zero when covered.
            BigDecimal available = day.available().get(article.getKey());
            result.add(new WmsDtos.CollectionLine(article.getKey(), scaled(requested), scaled(available),
                    scaled(requested.subtract(available).max(BigDecimal.ZERO))));
        }
        return new WmsDtos.CollectionResponse(date, result);
    }

    @Transactional
    public WmsDtos.AllocationResponse allocate(LocalDate date) {
        List<WmsStoreOrder> sent = counted(date);
        Map<UUID, WmsStore> storesById = stores.findAllById(
                sent.stream().map(WmsStoreOrder::getStoreId).distinct().toList()).stream()
                .collect(Collectors.toMap(WmsStore::getId, Function.identity()));
        WmsOrderRules rules = new WmsOrderRules(clock);
        // Only orders of stores whose ordering is already locked for the delivery date are allocated.
        Day day = day(date, order -> {
            WmsStore store = storesById.get(order.getStoreId());
            return store != null && rules.isLocked(store, order.getDeliveryDate());
        });
        // Counted orders left out because their store is missing or not yet locked.
        int waiting = sent.size() - day.orders().size();

        Map<UUID, WmsStoreOrder> ordersById = day.orders().stream()
                .collect(Collectors.toMap(WmsStoreOrder::getId, Function.identity()));
        Map<UUID, Map<UUID, BigDecimal>> sortedByArticle = new HashMap<>();
        if (!day.byArticle().isEmpty()) {
            // Quantities sortedOfDay returns per store become the floors in allocateAbove. A later
            // row for the same article and store replaces an earlier one.
            for (WmsSortingQueries.StoreArticle row : sorting.sortedOfDay(date, day.byArticle().keySet())) {
                sortedByArticle.computeIfAbsent(row.getArticleId(), a -> new HashMap<>())
                        .put(row.getStoreId(), row.getQuantity());
            }
        }

        List<WmsDtos.AllocationLine> result = new ArrayList<>();
        for (Map.Entry<UUID, List<WmsStoreOrderLine>> article : day.byArticle().entrySet()) {
            List<WmsAllocation.Line> asked = new ArrayList<>();
            for (WmsStoreOrderLine line : article.getValue()) {
                // Lines were loaded by the ids of day.orders, so every line finds its order here.
                UUID storeId = ordersById.get(line.getOrderId()).getStoreId();
                WmsStore store = storesById.get(storeId);
                // A line whose store is missing goes last: its priority is the highest number, and
                // TURN puts its null code at the end.
                asked.add(new WmsAllocation.Line(line.getId(), storeId,
                        store == null ? Integer.MAX_VALUE : store.getPriority(),
                        store == null ? null : store.getCode(),
                        requested(line), line.getMultipleOf()));
            }
            Map<UUID, BigDecimal> given = WmsAllocation.allocateAbove(
                    day.available().get(article.getKey()), asked,
                    sortedByArticle.getOrDefault(article.getKey(), Map.of()));
            for (WmsStoreOrderLine line : article.getValue()) {
                BigDecimal allocated = scaled(given.get(line.getId()));
                // compareTo ignores scale, so a stored 2.5 and a computed 2.500 count as equal and
                // the line is not saved again. The result still lists every line.
                if (line.getAllocatedQuantity() == null
                        || line.getAllocatedQuantity().compareTo(allocated) != 0) {
                    line.setAllocatedQuantity(allocated);
                    lines.save(line);
                }
                result.add(new WmsDtos.AllocationLine(line.getId(), line.getOrderId(),
                        ordersById.get(line.getOrderId()).getStoreId(), line.getArticleId(),
                        scaled(requested(line)), allocated));
            }
        }
        // Every kept order ends as ALLOCATED, including one whose lines all received zero.
        for (WmsStoreOrder order : day.orders()) {
            if (order.knownStatus() != WmsStoreOrder.Status.ALLOCATED) {
                order.setStatus(WmsStoreOrder.Status.ALLOCATED.name());
                orders.save(order);
            }
        }
        return new WmsDtos.AllocationResponse(date, day.orders().size(), waiting, result);
    }

    private List<WmsStoreOrder> counted(LocalDate date) {
        // The repository's creation-time order is replaced by id text order, so allocation input
        // is the same on every run.
        return orders.findByDeliveryDateOrderByCreatedAtDesc(date).stream()
                .filter(o -> COUNTED.contains(o.knownStatus()))
                .sorted(Comparator.comparing(o -> o.getId().toString()))
                .toList();
    }

    private Day day(LocalDate date, Predicate<WmsStoreOrder> keep) {
        List<WmsStoreOrder> counted = counted(date).stream().filter(keep).toList();
        // Articles are iterated in UUID text order and each article's lines in line id text order,
        // which keeps the split repeatable.
        Map<UUID, List<WmsStoreOrderLine>> byArticle = new TreeMap<>(Comparator.comparing(UUID::toString));
        if (!counted.isEmpty()) {
            for (WmsStoreOrderLine line : lines.findByOrderIdIn(
                    counted.stream().map(WmsStoreOrder::getId).toList())) {
                byArticle.computeIfAbsent(line.getArticleId(), a -> new ArrayList<>()).add(line);
            }
        }
        byArticle.values().forEach(l -> l.sort(Comparator.comparing(line -> line.getId().toString())));
        return new Day(counted, byArticle, available(date, byArticle.keySet()));
    }

    private Map<UUID, BigDecimal> available(LocalDate date, Collection<UUID> articles) {
        // The net quantity stockMovements reports for this delivery date's pallets is added to
        // on-hand stock below.
        Map<UUID, BigDecimal> loadedToday = articles.isEmpty() ? Map.of()
                : stockMovements.netLoaded(
                        pallets.findByDeliveryDateOrderByNumberAscIdAsc(date).stream()
                                .map(WmsPallet::getId).toList());
        Map<UUID, BigDecimal> held = new HashMap<>();
        if (!articles.isEmpty()) {
            LocalDate today = LocalDate.now(clock);
            Map<String, BigDecimal> loaded = new HashMap<>();
            // Allocations for other delivery dates are matched with what was loaded for the same
            // store, date and article, and only the unloaded rest is held back. For example, 10
            // allocated and 4 loaded leaves 6 held, while 4 allocated and 10 loaded leaves 0.
            for (WmsLoadingQueries.Day row : loading.loadedOfOtherDates(date, today, articles)) {
                loaded.put(key(row), row.getQuantity() == null ? BigDecimal.ZERO : row.getQuantity());
            }
            for (WmsLoadingQueries.Day row : loading.allocatedOfOtherDates(date, today, articles)) {
                BigDecimal allocated = row.getQuantity() == null ? BigDecimal.ZERO : row.getQuantity();
                BigDecimal stillHeld = allocated
                        .subtract(loaded.getOrDefault(key(row), BigDecimal.ZERO)).max(BigDecimal.ZERO);
                held.merge(row.getArticleId(), stillHeld, BigDecimal::add);
            }
        }
        Map<UUID, BigDecimal> available = new HashMap<>();
        for (UUID article : articles) {
            // Availability never drops below zero; for example, 5 on hand with 8 held gives 0.
            available.put(article, stock.onHand(article)
                    .add(loadedToday.getOrDefault(article, BigDecimal.ZERO))
                    .subtract(held.getOrDefault(article, BigDecimal.ZERO))
                    .max(BigDecimal.ZERO));
        }
        return available;
    }

    private static String key(WmsLoadingQueries.Day row) {
        // Joins store, delivery date and article so that loaded and allocated rows of the same
        // triple meet in one map entry.
        return row.getStoreId() + "|" + row.getDeliveryDate() + "|" + row.getArticleId();
    }

    private static BigDecimal requested(WmsStoreOrderLine line) {
        return line.getRequestedQuantity() == null ? BigDecimal.ZERO : line.getRequestedQuantity();
    }

    /**
     * Null becomes zero; for example, 1.2345 becomes 1.235 at three places.
     */
    private static BigDecimal scaled(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Snapshot of one date: the kept orders, their lines grouped by article, and the available
     * quantity per article.
     */
    private record Day(List<WmsStoreOrder> orders, Map<UUID, List<WmsStoreOrderLine>> byArticle,
                       Map<UUID, BigDecimal> available) {
    }
}
