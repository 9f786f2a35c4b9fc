/*
 * Keeps per-store order templates and turns either a template or the store's latest sent order
 * into a new store order. Store ownership is checked through access, either directly or through
 * own(). Template creation and both copy paths are idempotent on an id the caller supplies: a
 * known id returns the stored record. Both copy paths build Source lists sorted by article id and
 * pass them to copy(). copy() loads order multiples, asks articles about the positive-quantity
 * articles, applies WmsCopyRules and creates the order through orderService.createWithLines. Saved
 * carries the created flag that status() maps to 201 or 200.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.wms.WmsCopyRules.Source;
import bg.market.inventory.wms.WmsDtos.CreateOrderRequest;
import bg.market.inventory.wms.WmsDtos.LineRequest;
import bg.market.inventory.wms.WmsTemplateDtos.CopyResponse;
import bg.market.inventory.wms.WmsTemplateDtos.TemplateLineRequest;
import bg.market.inventory.wms.WmsTemplateDtos.TemplateLineResponse;
import bg.market.inventory.wms.WmsTemplateDtos.TemplateRequest;
import bg.market.inventory.wms.WmsTemplateDtos.TemplateResponse;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Шаблони за заявки и повтаряне на последната подадена заявка.
 *
 * <p>Създаването е идемпотентно по id: повторено подаване с вече видено id
 * връща съществуващия запис, а не нов.
 */
@Service
public class WmsOrderTemplateService {

    /** Статусите, при които заявката се брои за подадена. */
    static final List<String> SENT = List.of("SUBMITTED", "ALLOCATED", "CLOSED");

    /**
     * Conflict message that fromTemplate passes to copy() for the case where no template line
     * survives the copy rules.
     */
    static final String NOTHING_TO_ORDER =
            "\u0428\u0430\u0431\u043b\u043e\u043d\u044a\u0442 \u043d\u044f\u043c\u0430 \u0440\u0435\u0434\u043e\u0432\u0435, \u043a\u043e\u0438\u0442\u043e \u043c\u043e\u0436\u0435 \u0434\u0430 \u0441\u0435 \u043f\u043e\u0440\u044a\u0447\u0430\u0442 \u0434\u043d\u0435\u0441.";

    /**
     * Same role as NOTHING_TO_ORDER, but repeatLast passes it when copying the latest sent order.
     */
    static final String LAST_NOTHING_TO_ORDER =
            "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0430\u0442\u0430 \u0437\u0430\u044f\u0432\u043a\u0430 \u043d\u044f\u043c\u0430 \u0440\u0435\u0434\u043e\u0432\u0435, \u043a\u043e\u0438\u0442\u043e \u043c\u043e\u0436\u0435 \u0434\u0430 \u0441\u0435 \u043f\u043e\u0440\u044a\u0447\u0430\u0442 \u0434\u043d\u0435\u0441.";

    /**
     * Message of the NoSuchElementException repeatLast throws when the store has no order in any
     * SENT status.
     */
    static final String NO_LAST = "\u041c\u0430\u0433\u0430\u0437\u0438\u043d\u044a\u0442 \u043e\u0449\u0435 \u043d\u044f\u043c\u0430 \u043f\u043e\u0434\u0430\u0434\u0435\u043d\u0430 \u0437\u0430\u044f\u0432\u043a\u0430, \u043a\u043e\u044f\u0442\u043e \u0434\u0430 \u0441\u0435 \u043f\u043e\u0432\u0442\u043e\u0440\u0438.";

    private final WmsOrderTemplateRepository templates;
    /**
     * Supplies the store's latest order whose status is in SENT.
     */
    private final WmsLastOrderRepository lastOrders;
    /**
     * Used only by sentAgain, to spot an orderId that already exists.
     */
    private final WmsStoreOrderRepository orders;
    private final WmsStoreOrderLineRepository orderLines;
    private final WmsArticleSettingsRepository settings;
    /**
     * Creates the copied order, and reloads an existing order when a request is replayed.
     */
    private final WmsStoreOrderService orderService;
    private final WmsStoreAccess access;
    /**
     * Its notOrderable result is handed unchanged to WmsCopyRules.copy, which decides which lines
     * are skipped.
     */
    private final WmsArticleCheck articles;

    public WmsOrderTemplateService(WmsOrderTemplateRepository templates,
            WmsLastOrderRepository lastOrders, WmsStoreOrderRepository orders,
            WmsStoreOrderLineRepository orderLines, WmsArticleSettingsRepository settings,
            WmsStoreOrderService orderService, WmsStoreAccess access, WmsArticleCheck articles) {
        this.templates = templates;
        this.lastOrders = lastOrders;
        this.orders = orders;
        this.orderLines = orderLines;
        this.settings = settings;
        this.orderService = orderService;
        this.access = access;
        this.articles = articles;
    }

