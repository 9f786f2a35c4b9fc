/*
 * Unchecked exception that adds one date, handed back unchanged by its accessor.
 */
package bg.market.inventory.wms;

import java.time.LocalDate;

/** Odmítnutí po uzávěrce, nese datum nejbližší možné dodávky. */
public class WmsCutoffPassedException extends RuntimeException {

    /**
     * Being transient, the date is dropped on Java serialization and reads back as null.
     */
    private final transient LocalDate nextDeliveryDate;

    public WmsCutoffPassedException(String message, LocalDate nextDeliveryDate) {
        super(message);
        this.nextDeliveryDate = nextDeliveryDate;
    }

    public LocalDate nextDeliveryDate() {
        return nextDeliveryDate;
    }
}
