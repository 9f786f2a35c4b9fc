package bg.market.inventory.wms;

import java.math.BigDecimal;

/** Checks applied while a pallet is being sorted. */
public final class WmsSortingRules {

    private WmsSortingRules() {}

    /**
     * Rejects sorting more of an article toward a store than is still left of its allocation.
     * Negative quantities are not checked.
     */
    public static void checkAllocated(BigDecimal quantity, BigDecimal sorted, BigDecimal allocated) {
        if (quantity.signum() < 0) {
            return;
        }
        BigDecimal left = allocated.subtract(sorted);
        // Example: allocated 10, sorted 7 leaves 3; a line of 4 is rejected, 3 passes.
        if (quantity.compareTo(left) > 0) {
            throw new WmsConflictException(
                    "Над разпределеното - остават " + plain(left) + ".");
        }
    }

    /**
     * Rejects a line when the sum of the quantity signs for its SSCC on the day would exceed one,
     * so a case can be sorted again only after a negative line.
     */
    public static void checkSscc(BigDecimal quantity, int signsSoFar) {
        // Example: one positive line so far gives 1; another positive makes 2 and fails, a
        // negative brings it to 0.
        if (signsSoFar + quantity.signum() > 1) {
            throw new WmsConflictException("Кашонът вече е сортиран.");
        }
    }

    /** What the sorter still has to place. Negative is over-sorted. */
    public static BigDecimal left(BigDecimal allocated, BigDecimal sorted) {
        return allocated.subtract(sorted);
    }

    static String plain(BigDecimal quantity) {
        // Shows 3.000 as 3, and 1E+1 as 10 rather than in exponent form.
        return quantity.stripTrailingZeros().toPlainString();
    }
}
