/*
 * Picks the preferred batch out of a batch list: a one-element list when a batch with that ID has
 * a strictly positive remaining quantity, otherwise an empty list, including for null inputs.
 */
package bg.market.inventory.service;

import bg.market.inventory.domain.Batch;

import java.util.List;
import java.util.UUID;

final class PreferredLot {

    private PreferredLot() {}

    /**
     * Списък само с избраната партида, ако още има наличност - или празен.
     */
    static List<Batch> only(List<Batch> fefo, UUID preferred) {
        if (preferred == null || fefo == null) {
            return List.of();
        }
        for (Batch lot : fefo) {
            if (preferred.equals(lot.getId())
                    && lot.getRemainingQuantity() != null
                    && lot.getRemainingQuantity().signum() > 0) {
                return List.of(lot);
            }
        }
        return List.of();
    }
}
