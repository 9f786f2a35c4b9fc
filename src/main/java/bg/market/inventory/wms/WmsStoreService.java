/*
 * Maintains the store register and per-article order multiples through two JPA repositories. Reads
 * map entities to response records; writes go through one validator-copier, apply, which both
 * create and update share, so field rules live in one place. createStore first requires the core
 * scheduling fields and then calls apply with no sent set; updateStore loads the row, applies only
 * the sent fields and flushes. putArticleSettings upserts the single settings row per article and
 * validates the multiple itself.
 */
package bg.market.inventory.wms;

import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The store register and the per-article order multiple.
 *
 * <p>Stores are never deleted here; they are switched off through {@code active}.
 */
@Service
public class WmsStoreService {

    /** Every day of the week as a bit mask. */
    private static final int ALL_DAYS = 0x7F;

    /**
     * Store rows, read and written directly by this service.
     */
    private final WmsStoreRepository stores;
    /**
     * Per-article settings rows; each article has at most one, looked up by article id.
     */
    private final WmsArticleSettingsRepository settings;

    public WmsStoreService(WmsStoreRepository stores, WmsArticleSettingsRepository settings) {
        this.stores = stores;
        this.settings = settings;
    }

    /** Sorted by priority, then code. */
    @Transactional(readOnly = true)
    public List<WmsDtos.StoreResponse> listStores() {
        // The method reference resolves to the WmsStore overload of toResponse because the
        // stream's elements are stores.
        return stores.findAllByOrderByPriorityAscCodeAsc().stream().map(WmsStoreService::toResponse).toList();
    }

    @Transactional(readOnly = true)
    public WmsDtos.StoreResponse getStore(UUID id) {
        return toResponse(store(id));
    }

    @Transactional
    public WmsDtos.StoreResponse createStore(WmsDtos.StoreRequest request) {
        // A new store needs a partner, a priority, a cut-off time and delivery days.
        if (request.partnerId() == null || request.priority() == null || request.cutoffTime() == null
                || request.deliveryDays() == null) {
            // Rejected before apply runs, so no field is copied from an incomplete request; code,
            // name, minimumAmount, cutoffDaysBefore, confirmByStore and active stay optional.
            throw new IllegalArgumentException("Магазинът иска партньор, приоритет, час за край и дни за доставка.");
        }
        WmsStore store = new WmsStore();
        // No sent set is passed here; updateStore passes the caller's set instead.
        apply(store, request, null);
        return toResponse(stores.save(store));
    }

    @Transactional
    public WmsDtos.StoreResponse updateStore(UUID id, WmsDtos.StoreRequest request, Set<String> sent) {
        WmsStore store = store(id);
        apply(store, request, sent);
        // Flushing sends the UPDATE now, so database errors such as constraint violations surface
        // inside this call rather than at commit.
        return toResponse(stores.saveAndFlush(store));
    }

    @Transactional(readOnly = true)
    public List<WmsDtos.ArticleSettingsResponse> listArticleSettings() {
        return settings.findAll().stream().map(WmsStoreService::toResponse).toList();
    }

    /**
     * Sets an article's order multiple, creating the settings row when there is none. Setting it again updates the same row.
     */
    @Transactional
    public WmsDtos.ArticleSettingsResponse putArticleSettings(UUID articleId, WmsDtos.ArticleSettingsRequest request, Set<String> sent) {
        // Read first because whether the row exists decides how an absent orderMultiple is
        // treated.
        WmsArticleSettings row = settings.findByArticleId(articleId).orElse(null);
        if (!SentFields.sent(sent, "orderMultiple")) {
            // A settings row with no orderMultiple makes no sense, so an absent field is only an error when there is no row to update.
            if (row == null) {
                throw new IllegalArgumentException("Кратността (orderMultiple) липсва.");
            }
            return toResponse(row);
        }
        BigDecimal multiple = request.orderMultiple();
        // Zero and negatives are rejected; a fractional multiple such as 0.5 has signum 1 and is
        // accepted.
        if (multiple == null || multiple.signum() <= 0) {
            throw new IllegalArgumentException("Кратността трябва да е по-голяма от нула.");
        }
        // A new row is made only when none exists, so a second put for the same article changes
        // the existing row.
        if (row == null) {
            row = new WmsArticleSettings();
            row.setArticleId(articleId);
        }
        row.setOrderMultiple(multiple);
        return toResponse(settings.save(row));
    }

