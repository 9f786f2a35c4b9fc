/*
 * Handles internal stock requests from one location to another, usually a shop to the central
 * warehouse. create checks both locations and every line, merges repeated articles and saves the
 * order. suggest builds an unsaved request from the shop's reorder suggestions, which a caller can
 * then pass to create. makeTransfer turns an OPEN order into a stock transfer running the opposite
 * way and moves the order to PREPARING, while cancel closes an OPEN order; both load the order
 * through lock and refuse any other status. toResponse builds every returned view, resolving
 * location names and the linked transfer number.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.InternalOrder;
import bg.market.inventory.domain.InternalOrderLine;
import bg.market.inventory.domain.Location;
import bg.market.inventory.domain.LocationKind;
import bg.market.inventory.domain.StockTransfer;
import bg.market.inventory.dto.InternalOrderDtos;
import bg.market.inventory.dto.ReorderSuggestionResponse;
import bg.market.inventory.dto.TransferDtos;
import bg.market.inventory.repository.InternalOrderRepository;
import bg.market.inventory.repository.StockTransferRepository;
import bg.market.inventory.security.UserRole;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Вътрешни заявки от магазин към склад.
 *
 * Поток:
 * 1. Магазинът подава заявка с нуждите си
 * 2. Складът я поема и прави превод към магазина
 */
@Service
public class InternalOrderService {

    private final InternalOrderRepository orders;
    private final StockTransferRepository transfers;
    private final InventoryService inventory;
    private final LocationService locations;
    private final StockTransferService transferService;
    private final StockReportService reports;

    public InternalOrderService(InternalOrderRepository orders, StockTransferRepository transfers,
                                InventoryService inventory, LocationService locations,
                                StockTransferService transferService, StockReportService reports) {
        this.orders = orders;
        this.transfers = transfers;
        this.inventory = inventory;
        this.locations = locations;
        this.transferService = transferService;
        this.reports = reports;
    }

    /**
     * Магазинът подава заявка.
     *
     * Касиерът праща само магазин → централен
     */
    @Transactional
    public InternalOrderDtos.InternalOrderResponse create(InternalOrderDtos.CreateInternalOrderRequest request,
                                                          String by, UUID byId, UserRole role) {
        // requireActive maps a null id to the default location and rejects inactive ones. A
        // request with both ids null therefore resolves both ends to the default location and
        // fails the check below.
        Location shop = locations.requireActive(request.fromLocationId());
        Location warehouse = locations.requireActive(request.toLocationId());

        if (shop.getId().equals(warehouse.getId())) {
            throw new IllegalArgumentException("Заявката трябва да е от един обект към друг.");
        }
        // Only cashiers are limited to shop-to-warehouse; other roles may order between any two
        // distinct active locations.
        if (role == UserRole.CASHIER
                && (shop.getKind() != LocationKind.SHOP || warehouse.getKind() != LocationKind.WAREHOUSE)) {
            throw new IllegalArgumentException("Касиерът прави заявка само от магазин към централния склад.");
        }
        // Every line is validated before any entity is built, so one bad line rejects the whole
        // request and nothing is saved.
        if (request.lines() == null || request.lines().isEmpty()) {
            throw new IllegalArgumentException("Заявката няма нито един ред.");
        }

        // еднакъв артикул два пъти е една линия, с обединено количество
        Map<UUID, BigDecimal> wanted = new LinkedHashMap<>();
        for (InternalOrderDtos.OrderLineRequest line : request.lines()) {
            // Quantities are checked per raw line, so lines of 2 and 0 for the same article are
            // rejected rather than merged to 2.
            if (line.quantity() == null || line.quantity().signum() <= 0) {
                throw new IllegalArgumentException("Количеството на всеки ред трябва да е положително.");
            }
            // The map keeps insertion order, so lines appear in the order each article first
            // occurred; A:2, B:1, A:3.5 gives A:5.5, then B:1.
            wanted.merge(line.articleId(), line.quantity(), BigDecimal::add);
        }

        InternalOrder order = InternalOrder.builder()
                .id(UUID.randomUUID())
                .fromLocationId(shop.getId())
                .toLocationId(warehouse.getId())
                .note(clip(request.note(), 500))
                .createdBy(by)
                .createdById(byId)
                .createdAt(Instant.now())
                .build();
        // The number is derived from the id and the creation time, so it can only be set once the
        // builder has filled both.
        order.setNumber(DocumentCodes.of("ЗК", order.getId(), order.getCreatedAt()));

        // Rounding to three decimals happens after merging, so 1.2344 + 1.0002 is stored as 2.235
        // (from 2.2346), not as the sum of separately rounded values.
        for (Map.Entry<UUID, BigDecimal> e : wanted.entrySet()) {
            ProductServiceClient.ProductView article = inventory.requireArticle(e.getKey()); // име и мярка на артикула
            order.getLines().add(InternalOrderLine.builder()
                    .id(UUID.randomUUID())
                    .order(order)
                    .articleId(article.id())
                    .articleName(article.name())
                    .unitLabel(article.unitLabel())
                    .requestedQuantity(e.getValue().setScale(3, RoundingMode.HALF_UP))
                    .build());
        }
        return toResponse(orders.save(order));
    }

