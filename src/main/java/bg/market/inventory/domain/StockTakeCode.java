package bg.market.inventory.domain;

import bg.market.inventory.service.DocumentCodes;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code ИНВ-yyyyMMdd-XXXX} number carried by a stock-take document: the prefix, the day
 * and four hex characters. Typed-in queries may use the cyrillic or the Latin prefix, either
 * letter case, and optional dashes.
 */
public final class StockTakeCode {

    /** The cyrillic prefix as printed. */
    public static final String PREFIX = "ИНВ";
    /** The Latin form of the prefix, e.g. {@code INV-20260629-9E76}. */
    public static final String LATIN_PREFIX = "INV";

    /**
     * Applied only to upper-cased input. Whitespace is allowed around each optional dash. The hex
     * class also admits the four cyrillic look-alikes.
     */
    private static final Pattern SEARCH = Pattern.compile(
            "^(?:" + PREFIX + "|" + LATIN_PREFIX + ")\\s*-?\\s*(\\d{8})\\s*-?\\s*([0-9A-F\u0410\u0412\u0421\u0415]{4})$");
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private StockTakeCode() {
    }

    /**
     * The code minted for a session — null while the id or the start is unknown, as on a
     * freshly built instance before persist assigned the id.
     */
    public static String of(UUID id, Instant startedAt) {
        return id != null && startedAt != null ? DocumentCodes.of(PREFIX, id, startedAt) : null;
    }

    /**
     * The stock-take's own code — the one stored against it, or, when none is stored, the
     * derived one.
     */
    public static String of(StockTake stockTake) {
        String stored = stockTake.storedCode();
        // A stored code wins even where derivation would give another.
        return stored != null ? stored : of(stockTake.getId(), stockTake.getStartedAt());
    }

    /**
     * The code with its {@link #PREFIX cyrillic prefix} replaced by the {@link #LATIN_PREFIX Latin}
     * one; other values are returned unchanged.
     */
    public static String latin(String code) {
        if (code == null) {
            return null;
        }
        // Only the exact upper-case cyrillic prefix is swapped. Lower-case or Latin input comes
        // back as it was.
        return code.startsWith(PREFIX)
                ? LATIN_PREFIX + code.substring(PREFIX.length())
                : code;
    }

    /**
     * Parses a typed query. Dashes are optional and case does not matter —
     * {@code инв-20260629-9E76} answers the same as {@code ИНВ20260629-9E76} and the code as
     * printed. The hex digits may be the Latin ones or their cyrillic look-alikes (А, В, С, Е):
     * both yield the hex part in Latin.
     */
    public static Optional<Search> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        // Upper-casing with Locale.ROOT folds lower-case Latin and cyrillic input without
        // locale-specific rules. Trimming lets the anchored pattern ignore outer spaces.
        Matcher m = SEARCH.matcher(text.trim().toUpperCase(Locale.ROOT));
        if (!m.matches()) {
            return Optional.empty();
        }
        // The pattern accepts any eight digits. BASIC_ISO_DATE resolves strictly, so 20261340 or
        // 20260230 yields empty rather than an exception.
        try {
            LocalDate day = LocalDate.parse(m.group(1), DAY);
            // The rebuilt code is always in printed form, e.g. "inv 20260629 9e76" becomes
            // ИНВ-20260629-9E76.
            return Optional.of(new Search(day, PREFIX + "-" + m.group(1) + "-" + latinHex(m.group(2))));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    private static String latinHex(String hex) {
        var out = new StringBuilder(hex.length());
        for (char c : hex.toCharArray()) {
            out.append(switch (c) {
                case '\u0410' -> 'A';
                case '\u0412' -> 'B';
                case '\u0421' -> 'C';
                case '\u0415' -> 'E';
                default -> c;
            });
        }
        return out.toString();
    }

    /**
     * A parsed query: the day it points at and the full code to match.
     */
    public record Search(LocalDate day, String code) {

        public Instant from() {
            return day.atStartOfDay(DocumentCodes.SHOP_ZONE).toInstant();
        }

        /**
         * The window is half-open and ends at the next day's start in the shop zone, so days of 23
         * or 25 hours are covered.
         */
        public Instant until() {
            return day.plusDays(1).atStartOfDay(DocumentCodes.SHOP_ZONE).toInstant();
        }

        /** Whether the stock-take's own code is the searched one. */
        public boolean matches(StockTake stockTake) {
            // A stock-take with neither a stored nor a derivable code gives null and never
            // matches.
            return code.equals(StockTakeCode.of(stockTake));
        }
    }
}
