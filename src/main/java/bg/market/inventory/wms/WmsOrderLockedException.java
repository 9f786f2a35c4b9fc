package bg.market.inventory.wms;

/**
 * Опит за промяна на заявка, чийто краен час вече е минал.
 */
public class WmsOrderLockedException extends RuntimeException {

    /**
     * Thrown by WmsOrderRules.checkEditable once an order's cutoff has passed.
     */
    public WmsOrderLockedException(String message) {
        super(message);
    }
}