    /**
     * Предлаганата заявка към склада по минималните наличности на магазина.
     */
    @Transactional(readOnly = true)
    public InternalOrderDtos.CreateInternalOrderRequest suggest(UUID shopId, UUID warehouseId) {
        // Only positive suggested quantities become lines, because create would reject the others.
        // Nothing is saved here, and warehouseId passes through unchanged, so a null one becomes
        // the default location only when create runs.
        List<InternalOrderDtos.OrderLineRequest> lines = new ArrayList<>();
        for (ReorderSuggestionResponse s : reports.reorderSuggestions(Locations.resolve(shopId))) {
            if (s.suggestedQuantity() != null && s.suggestedQuantity().signum() > 0) {
                lines.add(new InternalOrderDtos.OrderLineRequest(s.articleId(), s.suggestedQuantity()));
            }
        }
        return new InternalOrderDtos.CreateInternalOrderRequest(
                Locations.resolve(shopId), warehouseId, "По минимални наличности", lines);
    }

    /**
     * Складът поема отворена заявка и прави превод от склада към магазина
     * със заявените количества.
     */
    @Transactional
    public TransferDtos.TransferResponse makeTransfer(UUID orderId, String by) {
        InternalOrder order = lock(orderId);
        if (order.getStatus() != InternalOrder.Status.OPEN) {
            throw new IllegalStateException("Заявка " + order.getNumber()
                    + " вече не чака склада (" + InternalOrderDtos.statusLabel(order.getStatus()) + ").");
        }

        List<TransferDtos.TransferLineRequest> lines = new ArrayList<>();
        for (InternalOrderLine line : order.getLines()) {
            lines.add(new TransferDtos.TransferLineRequest(line.getArticleId(), line.getRequestedQuantity()));
        }
        // Source and destination are swapped relative to the order: goods move from the order's
        // target (the warehouse) to its origin (the shop), using the requested quantities
        // unchanged.
        TransferDtos.TransferResponse transfer = transferService.create(new TransferDtos.CreateTransferRequest(
                order.getToLocationId(), order.getFromLocationId(),
                "По заявка " + order.getNumber(), lines), by);

        // преводът пази връзка към заявката, от която е направен
        StockTransfer made = transferService.find(transfer.id());
        // The transfer response only carries data, so the entity is fetched again to record the
        // order id on it.
        made.setInternalOrderId(order.getId());
        transfers.save(made);

        order.setTransferId(transfer.id());
        // Once the order is PREPARING, a repeated makeTransfer or a later cancel on it fails the
        // OPEN check.
        order.setStatus(InternalOrder.Status.PREPARING);
        orders.save(order);
        return transferService.get(transfer.id());
    }

