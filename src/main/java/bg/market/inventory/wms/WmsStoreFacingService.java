package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.DocumentCodes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The store-side service behind {@code /api/inventory/wms/store/**}: a store reads its own orders,
 * sends them in, and browses the sellable catalog.
 *
 * <p>The cut-off check lives here: {@link #checkNotPast} guards every store mutation — lines save and
 * submission — and throws {@link WmsCutoffPassedException} when the window has closed. The rule itself
 * is {@link WmsOrderRules}.
 */
@Service
public class WmsStoreFacingService {

    /** The message a store reads when its order window has closed; the exception carries it. */
    public static final String CUTOFF_PASSED_TEXT =
            "Today's order window is closed. Your cart is saved — "
                    + "submit it for the next delivery day.";

    /** How many upcoming delivery dates the picker offers. */
    static final int DELIVERY_DATES = 7;

    /** How far ahead the picker looks for them. */
    private static final int LOOK_AHEAD_DAYS = 56;

    /** The catalog version's domain, so a future change to the fingerprinted shape can be told apart. */
    static final String CATALOG_VERSION_PREFIX = "wms-store-catalog/1\n";

    private final WmsStoreAccess access;
    private final WmsStoreOrderService orders;
    private final WmsStoreOrderRepository orderRows;
    private final WmsArticleSettingsRepository settings;
    private final WmsProductClient products;
    private final ObjectMapper json;

    public WmsStoreFacingService(WmsStoreAccess access, WmsStoreOrderService orders,
                                 WmsStoreOrderRepository orderRows, WmsArticleSettingsRepository settings,
                                 WmsProductClient products, ObjectMapper json) {
        this.access = access;
        this.orders = orders;
        this.orderRows = orderRows;
        this.settings = settings;
        this.products = products;
        this.json = json;
    }

    /** The cut-off rule on the orders service's clock, built per call from {@code orders.clock()}. */
    private WmsOrderRules rules() {
        // A new rule object is built on each call from the orders service's clock. The cut-off and
        // the picker's "today" therefore use the same time source as the orders service.
        return new WmsOrderRules(orders.clock());
    }

    // ---- my orders -------------------------------------------------------------------------------

    @Transactional(readOnly = true)
    public WmsStoreFacingDtos.StoreOrdersResponse list(AuthenticatedUser user, String status) {
        WmsStore store = access.myStore(user);
        // This loads every order of the store and filters in memory. The status match is exact and
        // case-sensitive against o.status().
        List<WmsDtos.OrderResponse> mine = orders.list(store.getId(), null).stream()
                .filter(o -> status == null || status.isBlank() || status.equals(o.status()))
                .toList();
        return new WmsStoreFacingDtos.StoreOrdersResponse(mine, deliveryDates(store, DELIVERY_DATES));
    }

    @Transactional(readOnly = true)
    public WmsDtos.OrderResponse get(AuthenticatedUser user, UUID id) {
        // Ownership is checked before the view is loaded. An id belonging to another store gives
        // the same not-found as an unknown id.
        own(access.myStore(user), id);
        return orders.get(id);
    }

    /** The cart's "Save": replace the cart. An id not seen before is created here — which is why the
     *  delivery date and the lines are required on a create; the id comes from the path. */
    @Transactional
    public WmsDtos.OrderResponse putLines(AuthenticatedUser user, UUID id,
                                          WmsStoreFacingDtos.StoreLinesRequest request, Set<String> sent) {
        WmsStore store = access.myStore(user);
        // Whether this is a create or a replace depends only on whether a row with this
        // client-chosen id already exists.
        WmsStoreOrder existing = orderRows.findById(id).orElse(null);

        if (existing != null) {
            // Another store's order answers not-found, the same as own(), so its existence is not
            // revealed.
            if (!store.getId().equals(existing.getStoreId())) {
                throw notFound(id);
            }
            // A null date on an existing order is allowed and keeps the stored date. Only a
            // different date is refused.
            if (request.deliveryDate() != null && !request.deliveryDate().equals(existing.getDeliveryDate())) {
                throw new WmsConflictException("Заявката е за " + existing.getDeliveryDate()
                        + " - денят ѝ не се сменя.");
            }
            // The cut-off is checked against the stored delivery date, never the request's.
            checkNotPast(store, existing.getDeliveryDate(), existing);
            return orders.replaceLines(id, new WmsDtos.LinesRequest(request.lines()), sent);
        }

        // A create: the client must say for which day and with which lines.
        if (request.deliveryDate() == null) {
            throw new IllegalArgumentException("Новата заявка иска ден на доставка.");
        }
        if (request.lines() == null) {
            throw new IllegalArgumentException("Новата заявка иска редове.");
        }
        // A create is checked against the requested date before any row is written.
        checkNotPast(store, request.deliveryDate(), null);
        // The store id comes from the login, never from the request body.
        return orders.createWithLines(id, new WmsDtos.CreateOrderRequest(store.getId(),
                        request.deliveryDate(), request.note()),
                request.lines(), user.fullName());
    }

    /** The cart's "Submit": send the order in. */
    @Transactional
    public WmsDtos.OrderResponse submit(AuthenticatedUser user, UUID id) {
        WmsStore store = access.myStore(user);
        WmsStoreOrder order = own(store, id);
        // This runs after the ownership check, so a foreign id never reveals its cut-off state.
        checkNotPast(store, order.getDeliveryDate(), order);
        return orders.submit(id);
    }

    // ---- the cut-off check -----------------------------------------------------------------------

    /**
     * Throws {@link WmsCutoffPassedException} when {@code deliveryDate}'s window has closed, naming the
     * next open delivery date. {@code existing} is the order being edited (null for a create); an order
     * that is no longer OPEN is not checked here and is left to the orders service.
     */
    void checkNotPast(WmsStore store, LocalDate deliveryDate, WmsStoreOrder existing) {
        // Orders that are no longer OPEN pass here. Whether they may still change is decided by
        // the orders service.
        if (existing != null && existing.knownStatus() != WmsStoreOrder.Status.OPEN) {
            return;
        }
        if (rules().isLocked(store, deliveryDate)) {
            // Only one date is asked for. nextDeliveryDate ends up null when nothing is open
            // within LOOK_AHEAD_DAYS.
            List<WmsStoreFacingDtos.DeliveryDate> next = deliveryDates(store, 1);
            throw new WmsCutoffPassedException(CUTOFF_PASSED_TEXT,
                    next.isEmpty() ? null : next.get(0).date());
        }
    }

    /** The next {@code max} delivery dates this store can still order for, soonest first. */
    List<WmsStoreFacingDtos.DeliveryDate> deliveryDates(WmsStore store, int max) {
        WmsOrderRules rules = rules();
        // "Today" is taken in SHOP_ZONE, so the day rolls over at the shop's midnight, not the
        // server's.
        LocalDate today = orders.clock().instant().atZone(DocumentCodes.SHOP_ZONE).toLocalDate();
        List<WmsStoreFacingDtos.DeliveryDate> out = new ArrayList<>();
        // i runs from 0 to 56 inclusive, which is 57 days including today, and the loop stops
        // early once max dates are found. A store with no delivery days set gets an empty list.
        for (int i = 0; i <= LOOK_AHEAD_DAYS && out.size() < max; i++) {
            LocalDate day = today.plusDays(i);
            // delivery days are a weekday bit mask, Monday = bit 0
            int bit = 1 << (day.getDayOfWeek().getValue() - 1);
            if ((store.getDeliveryDays() & bit) != 0 && !rules.isLocked(store, day)) {
                // Example: a Friday delivery with cutoffDaysBefore 1 and cutoffTime 14:00 closes
                // Thursday at 14:00 shop time.
                Instant cutoffAt = ZonedDateTime.of(day.minusDays(store.getCutoffDaysBefore()),
                        store.getCutoffTime(), DocumentCodes.SHOP_ZONE).toInstant();
                out.add(new WmsStoreFacingDtos.DeliveryDate(day, cutoffAt));
            }
        }
        return out;
    }

    // ---- the catalog -----------------------------------------------------------------------------

    /**
     * The sellable catalog: the active articles, fetched from products, joined with the article
     * settings' order multiples. Throws {@link WmsProductsUnavailableException} when products cannot
     * be read, never a silently empty list.
     */
    @Transactional(readOnly = true)
    public WmsStoreFacingDtos.CatalogResponse catalog(String knownVersion) {
        List<WmsProductClient.ArticleId> active;
        // Any runtime failure, and a null list, both become WmsProductsUnavailableException. A
        // failed read is never shown as an empty catalog.
        try {
            active = products.active();
        } catch (RuntimeException down) {
            throw new WmsProductsUnavailableException();
        }
        if (active == null) {
            throw new WmsProductsUnavailableException();
        }

        Map<UUID, BigDecimal> multiples = new HashMap<>();
        // An article with no settings row gets a null multipleOf. If the settings hold the same
        // article twice, the last row read wins.
        settings.findAll().forEach(s -> multiples.put(s.getArticleId(), s.getOrderMultiple()));

        List<WmsStoreFacingDtos.CatalogItem> items = new ArrayList<>();
        for (WmsProductClient.ArticleId a : active) {
            // Articles without an id are dropped and are not counted.
            if (a.id() != null) {
                items.add(new WmsStoreFacingDtos.CatalogItem(a.id(), a.label(), multiples.get(a.id())));
            }
        }
        // Stable order whatever products returned — the version must change with the data, not with
        // a re-fetch's row order.
        items.sort(Comparator.comparing(i -> i.articleId().toString()));

        String version = version(items);
        // A null knownVersion never matches, so a first request always receives the full list.
        if (version.equals(knownVersion)) {
            // count is still reported when the items are left out.
            return new WmsStoreFacingDtos.CatalogResponse(version, items.size(), true, null);
        }
        return new WmsStoreFacingDtos.CatalogResponse(version, items.size(), false, items);
    }

    /**
     * The catalog version: SHA-256 hex over a named domain, a newline, and the JSON rendering of the
     * sorted items. The store echoes it back and gets no list if unchanged.
     */
    private String version(List<WmsStoreFacingDtos.CatalogItem> items) {
        try {
            // The version depends on how CatalogItem maps to JSON. Adding or renaming a field
            // changes every version, and clients then refetch the list.
            byte[] canonical = (CATALOG_VERSION_PREFIX
                    + json.writeValueAsString(items)).getBytes(StandardCharsets.UTF_8);
            // The result is always 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical));
        } catch (JsonProcessingException | NoSuchAlgorithmException e) {
            // Neither exception is expected here: every Java platform must provide SHA-256, and
            // the items are plain records.
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** The order or nothing — and the same "not found" for a row that is not this store's, so the id
     *  of another store's order never leaks. */
    private WmsStoreOrder own(WmsStore store, UUID id) {
        // An unknown id and a foreign id produce the identical message.
        WmsStoreOrder order = orderRows.findById(id).orElseThrow(() -> notFound(id));
        if (!store.getId().equals(order.getStoreId())) {
            throw notFound(id);
        }
        return order;
    }

    private static NoSuchElementException notFound(UUID id) {
        return new NoSuchElementException("Няма такава заявка: " + id);
    }
}
