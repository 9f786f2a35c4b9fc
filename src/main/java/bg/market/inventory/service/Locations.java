package bg.market.inventory.service;

import bg.market.inventory.domain.Location;

import java.util.UUID;

/**
 * Общи правила за обектите.
 */
public final class Locations {

    /** Обектът по подразбиране. */
    public static final UUID DEFAULT = Location.DEFAULT_ID;

    private Locations() {
    }

    /** Без посочен обект се взима обектът по подразбиране. */
    public static UUID resolve(UUID locationId) {
        // A null id always means the default location. A non-null id is returned unchanged.
        return locationId == null ? DEFAULT : locationId;
    }
}
