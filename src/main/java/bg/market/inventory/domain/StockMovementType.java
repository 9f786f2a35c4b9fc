package bg.market.inventory.domain;

import java.math.BigDecimal;

/**
 * Types of stock movement in the ledger. Each type carries a
 * {@code +}/{@code −} direction and whether it changes the stock balance.
 */
public enum StockMovementType {

    /**
     * Constants are persisted by name with a 30-character limit, so renaming one breaks existing
     * rows. The longest name, PRODUCTION_CONSUMPTION, has 22 characters.
     */
    DELIVERY("Доставка", true),                              // +
    SALE("Продажба", false),                                 // −
    SALE_RETURN("Върната продажба", true),                   // + (reverses a SALE)
    WRITE_OFF("Брак / отписване", false),                    // −
    STOCK_TAKE_SURPLUS("Излишък от инвентаризация", true),   // +
    STOCK_TAKE_SHORTAGE("Липса от инвентаризация", false),   // −
    PRODUCTION("Производство", true),                        // + finished good added to stock
    PRODUCTION_CONSUMPTION("Вложено в производство", false), // − material used in production
    TRANSFER_OUT("Прехвърлено към друг обект", false),                // −
    TRANSFER_IN("Получено от друг обект", true),                      // +
    /**
     * Its inbound flag is false, so signed(5) gives -5, but stockDelta(5) gives 0.
     */
    TRANSFER_SHORTAGE("Липса при прехвърляне", false, false);         // record-only: no stock change

    private final String label;
    private final boolean inbound; // true -> "+", false -> "−"
    private final boolean affectsStock; // false -> record-only, no balance effect

    /**
     * Every type built through this constructor changes the balance.
     */
    StockMovementType(String label, boolean inbound) {
        this(label, inbound, true);
    }

    StockMovementType(String label, boolean inbound, boolean affectsStock) {
        this.label = label;
        this.inbound = inbound;
        this.affectsStock = affectsStock;
    }

    public String label() {
        return label;
    }

    public boolean inbound() {
        return inbound;
    }

    /**
     * Whether this movement changes the stock balance. Record-only types (e.g.
     * {@link #TRANSFER_SHORTAGE}) leave stock untouched.
     */
    public boolean affectsStock() {
        return affectsStock;
    }

    /**
     * Signs a quantity by this type's direction: unchanged for an inbound {@code +}
     * movement, negated for an outbound {@code −}. Sign-only — does not apply
     * {@link #affectsStock()}; use {@link #stockDelta(BigDecimal)} for the balance effect.
     */
    public BigDecimal signed(BigDecimal quantity) {
        // SALE with 2.500 gives -2.500. An already negative quantity is flipped again, so -2
        // becomes 2.
        return inbound ? quantity : quantity.negate();
    }

    /**
     * The signed stock-balance delta for this movement: {@link #signed(BigDecimal)}
     * for stock-affecting types, {@link BigDecimal#ZERO} for record-only types.
     */
    public BigDecimal stockDelta(BigDecimal quantity) {
        // Record-only types always yield zero here, whatever the quantity.
        return affectsStock ? signed(quantity) : BigDecimal.ZERO;
    }
}
