/*
 * Unchecked exception that carries only a message.
 */
package bg.market.inventory.wms;

public class WmsConflictException extends RuntimeException {
    public WmsConflictException(String message) {
        super(message);
    }
}
