package bg.market.inventory.domain;

/**
 * Начин, по който бракуваната стока напуска обекта.
 */
public enum DisposalMethod {

    DESTRUCTION("Унищожаване"),
    RETURN_TO_SUPPLIER("Връщане на доставчика"),
    DONATION("Дарение"),
    ANIMAL_FEED("Храна за животни");

    private final String label;

    DisposalMethod(String label) {
        this.label = label;
    }

    /** Текстът, показван за този начин. */
    public String label() {
        return label;
    }
}