    private WmsStore store(UUID id) {
        return stores.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такъв магазин: " + id));
    }

    /**
     * For most fields, a sent null is ignored and keeps the stored value. A sent null clears code,
     * name and minimumAmount. A failing check throws after earlier fields may already be set on
     * the entity; the unchecked exception rolls the surrounding transaction back.
     */
    private static void apply(WmsStore store, WmsDtos.StoreRequest r, Set<String> sent) {
        if (SentFields.sent(sent, "partnerId") && r.partnerId() != null) {
            store.setPartnerId(r.partnerId());
        }
        if (SentFields.sent(sent, "code")) {
            store.setCode(r.code() == null || r.code().isBlank() ? null : r.code().trim());
        }
        if (SentFields.sent(sent, "priority") && r.priority() != null) {
            store.setPriority(r.priority());
        }
        if (SentFields.sent(sent, "cutoffTime") && r.cutoffTime() != null) {
            store.setCutoffTime(r.cutoffTime());
        }
        if (SentFields.sent(sent, "cutoffDaysBefore") && r.cutoffDaysBefore() != null) {
            // Zero is allowed: per WmsStoreOrderService's response, the cut-off then falls on the
            // delivery date itself, and 2 puts it two days earlier.
            if (r.cutoffDaysBefore() < 0) {
                throw new IllegalArgumentException("Дните преди доставката не може да са отрицателни.");
            }
            store.setCutoffDaysBefore(r.cutoffDaysBefore());
        }
        if (SentFields.sent(sent, "deliveryDays") && r.deliveryDays() != null) {
            // Valid masks run from 1 to 127; 0 (no day) and 128 (a bit outside the seven) are both
            // rejected.
            if (r.deliveryDays() <= 0 || r.deliveryDays() > ALL_DAYS) {
                throw new IllegalArgumentException("Дните за доставка са поне един ден от седмицата (1-%d).".formatted(ALL_DAYS));
            }
            store.setDeliveryDays(r.deliveryDays());
        }
        if (SentFields.sent(sent, "confirmByStore") && r.confirmByStore() != null) {
            store.setConfirmByStore(r.confirmByStore());
        }
        if (SentFields.sent(sent, "minimumAmount")) {
            // Zero is accepted; only a negative floor fails.
            if (r.minimumAmount() != null && r.minimumAmount().signum() < 0) {
                throw new IllegalArgumentException("Минимумът не може да е отрицателен.");
            }
            // null means no floor.
            store.setMinimumAmount(r.minimumAmount());
        }
        if (SentFields.sent(sent, "active") && r.active() != null) {
            store.setActive(r.active());
        }
        // name is nullable: a sent null or blank name clears it.
        if (SentFields.sent(sent, "name")) {
            store.setName(r.name() == null || r.name().isBlank() ? null : r.name().trim());
        }
    }

    /**
     * Package-visible so other services in this package can build the same store response.
     */
    static WmsDtos.StoreResponse toResponse(WmsStore s) {
        return new WmsDtos.StoreResponse(s.getId(), s.getPartnerId(), s.getCode(), s.getPriority(), s.getCutoffTime(),
                s.getCutoffDaysBefore(), s.getDeliveryDays(), s.isConfirmByStore(), s.getMinimumAmount(), s.isActive(),
                s.getCreatedAt(), s.getUpdatedAt(), s.getName());
    }

    private static WmsDtos.ArticleSettingsResponse toResponse(WmsArticleSettings a) {
        return new WmsDtos.ArticleSettingsResponse(a.getId(), a.getArticleId(), a.getOrderMultiple());
    }
}
