/*
 * Provides EAN-13 helpers for in-store sticker codes that start with "28": computing the check
 * digit, validating a code, and testing whether a code that starts with 2 would be read by one of
 * the scale layouts as a weighed item. A layout clashes only when the PLU it reads from the code
 * is non-zero and the caller's lookup maps that PLU to exactly that layout's format. generate
 * draws random prefixed codes until it finds one that the caller does not report as taken and that
 * clashes with no layout. It gives up after a fixed number of draws.
 */
package bg.market.inventory.service;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

public final class StickerCodes {

    public static final String PREFIX = "28";

    /**
     * Cap on random draws in generate before it throws.
     */
    static final int MAX_DRAWS = 200;

    /**
     * pluStart and pluLength are positions in the 13-digit code. Example: layout (1, 6) on
     * "2812345678905" reads substring 1 to 7, "812345", so the PLU is 812345.
     */
    public record ScaleLayout(String format, int pluStart, int pluLength) {

        int pluOf(String code) {
            return Integer.parseInt(code.substring(pluStart, pluStart + pluLength));
        }
    }

    /**
     * Order matters: readsAsWeighed reports the first layout that matches. All format names are
     * distinct, so readsAs finds at most one layout.
     */
    public static final List<ScaleLayout> SCALE_LAYOUTS = List.of(
            new ScaleLayout("WEIGHT_2_PLU6_W5", 1, 6),
            new ScaleLayout("PRICE_2_PLU6_P5", 1, 6),
            new ScaleLayout("COUNT_2_PLU6_Q5", 1, 6),
            new ScaleLayout("WEIGHT_2_PLU5_CD_W5", 1, 5),
            new ScaleLayout("PRICE_2_PLU5_CD_P5", 1, 5),
            new ScaleLayout("WEIGHT_2X_PLU5_W5", 2, 5),
            new ScaleLayout("PRICE_2X_PLU5_P5", 2, 5)
    );

    public record Clash(int plu, String format) {
    }

    private StickerCodes() {
    }

    /**
     * Digits at even positions weigh 1 and those at odd positions weigh 3. Example: "000000000001"
     * has a 1 at position 11, so the sum is 3 and the check digit is (10 - 3) % 10 = 7. The final
     * % 10 turns a sum like 30 into 0 rather than 10.
     */
    public static int checkDigit(String twelve) {
        if (twelve == null || !twelve.matches("\\d{12}")) {
            throw new IllegalArgumentException(
                    "EAN-13 се смята от точно 12 цифри: " + twelve);
        }
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = twelve.charAt(i) - '0';
            sum += i % 2 == 0 ? digit : digit * 3;
        }
        return (10 - sum % 10) % 10;
    }

    /**
     * Only a 13-digit string reaches checkDigit, so this returns false instead of throwing on bad
     * input.
     */
    public static boolean isValidEan13(String code) {
        return code != null
                && code.matches("\\d{13}")
                && checkDigit(code.substring(0, 12)) == code.charAt(12) - '0';
    }

    public static boolean isSticker(String code) {
        return isValidEan13(code) && code.startsWith(PREFIX);
    }

    /**
     * For unknown PLUs the lookup may return null, and equals on null is false, so such a PLU
     * gives no clash. A PLU of 0 is skipped for every layout.
     */
    public static Optional<Clash> readsAsWeighed(String code, IntFunction<String> scaleFormatOfPlu) {
        if (code == null || !code.matches("2\\d{12}")) {
            return Optional.empty();
        }
        for (ScaleLayout layout : SCALE_LAYOUTS) {
            int plu = layout.pluOf(code);
            if (plu == 0 || !layout.format().equals(scaleFormatOfPlu.apply(plu))) {
                continue;
            }
            return Optional.of(new Clash(plu, layout.format()));
        }
        return Optional.empty();
    }

    /**
     * A PLU missing from the map looks up as null, so it never clashes.
     */
    public static Optional<Clash> readsAsWeighed(String code, java.util.Map<Integer, String> scaleFormatByPlu) {
        return readsAsWeighed(code, scaleFormatByPlu::get);
    }

    /**
     * Checks only the layout named by format. An unknown format or a code not starting with 2
     * gives false.
     */
    public static boolean readsAs(String code, String format, int plu) {
        if (code == null || !code.matches("2\\d{12}") || format == null) {
            return false;
        }
        for (ScaleLayout layout : SCALE_LAYOUTS) {
            if (layout.format().equals(format)) {
                return layout.pluOf(code) == plu;
            }
        }
        return false;
    }

    public static String generate(
            RandomGenerator random,
            Predicate<String> taken,
            IntFunction<String> scaleFormatOfPlu) {
        for (int draw = 0; draw < MAX_DRAWS; draw++) {
            // The prefix plus 10 random digits make the 12 digits, and the check digit makes 13.
            // Because the code starts with "28", it always passes the clash check's pattern.
            StringBuilder twelve = new StringBuilder(PREFIX);
            for (int i = 0; i < 10; i++) {
                twelve.append((char) ('0' + random.nextInt(10)));
            }
            String code = twelve.toString() + checkDigit(twelve.toString());
            if (taken.test(code)) {
                continue;
            }
            if (readsAsWeighed(code, scaleFormatOfPlu).isPresent()) {
                continue;
            }
            return code;
        }
        // Reached only when every one of the 200 draws was taken or clashed.
        throw new IllegalStateException(
                "Не се намери свободен код за стикера след " + MAX_DRAWS + " опита.");
    }
}
