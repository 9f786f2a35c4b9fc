/*
 * Serves the REST endpoints that tie a person to a store under /api/inventory/wms: the caller's
 * own store, the list of people bound to a store, and binding or unbinding one person. Whether a
 * store exists is checked through WmsStoreRepository, bindings are read and written through
 * WmsStoreUserRepository keyed by user id, and the caller's store comes from WmsStoreAccess. Each
 * write runs in one transaction, so the lookup and the save or delete commit together.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;

import java.time.LocalDateTime;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Свързването човек→обект: преглед, обвързване и развързване на хората на даден обект.
 */
@RestController
@RequestMapping("/api/inventory/wms")
public class WmsStoreUserController {

    private final WmsStoreRepository stores;
    private final WmsStoreUserRepository storeUsers;
    private final WmsStoreAccess access;

    public WmsStoreUserController(WmsStoreRepository stores, WmsStoreUserRepository storeUsers,
                                  WmsStoreAccess access) {
        this.stores = stores;
        this.storeUsers = storeUsers;
        this.access = access;
    }

    public record StoreUserResponse(UUID userId, UUID storeId, LocalDateTime createdAt) {}

    /** Обектът на логнатия човек — с име за показ. */
    public record MyStoreResponse(UUID id, String code, String name) {}

    /**
     * Обектът на логнатия човек; ако няма име, вместо него се връща кодът.
     */
    @GetMapping("/store/me")
    @Transactional(readOnly = true)
    public MyStoreResponse me(@AuthenticationPrincipal AuthenticatedUser user) {
        // A null or blank name falls back to the code. For example, name "  " with code "S01"
        // gives name "S01", while the code field is returned as is.
        WmsStore store = access.myStore(user);
        String name = store.getName() != null && !store.getName().isBlank()
                ? store.getName() : store.getCode();
        return new MyStoreResponse(store.getId(), store.getCode(), name);
    }

    @GetMapping("/stores/{storeId}/users")
    @Transactional(readOnly = true)
    public List<StoreUserResponse> users(@PathVariable("storeId") UUID storeId) {
        // This check runs first, so an unknown store raises NoSuchElementException instead of
        // returning an empty list.
        existing(storeId);
        return storeUsers.findByStoreIdOrderByCreatedAtAsc(storeId).stream()
                .map(WmsStoreUserController::response).toList();
    }

    /** Вързва/пренасочва човек към обект (идемпотентно). */
    @PutMapping("/stores/{storeId}/users/{userId}")
    @Transactional
    public StoreUserResponse bind(@PathVariable("storeId") UUID storeId, @PathVariable("userId") UUID userId) {
        existing(storeId);
        // The lookup uses only the user id, because that is the primary key. A person bound to
        // store A who is PUT to store B reuses the same row, so the binding moves instead of being
        // added twice. The original createdAt is kept, because it is filled only on first persist,
        // and the person sorts in B's list by that earlier time.
        WmsStoreUser row = storeUsers.findById(userId).orElseGet(() -> new WmsStoreUser(userId, storeId));
        row.setStoreId(storeId);
        return response(storeUsers.save(row));
    }

    @DeleteMapping("/stores/{storeId}/users/{userId}")
    @Transactional
    public ResponseEntity<Void> unbind(@PathVariable("storeId") UUID storeId, @PathVariable("userId") UUID userId) {
        // The filter makes a missing binding and a binding to another store fail the same way, so
        // a delete through one store's path never removes a person bound to a different store.
        WmsStoreUser row = storeUsers.findById(userId)
                .filter(u -> u.getStoreId().equals(storeId))
                .orElseThrow(() -> new NoSuchElementException(
                        "Този човек не е вързан към този магазин."));
        storeUsers.delete(row);
        return ResponseEntity.noContent().build();
    }

    private void existing(UUID storeId) {
        if (!stores.existsById(storeId)) {
            throw new NoSuchElementException("Няма такъв магазин: " + storeId);
        }
    }

    private static StoreUserResponse response(WmsStoreUser u) {
        return new StoreUserResponse(u.getUserId(), u.getStoreId(), u.getCreatedAt());
    }
}