    @Transactional(readOnly = true)
    public List<TemplateResponse> list(UUID storeId, AuthenticatedUser user) {
        // Ownership is checked before reading, so another store's templates are never returned.
        access.checkOwn(storeId, user);
        // Sorted by name, then by id, so templates with equal names still come back in a stable
        // order.
        return templates.findByStoreIdOrderByNameAscIdAsc(storeId).stream()
                .map(WmsOrderTemplateService::toResponse).toList();
    }

    @Transactional(readOnly = true)
    public TemplateResponse get(UUID id, AuthenticatedUser user) {
        // own() both loads the template and checks that the caller owns its store.
        return toResponse(own(id, user));
    }

    // ----- Идемпотентен запис --------------------------------------------------

    /**
     * Резултатът носи флага на създаването, от който зависи статусът: ново
     * създаване 201, повторение с вече записан id 200 с непромененото състояние.
     */
    public record Saved(TemplateResponse template, boolean created) {}

    /**
     * Създава шаблон с предоставеното id. Ако id вече е записано за същия
     * магазин, връща непромененото състояние, без значение какво е подадено
     * сега; id на друг магазин е грешка.
     */
    @Transactional
    public Saved create(UUID storeId, TemplateRequest request, Set<String> sent, AuthenticatedUser user) {
        // The target store is checked before the id lookup, so even a replay needs access to the
        // store.
        access.checkOwn(storeId, user);
        // The id is the idempotency key. Without it, a retried request could not be recognised as
        // the same template.
        if (request.id() == null) {
            throw new IllegalArgumentException("\u0428\u0430\u0431\u043b\u043e\u043d\u044a\u0442 \u0442\u0440\u044f\u0431\u0432\u0430 \u0434\u0430 \u043d\u043e\u0441\u0438 \u0441\u0432\u043e\u0435\u0442\u043e id.");
        }
        // The lookup is by id alone, not by store, so an id already taken by another store is
        // detected.
        Optional<WmsOrderTemplate> existing = templates.findById(request.id());
        if (existing.isPresent()) {
            // Rejecting here keeps another store's template from being returned as if it were this
            // store's.
            if (!existing.get().getStoreId().equals(storeId)) {
                throw new WmsConflictException("\u0428\u0430\u0431\u043b\u043e\u043d \u0441 \u0442\u043e\u0432\u0430 id \u0435 \u043d\u0430 \u0434\u0440\u0443\u0433 \u043c\u0430\u0433\u0430\u0437\u0438\u043d.");
            }
            // On replay, the name and lines of this request are ignored. The stored state comes
            // back with created=false, so the status is 200.
            return new Saved(toResponse(existing.get()), false);
        }
        WmsOrderTemplate template = new WmsOrderTemplate();
        template.setId(request.id());
        template.setStoreId(storeId);
        // name() rejects a null or blank name and trims it, so "  Weekly " is stored as "Weekly".
        template.setName(name(request.name()));
        // Lines are written only when "lines" is in sent and the list is non-null. Otherwise the
        // new template starts with no lines.
        if (SentFields.sent(sent, "lines") && request.lines() != null) {
            replaceLines(template, request.lines());
        }
        // The response is built from the entity that save returned, with created=true, so the
        // status is 201.
        return new Saved(toResponse(templates.save(template)), true);
    }

    // ----- Шаблон -------------------------------------------------------------

    @Transactional
    public TemplateResponse update(UUID id, TemplateRequest request, Set<String> sent, AuthenticatedUser user) {
        // own() throws NoSuchElementException for an unknown id before any field is changed.
        WmsOrderTemplate template = own(id, user);
        // Всичко, което не е изпратено, пази своята стойност.
        if (SentFields.sent(sent, "name")) template.setName(name(request.name()));
        if (SentFields.sent(sent, "lines")) {
            // Изпратено null изпразва списъка като [].
            replaceLines(template, request.lines() == null ? List.of() : request.lines());
        }
        // Flushing here makes database errors from the changed lines surface in this method rather
        // than at commit.
        return toResponse(templates.saveAndFlush(template));
    }

    @Transactional
    public void delete(UUID id, AuthenticatedUser user) {
        // own() ensures the caller owns the template's store before it is deleted.
        templates.delete(own(id, user));
    }

    private WmsOrderTemplate own(UUID id, AuthenticatedUser user) {
        WmsOrderTemplate template = templates.findById(id)
                .orElseThrow(() -> new NoSuchElementException("\u041d\u044f\u043c\u0430 \u0442\u0430\u043a\u044a\u0432 \u0448\u0430\u0431\u043b\u043e\u043d: " + id));
        // Ownership is checked against the store recorded on the template, because callers pass
        // only the template id.
        access.checkOwn(template.getStoreId(), user);
        return template;
    }

