package bg.market.inventory.domain;

import java.util.Locale;

/**
 * Detailed reasons for a loss. Each one may map to a coarser WriteOffReason bucket.
 */
public enum LossCategory {

    EXPIRED("Изтекъл срок на годност", true, WriteOffReason.EXPIRED),
    SPOILED("Развала / промяна на свойствата", true, WriteOffReason.DAMAGED),
    DAMAGED("Повредена / счупена / нарушена опаковка", true, WriteOffReason.DAMAGED),
    NATURAL_SHRINKAGE("Естествена фира", true, WriteOffReason.OTHER),
    FOOD_BANK_DONATION("Дарение на хранителна банка", true, WriteOffReason.OTHER),
    SOLD_AS_WASTE("Продадена / предадена като отпадък", true, WriteOffReason.OTHER),
    FORCE_MAJEURE("Непреодолима сила", true, WriteOffReason.OTHER),
    ACCIDENT("Авария", true, WriteOffReason.OTHER),
    STAFF_FAULT("Липса по вина на служител", true, WriteOffReason.OTHER),
    OTHER("Друго / неясна причина", true, WriteOffReason.OTHER),

    /**
     * These four cannot be chosen when writing off goods. Only RETURNED_TO_SUPPLIER has a bucket.
     */
    STOCK_TAKE_SHORTAGE("Инвентаризационна липса", false, null),
    THEFT("Кражба", false, null),
    TRANSFER_SHORTAGE("Липса при прехвърляне", false, null),
    RETURNED_TO_SUPPLIER("Върната на доставчика", false, WriteOffReason.RETURNED_TO_SUPPLIER);

    private final String label;
    private final boolean writeOffChoice;
    private final WriteOffReason legacyReason;

    LossCategory(String label, boolean writeOffChoice, WriteOffReason legacyReason) {
        this.label = label;
        this.writeOffChoice = writeOffChoice;
        this.legacyReason = legacyReason;
    }

    /** The text shown for this category. */
    public String label() {
        return label;
    }

    /** Whether this value can be picked when writing off goods. False for
     *  STOCK_TAKE_SHORTAGE, THEFT, TRANSFER_SHORTAGE and RETURNED_TO_SUPPLIER. */
    public boolean writeOffChoice() {
        return writeOffChoice;
    }

    /** The coarse {@link WriteOffReason} bucket of this category; null for
     *  categories without one. */
    public WriteOffReason legacyReason() {
        return legacyReason;
    }

    /** Reads a stored category; null, blank or unknown values return null
     *  and the caller falls back to the bucket. */
    public static LossCategory parse(String stored) {
        if (stored == null || stored.isBlank()) {
            return null;
        }
        try {
            // Matching trims the value and ignores case, so " expired " reads as EXPIRED.
            // Locale.ROOT keeps the uppercasing independent of the default locale.
            return LossCategory.valueOf(stored.trim().toUpperCase(java.util.Locale.ROOT));
        }
        /* A value this build does not know is treated as no category. */
        catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** The label of an act's stored category, or null when it has no known
     *  category. */
    public static String labelOf(WriteOff writeOff) {
        LossCategory category = parse(writeOff.getCategory());
        return category == null ? null : category.label();
    }

    /** What an act's loss is: the stored category when known, the bucket
     *  otherwise. */
    public static LossCategory of(WriteOff writeOff) {
        LossCategory stored = parse(writeOff.getCategory());
        // When both the stored category and the reason are missing, the result is OTHER.
        return stored != null ? stored : of(writeOff.getReason());
    }

    /** The loss category of a write-off reason. */
    public static LossCategory of(WriteOffReason reason) {
        if (reason == null) {
            return OTHER;
        }
        // The switch has no default branch, so adding a WriteOffReason constant stops this from
        // compiling until it is mapped here.
        return switch (reason) {
            // The bucket loses detail: SPOILED stored with a DAMAGED reason comes back as DAMAGED
            // once its category is unreadable.
            case EXPIRED -> EXPIRED;
            case DAMAGED -> DAMAGED;
            case RETURNED_TO_SUPPLIER -> RETURNED_TO_SUPPLIER;
            case OTHER -> LossCategory.OTHER;
        };
    }

    /**
     * The loss category of a shortage, read off the recorded reason code —
     * a count error is not a theft. A null code is an unexplained shortage.
     */
    public static LossCategory of(StockTakeReasonCode reason) {
        if (reason == null) {
            return STOCK_TAKE_SHORTAGE;
        }
        // As above, a new StockTakeReasonCode constant has to be mapped here before this compiles.
        return switch (reason) {
            case THEFT -> THEFT;
            case DAMAGE -> DAMAGED;
            case EXPIRED -> EXPIRED;
            // Error codes count as an unexplained shortage, not as theft or damage.
            case DELIVERY_ERROR, MARKING_ERROR, COUNT_ERROR, OTHER -> STOCK_TAKE_SHORTAGE;
        };
    }
}
