package bg.market.inventory.service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.UUID;

/**
 * Номерата на протоколите за брак.
 *
 * Номерът не идва от последователност, а се получава детерминирано от самия документ:
 * денят във формат {@code ГГММДД} + четири цифри от идентификатора на първото списание.
 */
public final class ProtocolNumbers {

    /** Колко различни окончания има номерът за един ден. */
    private static final int SUFFIXES = 10_000;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyMMdd");

    private ProtocolNumbers() {
    }

    /**
     * Номерът на протокола за дадено списание.
     *
     * @param day           денят на списанието
     * @param firstWriteOff първият ред от списанието; от него се вземат четирите цифри
     */
    public static String of(LocalDate day, UUID firstWriteOff) {
        // This is yyMMdd plus the unsigned remainder of the high 64 bits modulo 10000,
        // zero-padded. The result is always 10 characters; a remainder of 42 gives the suffix
        // "0042".
        return DAY.format(day)
                + String.format("%04d",
                Long.remainderUnsigned(firstWriteOff.getMostSignificantBits(), SUFFIXES));
    }

    /**
     * Първият свободен номер, като се започва от този на документа и се продължава нататък.
     *
     * @param taken номерата, вече заети на същия ден; null е същото като празно
     */
    public static String free(LocalDate day, UUID firstWriteOff, Set<String> taken) {
        String prefix = DAY.format(day);
        // This is the same suffix as of(), so the first candidate equals of(day, firstWriteOff).
        int suffix = (int) Long.remainderUnsigned(
                firstWriteOff.getMostSignificantBits(), SUFFIXES);
        for (int tried = 0; tried < SUFFIXES; tried++) {
            // The suffix wraps past 9999. A start of 9998 tries 9998, 9999, 0000, and so on. It
            // throws only when all 10000 are taken.
            String number = prefix + String.format("%04d", (suffix + tried) % SUFFIXES);
            if (taken == null || !taken.contains(number)) {
                return number;
            }
        }
        throw new IllegalStateException(
                "Номерата на протоколите за " + day + " са изчерпани.");
    }

    /** Дали стойността е номер на протокол, а не произволен текст. */
    public static boolean valid(String number) {
        // Only the length and the digits are checked, not whether the first six digits form a real
        // date.
        return number != null && number.length() == LENGTH
                && number.chars().allMatch(ch -> ch >= '0' && ch <= '9');
    }

    /** Денят, в който е направен протоколът. */
    public static LocalDate dayOf(String number) {
        if (!valid(number)) {
            return null;
        }
        // "yy" resolves into 2000–2099. A ten-digit value with an impossible month or day passes
        // valid() but makes the parse throw.
        return LocalDate.parse(number.substring(0, 6), DAY);
    }

    /**
     * 6 date digits plus 4 suffix digits.
     */
    public static final int LENGTH = 10;
}
