package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.security.UserRole;

import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.stereotype.Component;

/** The one store-resolution for the store-side classes. Two jobs: find the caller's own store, and
 *  prove a store id belongs to the caller. */
@Component
public class WmsStoreAccess {

    private final WmsStoreRepository stores;
    private final WmsStoreUserRepository storeUsers;

    public WmsStoreAccess(WmsStoreRepository stores, WmsStoreUserRepository storeUsers) {
        this.stores = stores;
        this.storeUsers = storeUsers;
    }

    /** The store the caller works for; NoSuchElementException when the login is not linked to one. */
    public WmsStore myStore(AuthenticatedUser user) {
        // A login with no store link and a link to a store row that no longer exists both raise
        // the same exception with the same message.
        UUID storeId = storeUsers.findById(user.userId())
                .map(WmsStoreUser::getStoreId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Този профил не е връзан към магазин."));
        return stores.findById(storeId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Този профил не е връзан към магазин."));
    }

    /** The store {@code storeId}; a STORE caller is confined to its own store, and any other store id
     *  answers "not found" rather than revealing that it exists. */
    public WmsStore checkOwn(UUID storeId, AuthenticatedUser user) {
        // A null user, or any role other than STORE, skips the own-store check and can read any
        // store by id.
        if (user != null && user.role() == UserRole.STORE) {
            WmsStore mine = myStore(user);
            // A mismatch throws the same not-found as an unknown id below, so a STORE caller
            // cannot tell another store's id from a made-up one.
            if (!mine.getId().equals(storeId)) {
                throw new NoSuchElementException("Няма такъв магазин: " + storeId);
            }
            return mine;
        }
        return stores.findById(storeId).orElseThrow(
                () -> new NoSuchElementException("Няма такъв магазин: " + storeId));
    }
}
