/*
 * Decides how an inventory loss is treated for corporate tax and VAT, and whether a write-off
 * protocol may be written for it. Both checks take the same inputs: category, whether the loss
 * comes from a write-off, whether its lot is known, the lot's expiry and the write-off day. Both
 * use expiredBy, so an EXPIRED loss passes protocolBlocked only under the conditions that make of
 * return RECOGNISED with proven set.
 */
package bg.market.inventory.service;

import bg.market.inventory.domain.LossCategory;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Tax treatment of an inventory loss by its category (ЗКПО and ЗДДС grounds), and the checks
 * that decide whether a write-off protocol may be issued for it.
 *
 * The engine is pure (enum in, verdict out); whether the loss comes from a write-off and whether
 * its lot is known are passed in as booleans.
 */
public final class LossRules {

    /**
     * The four corporate-tax outcomes; label is the display text for each.
     */
    public enum Zkpo {
        RECOGNISED("Признат разход"),
        BASKET("В прага 0,25 %"),
        NON_DEDUCTIBLE("Непризнат разход"),
        OUTSIDE("Извън прага");
        private final String label;
        Zkpo(String label) { this.label = label; }
        public String label() { return label; }
    }

    /** The corporate-tax and VAT treatment of a loss, with the legal grounds for each. */
    public record Verdict(Zkpo zkpo, String zkpoGround, boolean vatCharged,
                          String zddsGround, boolean proven) {}

    /**
     * VAT ground shared by every verdict with vatCharged true.
     */
    static final String CHARGE = "ЗДДС чл. 79, ал. 1 - начислява се ДДС";
    /**
     * Ground text also used when an EXPIRED or SPOILED loss does not come from a write-off.
     */
    static final String BASKET_GROUND = "ЗКПО чл. 28, ал. 3, т. 4 - липса, до 0,25 % от нетните приходи на обекта";

    private LossRules() {}

    /** Is the lot expired by the day of the write-off? A missing expiry date proves nothing. */
    public static boolean expiredBy(LocalDate expiry, LocalDate day) {
        // Inclusive: expiry 10.03 and day 10.03 gives true, while expiry 11.03 and day 10.03 gives
        // false. A null on either side gives false, never an exception.
        return expiry != null && day != null && !expiry.isAfter(day);
    }