    private static String name(String name) {
        // A null, empty or whitespace-only name is refused before it is trimmed.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("\u0428\u0430\u0431\u043b\u043e\u043d\u044a\u0442 \u0442\u0440\u044f\u0431\u0432\u0430 \u0434\u0430 \u0438\u043c\u0430 \u0438\u043c\u0435.");
        }
        return name.trim();
    }

    /**
     * Заменя редовете така, че getLines() да не губи управляваната колекция.
     * Редовете извън новия набор се махат, съществуващ ред за артикул от новия
     * набор се обновява на място.
     */
    private static void replaceLines(WmsOrderTemplate template, List<TemplateLineRequest> wanted) {
        // This first pass checks the whole request before the collection is touched, so a rejected
        // request leaves the existing lines as they were.
        Map<UUID, BigDecimal> byArticle = new HashMap<>();
        for (TemplateLineRequest line : wanted) {
            // Zero is accepted; only negative quantities are refused.
            if (line.quantity().signum() < 0) {
                throw new IllegalArgumentException("\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e\u0442\u043e \u0432 \u0448\u0430\u0431\u043b\u043e\u043d\u0430 \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0435 \u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u043d\u043e.");
            }
            // put returns the earlier quantity for the same article. For example, A:2 followed by
            // A:3 returns 2, so the request is rejected.
            if (byArticle.put(line.articleId(), line.quantity()) != null) {
                // Два реда за един артикул са грешка.
                throw new IllegalArgumentException(
                        "\u0410\u0440\u0442\u0438\u043a\u0443\u043b " + line.articleId() + " \u0435 \u0434\u0432\u0430 \u043f\u044a\u0442\u0438 \u0432 \u0448\u0430\u0431\u043b\u043e\u043d\u0430.");
            }
        }
        // Lines are removed in place rather than by swapping the list, so the managed collection
        // stays the same object.
        template.getLines().removeIf(l -> !byArticle.containsKey(l.getArticleId()));

        Set<UUID> present = new HashSet<>();
        // After the removal, every remaining article is in byArticle, so get returns its new
        // quantity. Updated lines keep their ids.
        for (WmsOrderTemplateLine line : template.getLines()) {
            line.setQuantity(byArticle.get(line.getArticleId()));
            present.add(line.getArticleId());
        }
        // present.add is true only for articles not already on the template, so each is appended
        // once, in request order. Example: with A:1 and B:2 on the template and B:5, C:1 wanted, A
        // is removed, B becomes 5 and C is added.
        for (TemplateLineRequest line : wanted) {
            if (present.add(line.articleId())) {
                WmsOrderTemplateLine row = new WmsOrderTemplateLine();
                // The row id is derived from the template id and the article id, through idFor.
                row.setId(WmsOrderTemplateLine.idFor(template.getId(), line.articleId()));
                row.setTemplate(template);
                row.setArticleId(line.articleId());
                row.setQuantity(line.quantity());
                template.getLines().add(row);
            }
        }
    }

    // ----- Създаване от шаблон и повтаряне -------------------------------------

    @Transactional
    public CopyResponse fromTemplate(UUID templateId, LocalDate date, UUID orderId, AuthenticatedUser user) {
        // own() checks access, so a foreign template cannot be copied.
        WmsOrderTemplate template = own(templateId, user);
        // Sorting by article id gives copy() a fixed order whatever order the collection is in.
        List<Source> sources = template.getLines().stream()
                .sorted(Comparator.comparing(WmsOrderTemplateLine::getArticleId))
                .map(l -> new Source(l.getArticleId(), l.getQuantity())).toList();
        // The order goes to the template's own store, taken from the stored template.
        return copy(template.getStoreId(), date, orderId, sources, NOTHING_TO_ORDER, user);
    }

    @Transactional
    public CopyResponse repeatLast(UUID storeId, LocalDate date, UUID orderId, AuthenticatedUser user) {
        // There is no template to check, so the store itself is checked for the caller.
        access.checkOwn(storeId, user);
        // Проверката по id е преди търсенето на „последна заявка": след повтаряне
        // последна е току-що подадената.
        Optional<CopyResponse> again = sentAgain(storeId, orderId);
        // A replayed orderId returns the order created the first time, without searching again.
        if (again.isPresent()) return again.get();
        // The repository gets the SENT statuses and a page of size one, and the first result is
        // used. An empty result throws NoSuchElementException with NO_LAST.
        WmsStoreOrder last = lastOrders
                .findLast(storeId, SENT, PageRequest.of(0, 1)).stream().findFirst()
                .orElseThrow(() -> new NoSuchElementException(NO_LAST));
        // Each copied quantity is the requested quantity of that line in the latest order.
        List<Source> sources = orderLines.findByOrderId(last.getId()).stream()
                .sorted(Comparator.comparing(WmsStoreOrderLine::getArticleId))
                .map(l -> new Source(l.getArticleId(), l.getRequestedQuantity())).toList();
        return copy(storeId, date, orderId, sources, LAST_NOTHING_TO_ORDER, user);
    }

    /**
     * Общият край на двата пътя: филтър на неподлежащите на поръчка, кратно,
     * после самата заявка — само ако остане поне един ред — през createWithLines.
     * Идемпотентността е по orderId.
     */
    private CopyResponse copy(UUID storeId, LocalDate date, UUID orderId,
            List<Source> sources, String nothingToOrder, AuthenticatedUser user) {
        // For fromTemplate this is the only idempotency check; for repeatLast it repeats the one
        // already done.
        Optional<CopyResponse> again = sentAgain(storeId, orderId);
        if (again.isPresent()) return again.get();
        // The date is checked only after the replay check, so a replay without a date still
        // returns the existing order.
        if (date == null) {
            throw new IllegalArgumentException("\u041b\u0438\u043f\u0441\u0432\u0430 \u0434\u0435\u043d\u044f\u0442 \u043d\u0430 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430 (date).");
        }
        // Distinct article ids let the order multiples be loaded in one query.
        Set<UUID> ids = new HashSet<>();
        sources.forEach(s -> ids.add(s.articleId()));
        Map<UUID, BigDecimal> multiples = new HashMap<>();
        // Articles without a settings row are simply absent from multiples.
        settings.findByArticleIdIn(ids).forEach(s -> multiples.put(s.getArticleId(), s.getOrderMultiple()));

        // Only articles with a non-null, positive quantity are passed to notOrderable.
        List<UUID> positive = sources.stream()
                .filter(s -> s.quantity() != null && s.quantity().signum() > 0)
                .map(Source::articleId).toList();
        WmsCopyRules.Result result = WmsCopyRules.copy(sources, articles.notOrderable(positive), multiples);
        // When no line is left, a conflict with the caller's message is thrown and no order is
        // created.
        if (result.lines().isEmpty()) {
            throw new WmsConflictException(nothingToOrder);
        }
        List<LineRequest> lines = new ArrayList<>();
        // The lines follow the iteration order of result.lines(). The third LineRequest field is
        // left null.
        result.lines().forEach((article, quantity) -> lines.add(new LineRequest(article, quantity, null)));
        // The skipped and adjusted lists from the copy rules are returned next to the new order.
        return new CopyResponse(orderService.createWithLines(orderId,
                new CreateOrderRequest(storeId, date, null), lines, user.fullName()),
                result.skipped(), result.adjusted());
    }

    /**
     * Готов резултат за вече видено id: истинската заявка, без пропуснати и
     * коригирани редове. Чуждо id е грешка.
     */
    private Optional<CopyResponse> sentAgain(UUID storeId, UUID orderId) {
        // An orderId is required, because replay detection depends on it.
        if (orderId == null) {
            throw new IllegalArgumentException("\u0417\u0430\u044f\u0432\u043a\u0430\u0442\u0430 \u0442\u0440\u044f\u0431\u0432\u0430 \u0434\u0430 \u043d\u043e\u0441\u0438 \u0441\u0432\u043e\u0435\u0442\u043e id (orderId).");
        }
        Optional<WmsStoreOrder> existing = orders.findById(orderId);
        // An unknown orderId means a first request, so the caller goes on to create the order.
        if (existing.isEmpty()) return Optional.empty();
        // An id already used by another store's order is a conflict rather than a replay.
        if (!existing.get().getStoreId().equals(storeId)) {
            throw new WmsConflictException("\u0417\u0430\u044f\u0432\u043a\u0430 \u0441 \u0442\u043e\u0432\u0430 id \u0435 \u043d\u0430 \u0434\u0440\u0443\u0433 \u043c\u0430\u0433\u0430\u0437\u0438\u043d.");
        }
        // The original skipped and adjusted lists are not stored, so a replay returns them empty
        // alongside the reloaded order.
        return Optional.of(new CopyResponse(orderService.get(orderId), List.of(), List.of()));
    }

    private static TemplateResponse toResponse(WmsOrderTemplate template) {
        // Lines are sorted by article id, so the response order does not depend on the
        // collection's order.
        List<TemplateLineResponse> lines = template.getLines().stream()
                .sorted(Comparator.comparing(WmsOrderTemplateLine::getArticleId))
                .map(l -> new TemplateLineResponse(l.getId(), l.getArticleId(), l.getQuantity()))
                .toList();
        return new TemplateResponse(template.getId(), template.getStoreId(), template.getName(),
                template.getCreatedAt(), template.getUpdatedAt(), lines);
    }

    /**
     * A newly created template maps to 201 CREATED; a replay maps to 200 OK.
     */
    static HttpStatus status(Saved saved) {
        return saved.created() ? HttpStatus.CREATED : HttpStatus.OK;
    }
}
