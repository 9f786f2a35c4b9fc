package bg.market.inventory.wms;

import bg.market.inventory.service.DocumentCodes;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The store-side order document: what an order is, what changes it and what may be changed.
 *
 * <p>An order belongs to one store and one delivery date. Its lines are replaced wholesale when the caller sends the collection. A line's
 * {@code multipleOf} is taken from the article settings as they are at the moment of the edit.
 *
 * <p>The clock runs in the shop's zone; whether an order may still be edited is decided from that time.
 */
@Service
public class WmsStoreOrderService {

    /**
     * Not final so that setClock can replace it. Every rules object is built from whichever clock
     * is set at the time of the call.
     */
    private final WmsStoreRepository stores;
    private final WmsArticleSettingsRepository settings;
    private final WmsStoreOrderRepository orders;
    private final WmsStoreOrderLineRepository lines;
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    public WmsStoreOrderService(WmsStoreRepository stores, WmsArticleSettingsRepository settings,
            WmsStoreOrderRepository orders, WmsStoreOrderLineRepository lines) {
        this.stores = stores;
        this.settings = settings;
        this.orders = orders;
        this.lines = lines;
    }

    /** Replaces the clock; by default it is the system clock in the shop's zone. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * A fresh rules object per call, so it always uses the current clock. Each public method
     * builds one and passes it along, so a single request is judged against a single instance.
     */
    private WmsOrderRules rules() {
        return new WmsOrderRules(clock);
    }

    /** The service's clock. */
    public Clock clock() {
        return clock;
    }

    /**
     * Both filters are optional. With neither given, every order is listed, newest delivery date
     * first.
     */
    @Transactional(readOnly = true)
    public List<WmsDtos.OrderResponse> list(UUID storeId, LocalDate deliveryDate) {
        List<WmsStoreOrder> found;
        if (storeId != null && deliveryDate != null) {
            found = orders.findByStoreIdAndDeliveryDateOrderByCreatedAtDesc(storeId, deliveryDate);
        } else if (storeId != null) {
            found = orders.findByStoreIdOrderByDeliveryDateDescCreatedAtDesc(storeId);
        } else if (deliveryDate != null) {
            found = orders.findByDeliveryDateOrderByCreatedAtDesc(deliveryDate);
        } else {
            found = orders.findAllByOrderByDeliveryDateDescCreatedAtDesc();
        }
        // The lines of all found orders come from one query, grouped by order id. An order with no
        // lines gets an empty list below.
        Map<UUID, List<WmsStoreOrderLine>> byOrder = lines
                .findByOrderIdIn(found.stream().map(WmsStoreOrder::getId).toList()).stream()
                .collect(Collectors.groupingBy(WmsStoreOrderLine::getOrderId));
        // A store id missing from the result maps to null. toResponse then reports that order as
        // locked, with no cut-off.
        Map<UUID, WmsStore> storesById = stores.findAllById(found.stream().map(WmsStoreOrder::getStoreId).distinct().toList())
                .stream().collect(Collectors.toMap(WmsStore::getId, Function.identity()));
        WmsOrderRules rules = rules();
        return found.stream()
                .map(o -> toResponse(o, storesById.get(o.getStoreId()), byOrder.getOrDefault(o.getId(), List.of()), rules))
                .toList();
    }

    @Transactional(readOnly = true)
    public WmsDtos.OrderResponse get(UUID id) {
        WmsStoreOrder order = order(id);
        // A missing store is passed on as null rather than rejected, so the order can still be
        // read.
        return toResponse(order, stores.findById(order.getStoreId()).orElse(null), lines.findByOrderId(id), rules());
    }

    /** Opens an empty order for a store and a delivery date. */
    @Transactional
    public WmsDtos.OrderResponse create(WmsDtos.CreateOrderRequest request, String createdBy) {
        WmsStore store = store(request.storeId());
        if (!store.isActive()) {
            throw new IllegalArgumentException("Магазинът е спрян - не приема заявки.");
        }
        WmsOrderRules rules = rules();
        // A store orders on its own delivery days, and only while it is still open for it.
        rules.checkDeliveryDay(store, request.deliveryDate());
        rules.checkEditable(store, request.deliveryDate());

        WmsStoreOrder order = new WmsStoreOrder();
        order.setStoreId(store.getId());
        order.setDeliveryDate(request.deliveryDate());
        order.setStatus(WmsStoreOrder.Status.OPEN.name());
        // A blank note is stored as null. Any other note is trimmed.
        order.setNote(request.note() != null && !request.note().isBlank() ? request.note().trim() : null);
        order.setCreatedBy(createdBy);
        order.setCreatedAt(clock.instant());
        return toResponse(orders.save(order), store, List.of(), rules);
    }