    /**
     * Maps a loss to its Verdict. The switch has no default, so it compiles only while every
     * LossCategory constant has a case.
     */
    public static Verdict of(LossCategory category, boolean fromWriteOff, boolean knownLot,
                             LocalDate expiry, LocalDate day) {
        // A null category is treated as OTHER here, whereas protocolBlocked does not remap it.
        LossCategory c = category == null ? LossCategory.OTHER : category;
        // A lot counts as proven only when the loss comes from a write-off and the lot is known. A
        // known lot from a stock-take alone does not qualify.
        boolean lotProven = fromWriteOff && knownLot;
        return switch (c) {
            // RECOGNISED with no VAT only when the lot is proven and expired by the day. Otherwise
            // the ground text picks one of three reasons: not a write-off, a proven lot whose
            // expiry is later than the day, or no lot or expiry date.
            case EXPIRED -> (lotProven && expiredBy(expiry, day))
                ? new Verdict(Zkpo.RECOGNISED,
                    "ЗКПО чл. 28, ал. 3, т. 3 - изтекъл срок на годност, в обичайни размери",
                    false,
                    "ЗДДС чл. 80, ал. 2, т. 3, б. „б“ - доказано унищожени с изтекъл срок", true)
                : new Verdict(Zkpo.BASKET,
                    !fromWriteOff
                        ? "ЗКПО чл. 28, ал. 3, т. 4 - липса, до 0,25 % от нетните приходи на обекта"
                        : (lotProven && expiry != null
                            ? "ЗКПО чл. 28, ал. 3, т. 4 - " + LOT_NOT_EXPIRED
                            : "ЗКПО чл. 28, ал. 3, т. 4 - без партида и срок бракът не е доказан"),
                    true, CHARGE, false);

            // Unlike EXPIRED, no date check: a proven lot is enough to take the loss out of the
            // basket.
            case SPOILED -> lotProven
                ? new Verdict(Zkpo.RECOGNISED,
                    "ЗКПО чл. 28, ал. 3, т. 2 - промяна на свойствата, в обичайни размери",
                    false,
                    "ЗДДС чл. 80, ал. 2, т. 3, б. „в“ - негодни за обичайна употреба, доказано унищожени",
                    true)
                : new Verdict(Zkpo.BASKET,
                    fromWriteOff
                        ? "ЗКПО чл. 28, ал. 3, т. 4 - без партида бракът не е доказан"
                        : BASKET_GROUND,
                    true, CHARGE, false);

            // Verdicts from here through TRANSFER_SHORTAGE do not depend on the flags. Each
            // charges VAT and has proven false.
            case DAMAGED -> new Verdict(Zkpo.BASKET,
                "ЗКПО чл. 28, ал. 3, т. 4 - за търговеца повредата няма друго основание",
                true, CHARGE, false);

            case OTHER -> new Verdict(Zkpo.BASKET,
                "ЗКПО чл. 28, ал. 3, т. 4 - неясна причина", true, CHARGE, false);

            // For this case and the others that pass fromWriteOff as proven, the treatment is
            // fixed, but it counts as proven only when it comes from a write-off.
            case FORCE_MAJEURE -> new Verdict(Zkpo.RECOGNISED,
                "ЗКПО чл. 28, ал. 3, т. 1 - непреодолима сила (с документи)",
                false, "ЗДДС чл. 80, ал. 2, т. 1, б. „а“ - непреодолима сила", fromWriteOff);

            case ACCIDENT -> new Verdict(Zkpo.NON_DEDUCTIBLE,
                "Няма основание в ЗКПО чл. 28, ал. 3 (освен ако е непреодолима сила)",
                false, "ЗДДС чл. 80, ал. 2, т. 1, б. „б“ - авария без виновно поведение", fromWriteOff);

            case THEFT -> new Verdict(Zkpo.BASKET,
                "ЗКПО чл. 28, ал. 3, т. 4 - кражбата не е непреодолима сила",
                true, CHARGE, false);

            // The only case that is NON_DEDUCTIBLE and still charges VAT.
            case STAFF_FAULT -> new Verdict(Zkpo.NON_DEDUCTIBLE,
                "ЗКПО чл. 28, ал. 2 - по вина на служител: непризнат разход, вземане от виновното лице",
                true, CHARGE, false);

            case STOCK_TAKE_SHORTAGE -> new Verdict(Zkpo.BASKET,
                "ЗКПО чл. 28, ал. 3, т. 4 - липса, до 0,25 % от нетните приходи на обекта",
                true, CHARGE, false);

            case TRANSFER_SHORTAGE -> new Verdict(Zkpo.BASKET,
                "ЗКПО чл. 28, ал. 3, т. 4 - липса при прехвърляне",
                true, CHARGE, false);

            // Always marked proven, whatever the flags.
            case RETURNED_TO_SUPPLIER -> new Verdict(Zkpo.OUTSIDE,
                "Върната на доставчика - не е липса",
                false, "Не се коригира - кредитно известие от доставчика", true);
            case FOOD_BANK_DONATION -> new Verdict(Zkpo.OUTSIDE,
                "Дарение, не е брак - разход по ЗКПО чл. 31 до 10 % от счетоводната печалба",
                false, "ЗДДС чл. 6, ал. 4, т. 4 - не е доставка (протокол по чл. 117, код 95)",
                fromWriteOff);
            case SOLD_AS_WASTE -> new Verdict(Zkpo.OUTSIDE,
                "Продадена като отпадък - приход от продажбата",
                false, "ЗДДС чл. 80, ал. 2, т. 4 - облагаема доставка", fromWriteOff);
            case NATURAL_SHRINKAGE -> new Verdict(Zkpo.RECOGNISED,
                "Естествена фира в нормата (Наредба № 13а-10403 или фирмен стандарт) - над нормата е липса",
                false, "ЗДДС чл. 80, ал. 2, т. 1, б. „в“ - естествена фира в нормата", fromWriteOff);
        };
    }

    /** Why a protocol must not be written for this reason, or null when it is allowed. */
    public static String protocolBlocked(LossCategory category, boolean fromWriteOff, boolean knownLot,
                                         LocalDate expiry, LocalDate day) {
        // The checks run in order and the first match wins, so any loss not from a write-off is
        // blocked before its category is looked at.
        if (!fromWriteOff) {
            return "Липса от броене или прехвърляне - документът е сравнителната ведомост, не протокол за брак.";
        }
        if (category == LossCategory.RETURNED_TO_SUPPLIER) {
            return "Върната на доставчика - документът е протоколът за връщане.";
        }
        if (category == LossCategory.FOOD_BANK_DONATION) {
            return "Дарение на хранителна банка - не е брак: документът е протокол по чл. 117 от ЗДДС (код 95) и документът за дарението, не протокол за брак.";
        }
        if (category == LossCategory.SOLD_AS_WASTE) {
            return "Продадена като отпадък - документът е фактурата (документът за продажбата), не протокол за брак.";
        }
        // An expired claim needs a known lot with an expiry date. The message names whichever is
        // missing, checking the lot first.
        if (category == LossCategory.EXPIRED) {
            if (!knownLot || expiry == null) {
                return "Изтекъл срок без " + (!knownLot ? "партида" : "срок на годност")
                    + " - протоколът не доказва брака. Изберете друга причина или бракувайте от партидата с нейния срок.";
            }
            // With expiry 15.03 and day 10.03, expiredBy is false and the message shows both
            // dates.
            if (!expiredBy(expiry, day)) {
                return "Срокът на партидата (" + DAY.format(expiry) + ") не е изтекъл към деня на брака ("
                    + DAY.format(day) + ") - протоколът не доказва изтекъл срок. Изберете причината, която е била (развала, повреда).";
            }
        }
        // Every other category, including a null one, is allowed when it comes from a write-off.
        return null;
    }

    /**
     * Formats the dates in the EXPIRED block message as day.month.year.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * A compile-time constant, so the forward reference in of is legal.
     */
    private static final String LOT_NOT_EXPIRED =
        "срокът на партидата не е изтекъл към деня на брака";
}
