package bg.market.inventory.domain;

/**
 * Причина за разлика между преброеното и наличното по система количество.
 */
public enum StockTakeReasonCode {

    THEFT("Кражба"),
    DAMAGE("Повреда"),
    EXPIRED("Изтекъл срок на годност"),
    DELIVERY_ERROR("Грешка при доставка"),
    MARKING_ERROR("Грешка в маркировката"),
    COUNT_ERROR("Грешка при броене"),
    OTHER("Друго");

    private final String label;

    StockTakeReasonCode(String label) {
        this.label = label;
    }

    /** Текстът, показван за тази причина. */
    public String label() {
        return label;
    }
}
