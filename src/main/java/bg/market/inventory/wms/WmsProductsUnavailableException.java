package bg.market.inventory.wms;

/** Каталогът с артикулите не е достъпен. */
public class WmsProductsUnavailableException extends RuntimeException {

    public WmsProductsUnavailableException() {
        super("Артикулите не могат да се проверят в момента - опитайте отново след малко.");
    }
}
