package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;

import java.time.LocalDate;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The store's own order templates: the shared template service, scoped to the caller's store.
 *
 * <p>The store is resolved from the caller, never taken from the request, so a store only ever reaches its own templates and orders.
 */
@Service
public class WmsStoreTemplatesService {

    /** A template being written; its id is passed separately. */
    public record StoreTemplateRequest(String name, List<WmsTemplateDtos.TemplateLineRequest> lines) {}

    public record StoreCopyRequest(UUID orderId, LocalDate deliveryDate) {}

    public record StoreTemplatesResponse(List<WmsTemplateDtos.TemplateResponse> templates) {}

    private final WmsStoreAccess access;
    private final WmsOrderTemplateService templates;
    private final WmsOrderTemplateRepository templateRows;
    private final WmsStoreOrderRepository orderRows;
    private final WmsStoreFacingService facing;

    public WmsStoreTemplatesService(WmsStoreAccess access, WmsOrderTemplateService templates,
            WmsOrderTemplateRepository templateRows, WmsStoreOrderRepository orderRows, WmsStoreFacingService facing) {
        this.access = access;
        this.templates = templates;
        this.templateRows = templateRows;
        this.orderRows = orderRows;
        this.facing = facing;
    }

    /** The caller's store's templates. */
    @Transactional(readOnly = true)
    public StoreTemplatesResponse list(AuthenticatedUser user) {
        // The store comes from the caller, so one store's templates never list another's.
        return new StoreTemplatesResponse(templates.list(access.myStore(user).getId(), user));
    }

    /**
     * Creates the template under the id the client chose, or replaces the template with that id. An id belonging to another store is
     * reported as not found.
     */
    @Transactional
    public WmsTemplateDtos.TemplateResponse put(AuthenticatedUser user, UUID id, StoreTemplateRequest request, Set<String> sent) {
        WmsStore store = access.myStore(user);
        // The lookup is by id alone. An unknown id creates the template under the caller's store
        // with that id.
        WmsOrderTemplate existing = templateRows.findById(id).orElse(null);
        if (existing == null) {
            return templates.create(store.getId(), new WmsTemplateDtos.TemplateRequest(id, request.name(), request.lines()), sent, user)
                    .template();
        }
        // Someone else's template is not editable from here. It looks absent.
        if (!store.getId().equals(existing.getStoreId())) {
            throw new java.util.NoSuchElementException("Няма такъв шаблон: " + id);
        }
        return templates.update(id, new WmsTemplateDtos.TemplateRequest(id, request.name(), request.lines()), sent, user);
    }

    /** Repeats the store's last order into the requested order. */
    @Transactional
    public WmsTemplateDtos.CopyResponse fromLast(AuthenticatedUser user, StoreCopyRequest request) {
        WmsStore store = before(user, request);
        // before() has already checked the target order against the caller's store.
        return templates.repeatLast(store.getId(), request.deliveryDate(), request.orderId(), user);
    }

    /** Copies a saved template's lines. Someone else's template looks absent, exactly as it does to {@link #put}. */
    @Transactional
    public WmsTemplateDtos.CopyResponse fromTemplate(AuthenticatedUser user, UUID templateId, StoreCopyRequest request) {
        WmsStore store = before(user, request);
        WmsOrderTemplate template = templateRows.findById(templateId).orElse(null);
        // An absent template and a foreign one give the same message, so a caller cannot tell that
        // another store's template exists.
        if (template == null || !store.getId().equals(template.getStoreId())) {
            throw new NoSuchElementException("Няма такъв шаблон: " + templateId);
        }
        return templates.fromTemplate(templateId, request.deliveryDate(), request.orderId(), user);
    }

    /**
     * Resolves the caller's store and checks the target order: an existing order must belong to the store, and a new one is checked
     * against the delivery date not being past.
     */
    private WmsStore before(AuthenticatedUser user, StoreCopyRequest request) {
        WmsStore store = access.myStore(user);
        // Both values are required even when the order already exists.
        if (request.orderId() == null || request.deliveryDate() == null) {
            throw new IllegalArgumentException("Новата заявка иска своето id (orderId) и ден на доставка (deliveryDate).");
        }
        WmsStoreOrder existing = orderRows.findById(request.orderId()).orElse(null);
        // Another store's order is reported as not found, the same way as templates.
        if (existing != null) {
            if (!store.getId().equals(existing.getStoreId())) {
                throw new NoSuchElementException("Няма такава заявка: " + request.orderId());
            }
            return store;
        }
        // Only a new order gets the not-past check. An existing order of the caller's store is
        // returned without it.
        facing.checkNotPast(store, request.deliveryDate(), null);
        return store;
    }
}
