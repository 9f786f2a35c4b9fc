package bg.market.inventory.domain;

/**
 * What a physical location is — a shop that sells, or the central warehouse.
 */
public enum LocationKind {

    /**
     * Location stores these constant names as text. Renaming one breaks rows that are already
     * saved.
     */
    SHOP("Магазин"),
    WAREHOUSE("Централен склад");

    private final String label;

    LocationKind(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