    /**
     * Opens an order under an id the client chose and fills it with the given lines. The preconditions are the single order's: the store
     * must be active, the date must be one of its delivery days, and the order must still be open for it.
     */
    @Transactional
    public WmsDtos.OrderResponse createWithLines(UUID id, WmsDtos.CreateOrderRequest request,
            List<WmsDtos.LineRequest> orderLines, String createdBy) {
        WmsStore store = store(request.storeId());
        if (!store.isActive()) {
            throw new IllegalArgumentException("Магазинът е спрян - не приема заявки.");
        }
        WmsOrderRules rules = rules();
        rules.checkDeliveryDay(store, request.deliveryDate());
        rules.checkEditable(store, request.deliveryDate());

        WmsStoreOrder order = new WmsStoreOrder();
        order.setId(id);
        order.setStoreId(store.getId());
        order.setDeliveryDate(request.deliveryDate());
        order.setStatus(WmsStoreOrder.Status.OPEN.name());
        order.setNote(request.note() != null && !request.note().isBlank() ? request.note().trim() : null);
        order.setCreatedBy(createdBy);
        order.setCreatedAt(clock.instant());
        orders.save(order);
        // Marking "lines" as sent makes replaceLines apply the collection. It reloads the order
        // and checks editability again.
        return replaceLines(id, new WmsDtos.LinesRequest(orderLines), Set.of("lines"));
    }

    /**
     * Replaces the order's lines wholesale. Only sent fields apply; an absent collection leaves the lines alone.
     *
     * <p>Allocated quantities are never written here.
     */
    @Transactional
    public WmsDtos.OrderResponse replaceLines(UUID id, WmsDtos.LinesRequest request, Set<String> sent) {
        WmsStoreOrder order = order(id);
        WmsStore store = store(order.getStoreId());
        WmsOrderRules rules = rules();
        // This check comes before the "not sent" return, so even an empty edit on a locked order
        // fails.
        checkEditable(order, store, rules);

        List<WmsStoreOrderLine> current = lines.findByOrderId(id);
        // An absent or null collection leaves the lines alone. An empty list is a real collection
        // and deletes every line.
        if (!SentFields.sent(sent, "lines") || request.lines() == null) {
            return toResponse(order, store, current, rules);
        }

        // One line per article, rejected up front with a clear message.
        Set<UUID> seen = new HashSet<>();
        for (WmsDtos.LineRequest line : request.lines()) {
            // Duplicates are rejected before anything is written, so a rejected request changes
            // nothing.
            if (!seen.add(line.articleId())) {
                throw new IllegalArgumentException("Артикул " + line.articleId() + " е два пъти в заявката.");
            }
        }

        // The multiples are read once, before any line is written, so every line of one edit is judged against the same settings.
        Map<UUID, BigDecimal> multiples = new HashMap<>();
        // An article with no settings row has no entry here. Its multiple is null, both in the
        // check and in the stored multipleOf.
        settings.findByArticleIdIn(seen).forEach(s -> multiples.put(s.getArticleId(), s.getOrderMultiple()));
        for (WmsDtos.LineRequest line : request.lines()) {
            rules.checkQuantity(line.requestedQuantity(), multiples.get(line.articleId()));
        }

        // Lines are upserted in place: a line's id is deterministic, so a line sent again is the same row, not a row and a replacement.
        Map<UUID, WmsStoreOrderLine> byArticle = new HashMap<>();
        current.forEach(l -> byArticle.put(l.getArticleId(), l));
        List<WmsStoreOrderLine> kept = new ArrayList<>();
        for (WmsDtos.LineRequest line : request.lines()) {
            // Removing rather than reading leaves exactly the articles no longer sent in byArticle
            // after the loop.
            WmsStoreOrderLine row = byArticle.remove(line.articleId());
            if (row == null) {
                row = new WmsStoreOrderLine();
                // The id depends only on the order and the article, so the same article on the
                // same order always gets the same row id.
                row.setId(WmsStoreOrderLine.idFor(id, line.articleId()));
                row.setOrderId(id);
                row.setArticleId(line.articleId());
            }
            row.setRequestedQuantity(line.requestedQuantity());
            row.setMultipleOf(multiples.get(line.articleId()));
            // A null note keeps the line's existing note. A blank note clears it, and any other
            // note is trimmed.
            if (line.note() != null) {
                row.setNote(line.note().isBlank() ? null : line.note().trim());
            }
            kept.add(lines.save(row));
        }
        // Articles that were sent earlier and are not in this collection: removed. The collection is the order.
        lines.deleteAll(byArticle.values());

        // The order is touched on every applied collection, even when the lines come out the same.
        order.setUpdatedAt(clock.instant());
        orders.save(order);
        return toResponse(order, store, kept, rules);
    }