    /**
     * Отказ от заявка. Отказва се само ОТВОРЕНА заявка; касиерът може да откаже
     * само заявка, която е направил сам. Документът остава, но се затваря.
     */
    @Transactional
    public InternalOrderDtos.InternalOrderResponse cancel(UUID orderId, String by, UUID byId, UserRole role) {
        InternalOrder order = lock(orderId);
        // Ownership is checked before status, so a cashier acting on someone else's order gets
        // AccessDeniedException whatever its status. A null byId never matches.
        if (role == UserRole.CASHIER && (byId == null || !byId.equals(order.getCreatedById()))) {
            throw new AccessDeniedException("Касиерът отказва само заявка, която е направил сам.");
        }
        if (order.getStatus() != InternalOrder.Status.OPEN) {
            throw new IllegalStateException("Заявка " + order.getNumber()
                    + " вече не чака склада (" + InternalOrderDtos.statusLabel(order.getStatus())
                    + ") - отказва се само заявка, която складът още не е поел.");
        }
        order.setStatus(InternalOrder.Status.CANCELLED);
        order.setClosedAt(Instant.now());
        // The cancellation text is appended after a separator, so a note of "urgent" gains " | "
        // plus the text. The 500-character clip cuts from the end, so a long note can lose the
        // appended text.
        order.setNote(clip((order.getNote() == null ? "" : order.getNote() + " | ")
                + "Отказана от " + by, 500));
        return toResponse(orders.save(order));
    }

    /** Заявките на обект или, без обект, последните 200; по желание само с даден статус. */
    @Transactional(readOnly = true)
    public List<InternalOrderDtos.InternalOrderResponse> list(UUID locationId, InternalOrder.Status status) {
        // The status filter runs in memory after the fetch, so with no location and a status
        // given, the result can hold fewer matching orders than exist.
        List<InternalOrder> all = locationId == null
                ? orders.findTop200ByOrderByCreatedAtDesc()
                : orders.findTouching(locationId);
        return all.stream()
                .filter(o -> status == null || o.getStatus() == status)
                .map(this::toResponse).toList();
    }

    @Transactional(readOnly = true)
    public InternalOrderDtos.InternalOrderResponse get(UUID id) {
        return toResponse(orders.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Заявката не е намерена: " + id)));
    }

    // ---------------------------------------------------------------------

    private InternalOrder lock(UUID id) {
        return orders.findByIdForUpdate(id)
                .orElseThrow(() -> new NoSuchElementException("Заявката не е намерена: " + id));
    }

    /**
     * Blank or null input gives null rather than an empty string. Otherwise the text is trimmed
     * and cut to max characters.
     */
    private static String clip(String s, int max) {
        if (s == null || s.isBlank()) {
            return null;
        }
        String t = s.trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    /**
     * The total adds the requested quantities of all lines regardless of their units; 2.000 and
     * 1.500 give 3.500.
     */
    InternalOrderDtos.InternalOrderResponse toResponse(InternalOrder o) {
        List<InternalOrderDtos.OrderLineResponse> lines = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (InternalOrderLine l : o.getLines()) {
            lines.add(new InternalOrderDtos.OrderLineResponse(
                    l.getId(), l.getArticleId(), l.getArticleName(), l.getUnitLabel(),
                    l.getRequestedQuantity(), l.getSuppliedQuantity()));
            total = total.add(l.getRequestedQuantity());
        }
        // A missing linked transfer leaves the number null instead of failing, and nameOf puts a
        // placeholder text in place of a missing location.
        String transferNumber = o.getTransferId() == null ? null
                : transfers.findById(o.getTransferId()).map(StockTransfer::getNumber).orElse(null);
        return new InternalOrderDtos.InternalOrderResponse(
                o.getId(), o.getNumber(),
                o.getFromLocationId(), locations.nameOf(o.getFromLocationId()),
                o.getToLocationId(), locations.nameOf(o.getToLocationId()),
                o.getStatus(), InternalOrderDtos.statusLabel(o.getStatus()),
                o.getTransferId(), transferNumber, o.getNote(),
                o.getCreatedBy(), o.getCreatedAt(), o.getClosedAt(),
                lines.size(), total, lines, o.getCreatedById());
    }
}
