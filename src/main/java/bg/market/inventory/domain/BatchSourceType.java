package bg.market.inventory.domain;

/**
 * Произход на партида — откъде е постъпила стоката.
 */
public enum BatchSourceType {

    DELIVERY("Доставка"),
    DIRECT("Директно заприхождаване"),
    TRANSFER("Прехвърляне"),
    PRODUCTION("Производство"),
    SALE_RETURN("Върната от продажба"),
    STOCK_TAKE("Инвентаризационен излишък"),
    BACKORDER("Продадено без наличност");

    private final String label;

    BatchSourceType(String label) {
        this.label = label;
    }

    /** Текстът, показван за този произход. */
    public String label() {
        return label;
    }
}