    /**
     * Sends the order: open -> submitted. An order already submitted, allocated or closed is returned unchanged. Submitting an empty order
     * is rejected.
     */
    @Transactional
    public WmsDtos.OrderResponse submit(UUID id) {
        WmsStoreOrder order = order(id);
        WmsStore store = store(order.getStoreId());
        WmsOrderRules rules = rules();
        List<WmsStoreOrderLine> current = lines.findByOrderId(id);

        // An order already sent is returned before the editability check. Submitting it again
        // after the cut-off therefore still succeeds without change.
        WmsStoreOrder.Status status = order.knownStatus();
        if (status == WmsStoreOrder.Status.SUBMITTED || status == WmsStoreOrder.Status.ALLOCATED || status == WmsStoreOrder.Status.CLOSED) {
            return toResponse(order, store, current, rules);
        }
        checkEditable(order, store, rules);
        // The empty check comes after the editability check, so a locked empty order reports the
        // lock, not the emptiness.
        if (current.isEmpty()) {
            throw new IllegalArgumentException("Заявката е празна.");
        }
        order.setStatus(WmsStoreOrder.Status.SUBMITTED.name());
        order.setSubmittedAt(clock.instant());
        return toResponse(orders.save(order), store, current, rules);
    }

    /** Editable means open or submitted, and still allowed by the store's rules for the delivery date. */
    private static void checkEditable(WmsStoreOrder order, WmsStore store, WmsOrderRules rules) {
        WmsStoreOrder.Status status = order.knownStatus();
        // Status is checked before time, so a non-editable status is reported as such even when
        // the cut-off has also passed.
        if (status != WmsStoreOrder.Status.OPEN && status != WmsStoreOrder.Status.SUBMITTED) {
            throw new WmsOrderLockedException("Заявката е в състояние „" + order.getStatus() + "“ - тук не се променя.");
        }
        rules.checkEditable(store, order.getDeliveryDate());
    }

    private WmsStoreOrder order(UUID id) {
        return orders.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такава заявка: " + id));
    }

    private WmsStore store(UUID id) {
        return stores.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такъв магазин: " + id));
    }

    /**
     * Builds the response. The cut-off is the store's cut-off time, {@code cutoffDaysBefore} days before delivery, in the shop's zone; it is
     * null when the store is missing.
     */
    private static WmsDtos.OrderResponse toResponse(WmsStoreOrder o, WmsStore store, List<WmsStoreOrderLine> orderLines,
            WmsOrderRules rules) {
        // Example: delivery on a Friday, cutoffDaysBefore 2 and cutoffTime 14:00 give Wednesday
        // 14:00 in the shop's zone.
        Instant cutoffAt = store == null ? null
                : ZonedDateTime.of(o.getDeliveryDate().minusDays(store.getCutoffDaysBefore()), store.getCutoffTime(),
                        DocumentCodes.SHOP_ZONE).toInstant();
        // A missing store leaves no cut-off to judge against, so the order counts as locked.
        boolean locked = store == null || rules.isLocked(store, o.getDeliveryDate());
        List<WmsDtos.LineResponse> lineResponses = orderLines.stream()
                .map(l -> new WmsDtos.LineResponse(l.getId(), l.getArticleId(), l.getRequestedQuantity(), l.getAllocatedQuantity(),
                        l.getMultipleOf(), l.getNote()))
                .toList();
        return new WmsDtos.OrderResponse(o.getId(), o.getStoreId(), o.getDeliveryDate(), o.getStatus(), locked, cutoffAt, o.getNote(),
                o.getCreatedAt(), o.getCreatedBy(), o.getSubmittedAt(), o.getUpdatedAt(), lineResponses);
    }
}
