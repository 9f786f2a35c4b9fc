package bg.market.inventory.wms;

import bg.market.inventory.service.DocumentCodes;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZonedDateTime;

/**
 * Правилата на заявка: количество, ден за доставка и краен час за промени.
 */
public final class WmsOrderRules {

    private final Clock clock;

    public WmsOrderRules(Clock clock) {
        this.clock = clock;
    }

    /**
     * Количеството трябва да е положително и, ако е зададено кратно, да е кратно на него.
     */
    public void checkQuantity(BigDecimal quantity, BigDecimal multiple) {
        if (quantity == null || quantity.signum() <= 0) {
            throw new IllegalArgumentException("Количеството трябва да е по-голямо от нула.");
        }
        // A null or non-positive multiple means there is no multiple rule. Any positive quantity
        // passes.
        if (multiple == null || multiple.signum() <= 0) {
            return;
        }
        // The remainder is checked by sign, so scale does not matter. 2.500 by 0.5 passes, and 2.4
        // by 0.5 leaves 0.4 and fails.
        if (quantity.remainder(multiple).signum() != 0) {
            throw new IllegalArgumentException(
                    "Артикулът се заявява по " + multiple.stripTrailingZeros().toPlainString()
                            + " - " + quantity.stripTrailingZeros().toPlainString() + " не е кратно.");
        }
    }

    /**
     * Дните за доставка на магазина са битова маска: бит 0 е понеделник, бит 6 - неделя.
     */
    public void checkDeliveryDay(WmsStore store, LocalDate deliveryDate) {
        // The shift binds looser than the minus, so this is 1 << (day - 1). Monday gives 1 and
        // Sunday gives 64.
        int bit = 1 << deliveryDate.getDayOfWeek().getValue() - 1;
        if ((store.getDeliveryDays() & bit) == 0) {
            throw new IllegalArgumentException(
                    "Магазинът няма доставка на " + deliveryDate + ".");
        }
    }

    /**
     * Заявката е заключена от крайния час нататък: толкова дни преди доставката, колкото
     * е зададено за магазина, в неговия краен час, в часовата зона на магазините.
     */
    public boolean isLocked(WmsStore store, LocalDate deliveryDate) {
        ZonedDateTime cutoff = ZonedDateTime.of(
                deliveryDate.minusDays(store.getCutoffDaysBefore()),
                store.getCutoffTime(), DocumentCodes.SHOP_ZONE);
        // The order is already locked at the exact cutoff instant. For example, one day before at
        // 14:00 locks a Friday delivery from Thursday 14:00.
        return !clock.instant().isBefore(cutoff.toInstant());
    }

    public void checkEditable(WmsStore store, LocalDate deliveryDate) {
        if (isLocked(store, deliveryDate)) {
            throw new WmsOrderLockedException("Часът за край на заявката за " + deliveryDate
                    + " мина - тя вече не се променя.");
        }
    }
}
