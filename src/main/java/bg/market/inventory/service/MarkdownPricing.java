/*
 * Pure price calculations for markdowns, working only on the values passed in. previousPrice finds
 * the lowest price over a trailing window of days. It does this by cutting the window into
 * stretches from the price history, then letting overlapping percentage promotions and applied
 * markdown stickers undercut those prices. quote turns a requested percent or price into a new
 * price and refuses anything that is not a real reduction. validUntil picks an end date, and
 * perishable classifies goods. Refusals are thrown as Refused with user-facing text; the only
 * shared state is the constant date formatter and the rules object each caller supplies.
 */
package bg.market.inventory.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Изчисления за намаления: предишна цена, проверка на новата цена и срок на валидност
 * (ЗЗП чл. 64-66). Без достъп до базата.
 */
public final class MarkdownPricing {

    /**
     * Not instantiable; every member is static.
     */
    private MarkdownPricing() {}

    /**
     * Day.month.year format used in every user-facing message and rule text; the formatter is
     * immutable, so sharing it across threads is fine.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Текстът за потвърждение с КЗП/счетоводителя. */
    public static final String CONFIRM = "потвърдете с КЗП/счетоводителя";

    /** Промяна на цената в даден момент; oldPrice е цената, която е била в сила до нея. */
    public record PriceChange(Instant at, BigDecimal oldPrice,
                              BigDecimal newPrice) {}

    /** Изчислената предишна цена с прозореца в дни, пояснение и предупреждения. */
    public record Previous(BigDecimal price, int windowDays, String rule,
                           List<String> warnings) {}

    /** Отказ с текст, подходящ за показване на потребителя. */
    public static final class Refused extends IllegalArgumentException {
        /**
         * The message is shown to the user as is, and callers can also catch this as an ordinary
         * IllegalArgumentException.
         */
        public Refused(String message) {
            super(message);
        }
    }

    /**
     * Same as the full overload, but with no promotions and no applied stickers, so only the
     * stretch prices decide the lowest.
     */
    public static Previous previousPrice(BigDecimal regularPrice,
                                         List<PriceChange> history,
                                         Instant now,
                                         LocalDate today,
                                         boolean perishable,
                                         MarkdownRules rules,
                                         BigDecimal firstStepPrevious,
                                         Long daysOnMarket) {
        return previousPrice(regularPrice, history, List.of(), List.of(), now, today,
                perishable, rules, firstStepPrevious, daysOnMarket);
    }

    /** Промоция с процент отстъпка, действала от from до to включително. */
    public record Promotion(BigDecimal percent, LocalDate from,
                            LocalDate to) {}

    /** Приложено намаление (стикер) с цена за периода от from до to. */
    public record Applied(BigDecimal price, LocalDate from,
                          LocalDate to) {}

    /**
     * Предишната цена: най-ниската цена в прозореца според историята, промоциите и
     * приложените намаления; при поредно намаление на партидата - цената преди първото.
     */
    public static Previous previousPrice(BigDecimal regularPrice,
                                         List<PriceChange> history,
                                         List<Promotion> promotions,
                                         List<Applied> applied,
                                         Instant now,
                                         LocalDate today,
                                         boolean perishable,
                                         MarkdownRules rules,
                                         BigDecimal firstStepPrevious,
                                         Long daysOnMarket) {

        // Warnings do not stop the calculation. They travel back in Previous, even on the early
        // return for a repeated markdown.
        List<String> warnings = new ArrayList<>();
        // A null daysOnMarket skips this check. For example, with a minimum of 30 and 10 days in
        // the shop, the warning is added but the price is still computed.
        if (daysOnMarket != null && daysOnMarket < rules.minDaysOnMarket()) {
            warnings.add("Артикулът е в обекта от " + daysOnMarket + " дни (по-малко от "
                    + rules.minDaysOnMarket() + ") - предишната цена трябва да е прилагана поне "
                    + rules.minDaysOnMarket()
                    + " дни (ЗЗП чл. 65 ал. 4); потвърдете с КЗП/счетоводителя.");
        }

        // Поредно намаление: предишната цена е тази преди първото намаление.
        if (firstStepPrevious != null) {
            // The history is not read here, and the window is reported as 0. The given price is
            // returned without rescaling to two decimals.
            return new Previous(firstStepPrevious, 0,
                    "Поредно намаление на същата партида - предишната цена е цената преди първото намаление (ЗЗП чл. 65 ал. 5).",
                    warnings);
        }

        String rule;
        int window;
        // There are three cases: non-perishable goods use the general window; perishable goods
        // before the rule-change date use the perishable window plus a warning; from that date on,
        // they use a configured window that may be 0.
        if (!perishable) {
            window = rules.previousPriceWindowDays();
            rule = "Най-ниската цена за последните " + window + " дни в обекта (ЗЗП чл. 65 ал. 2).";
        } else if (today.isBefore(rules.perishableRuleChange())) {
            window = rules.perishableWindowDays();
            rule = "Бързо развалящи се стоки: най-ниската цена за последните " + window
                    + " дни (по източници, до "
                    + DAY.format(rules.perishableRuleChange().minusDays(1))
                    + "; потвърдете с КЗП/счетоводителя).";
            warnings.add("Предишната цена е за " + window + " вместо "
                    + rules.previousPriceWindowDays() + " дни, защото стоката се разваля бързо или е с кратък срок - потвърдете с КЗП/счетоводителя.");
        } else {
            window = rules.perishableWindowDaysAfterChange();
            // With a window of 0, since equals now. Only a zero-length stretch at the regular
            // price remains, plus any promotion or sticker that covers the current moment or
            // today.
            rule = window == 0
                    ? "Бързо развалящи се стоки: ЗЗП чл. 65 ал. 3 (ДВ 13/2026) - ал. 2 не се прилага; предишна е цената преди намалението (потвърдете с КЗП/счетоводителя)."
                    : "Бързо развалящи се стоки: ЗЗП чл. 65 ал. 3 (ДВ 13/2026) - ал. 2 не се прилага; по настройка най-ниската цена за последните "
                    + window + " дни (потвърдете с КЗП/счетоводителя).";
        }
        // Instant counts a day as exactly 24 hours here; the shop zone is applied only later, when
        // since is turned into a calendar day for stickers.
        Instant since = now.minus(window, ChronoUnit.DAYS);

        // Всеки интервал се сравнява по цената, действала тогава, и по промоциите върху нея.
        BigDecimal lowest = null;
        BigDecimal regularLowest = null;
        // Label of the promotion or sticker that last set lowest; stretch prices never set it.
        String lowestBy = null;
        // min skips zero or negative stretch prices, so they never become the previous price.
        for (Stretch s : stretches(regularPrice, history, since, now)) {
            regularLowest = min(regularLowest, s.price());
            lowest = min(lowest, s.price());
            // A null promotions list is treated as empty. Entries without a positive percent or
            // without both dates are skipped.
            for (Promotion promo : promotions == null ? List.<Promotion>of() : promotions) {
                if (promo.percent() == null || promo.percent().signum() <= 0
                        || promo.from() == null || promo.to() == null) continue;
                // Dates are turned into instants in the shop zone. The end date is inclusive, so
                // the promotion runs until the start of the following day.
                Instant pFrom = promo.from().atStartOfDay(DocumentCodes.SHOP_ZONE).toInstant();
                Instant pTo = promo.to().plusDays(1)
                        .atStartOfDay(DocumentCodes.SHOP_ZONE).toInstant();
                // This is a half-open overlap test: a promotion that only touches a stretch's edge
                // does not count.
                if (pFrom.isBefore(s.to()) && pTo.isAfter(s.from())) {
                    // For example, a stretch at 10.00 with a 15 % promotion gives 10.00 × 85 / 100
                    // = 8.50, rounded half-up to cents.
                    BigDecimal promoted = s.price()
                            .multiply(BigDecimal.valueOf(100).subtract(promo.percent()))
                            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                    // Only a strictly lower price replaces lowest and its label, so on a tie the
                    // earlier source keeps the label.
                    if (lowest == null || promoted.compareTo(lowest) < 0) {
                        lowest = promoted;
                        lowestBy = "промоция " + promo.percent().stripTrailingZeros()
                                .toPlainString().replace('.', ',') + " % (" + DAY.format(promo.from())
                                + " - " + DAY.format(promo.to()) + ")";
                    }
                }
            }
        }
        // Приложени намаления, засягащи прозореца.
        LocalDate first = since.atZone(DocumentCodes.SHOP_ZONE).toLocalDate();
        // first is since's calendar day in the shop zone. A sticker counts when its inclusive
        // from..to range overlaps first..today; its fixed price is compared directly.
        for (Applied a : applied == null ? List.<Applied>of() : applied) {
            if (a.price() == null || a.price().signum() <= 0 || a.from() == null || a.to() == null
                    || a.to().isBefore(first) || a.from().isAfter(today)) continue;
            if (lowest == null || a.price().compareTo(lowest) < 0) {
                lowest = a.price();
                lowestBy = "стикер „Намаление“ на артикула (" + DAY.format(a.from()) + " - "
                        + DAY.format(a.to()) + ")";
            }
        }

        // The source is appended only when it beats every stretch price. A label can go stale when
        // a later stretch ties or goes lower, and this check keeps it out in that case.
        if (lowestBy != null && lowest != null
                && (regularLowest == null || lowest.compareTo(regularLowest) < 0)) {
            rule += " Най-ниската е от " + lowestBy + ".";
        }

        // Null when no positive price was found, e.g. a null regular price, no usable history, and
        // no promotions or stickers.
        return new Previous(lowest == null ? null : lowest.setScale(2, RoundingMode.HALF_UP),
                window, rule, warnings);
    }

    /** Интервал от време с цената, действала през него. */
    record Stretch(Instant from, Instant to, BigDecimal price) {}

    /**
     * Разделя прозореца на интервали според промените в историята; всеки интервал носи
     * цената, действала в него, а последният - текущата цена.
     */
    static List<Stretch> stretches(BigDecimal regularPrice,
                                   List<PriceChange> history,
                                   Instant since, Instant now) {
        // Only changes after since and no later than now are kept. A change exactly at since is
        // dropped; one exactly at now is kept.
        List<PriceChange> inside = new ArrayList<>();
        for (PriceChange change : history == null ? List.<PriceChange>of() : history) {
            if (change == null || change.at() == null) continue;
            if (change.at().isAfter(now) || !change.at().isAfter(since)) continue;
            inside.add(change);
        }
        // Input order does not matter. List.sort is stable, so changes with the same instant keep
        // their given order.
        inside.sort(Comparator.comparing(PriceChange::at));
        List<Stretch> out = new ArrayList<>();
        Instant from = since;
        // Each change closes a stretch [from, at) priced at the price before the change. For
        // example, changes at day 5 (old 12) and day 20 (old 10) with regular 9 give 12, then 10,
        // then 9 until now.
        for (PriceChange change : inside) {
            // A missing oldPrice falls back to the regular price.
            BigDecimal before = change.oldPrice() != null ? change.oldPrice() : regularPrice;
            // With no price at all, no stretch is added, but from still moves on, so that time
            // span is simply left out.
            if (before != null) out.add(new Stretch(from, change.at(), before));
            from = change.at();
        }
        // The last stretch runs to now at the current regular price. A change's newPrice is never
        // read; the next stretch gets its price from the next change or from regularPrice.
        if (regularPrice != null) out.add(new Stretch(from, now, regularPrice));
        return out;
    }

    /**
     * Returns the smaller value, ignoring a null or non-positive b. a may be null and is then
     * replaced by any positive b.
     */
    private static BigDecimal min(BigDecimal a, BigDecimal b) {
        if (b == null || b.signum() <= 0) return a;
        return a == null || b.compareTo(a) < 0 ? b : a;
    }

    /**
     * Бързо развалящи се: срок „Използвай до“, категория, отбелязана като такава, или
     * срок на годност до настроения максимум.
     */
    public static boolean perishable(String shelfLifeType, Integer shelfLifeDays,
                                     MarkdownRules.Category category, MarkdownRules rules) {
        // A use-by date makes the item perishable, whatever its category or shelf life.
        if ("USE_BY".equals(shelfLifeType)) return true;
        // Only an explicit TRUE flag counts; a null category or a null flag falls through.
        if (category != null && Boolean.TRUE.equals(category.perishable())) return true;
        // With a maximum of 5, a shelf life of 3 days counts as perishable. Null, zero or negative
        // days never do. rules is read only when shelfLifeDays is positive.
        return shelfLifeDays != null && shelfLifeDays > 0
                && shelfLifeDays <= rules.perishableMaxShelfLifeDays();
    }

    /** Нова цена, обявен процент и реален процент на намалението. */
    public record Quote(BigDecimal newPrice, int percent, BigDecimal realPercent) {}

    /**
     * Изчислява новата цена от процент или от зададена цена и проверява, че е истинско
     * намаление спрямо предишната цена (ЗЗП чл. 64).
     */
    public static Quote quote(BigDecimal previous, Integer percentAsked,
                              BigDecimal priceAsked, BigDecimal currentReduced) {
        // Both the percent and the comparisons divide by or compare against previous, so it must
        // be positive.
        if (previous == null || previous.signum() <= 0) {
            throw new Refused("Артикулът няма продажна цена - няма от какво да се намали.");
        }

        BigDecimal newPrice;
        // A given price wins over a percent. The percent is then not range-checked and is only
        // compared with the real reduction. 4.995 rounds to 5.00.
        if (priceAsked != null) {
            newPrice = priceAsked.setScale(2, RoundingMode.HALF_UP);
        } else if (percentAsked != null) {
            if (percentAsked < 1 || percentAsked > 99) {
                throw new Refused("Намалението е от 1 до 99 %.");
            }
            // The price is rounded down. For example, 9.99 at 15 % gives 8.4915, which becomes
            // 8.49.
            newPrice = previous.multiply(BigDecimal.valueOf(100 - percentAsked))
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.FLOOR);
        } else {
            throw new Refused("Посочете процент или нова цена.");
        }

        // For example, an asked price of 0.004 rounds to 0.00 and is refused.
        if (newPrice.signum() <= 0) {
            throw new Refused("Новата цена трябва да е над 0 €.");
        }
        // An equal price is refused too; the new price must be strictly lower.
        if (newPrice.compareTo(previous) >= 0) {
            throw new Refused("Новата цена " + money(newPrice) + " € не е по-ниска от предишната цена "
                    + money(previous) + " € - това не е намаление (ЗЗП чл. 64).");
        }

        // Обявеният процент не може да надвишава реалното намаление, закръглено надолу.
        BigDecimal real = previous.subtract(newPrice).multiply(BigDecimal.valueOf(100))
                .divide(previous, 2, RoundingMode.FLOOR);
        // For 9.99 → 8.49, the real reduction is 150 / 9.99 = 15.015… → 15.01, so the whole part
        // is 15 and an asked 15 % passes.
        int realWhole = real.setScale(0, RoundingMode.FLOOR).intValue();
        // Without an asked percent, the announced percent is the floored real one, e.g. 9.99 →
        // 9.50 gives 4.90 → 4.
        int percent = percentAsked != null ? percentAsked : realWhole;
        if (percent > realWhole) {
            throw new Refused("Обявените " + percent + " % са повече от реалното намаление "
                    + real.stripTrailingZeros().toPlainString().replace('.', ',')
                    + " % от предишната цена " + money(previous) + " € (ЗЗП чл. 64).");
        }
        // For example, 10.00 → 9.95 is 0.50 %, which floors to 0 and is refused.
        if (percent < 1) {
            throw new Refused("Намалението трябва да е поне 1 % от предишната цена "
                    + money(previous) + " €.");
        }
        // A further step for the batch must go strictly below its current markdown price.
        if (currentReduced != null && newPrice.compareTo(currentReduced) >= 0) {
            throw new Refused("Партидата вече е намалена на " + money(currentReduced)
                    + " € - следващото намаление трябва да е под тази цена.");
        }
        // realPercent keeps two decimals, rounded down.
        return new Quote(newPrice, percent, real);
    }

    /** Крайна дата на намалението; бързо развалящи се са само стоките с „Използвай до“. */
    public static LocalDate validUntil(LocalDate today, LocalDate expiry,
                                       String shelfLifeType,
                                       LocalDate asked, MarkdownRules rules) {
        // Here only a use-by shelf-life type makes the goods perishable; the category and
        // shelf-life days are not used.
        return validUntil(today, expiry, shelfLifeType, asked, rules, "USE_BY".equals(shelfLifeType));
    }

    /**
     * Крайна дата на намалението: зададената, ако е допустима, иначе срокът на годност
     * или настроения брой дни; най-много 1 месец (ЗЗП чл. 66).
     */
    public static LocalDate validUntil(LocalDate today, LocalDate expiry,
                                       String shelfLifeType,
                                       LocalDate asked, MarkdownRules rules,
                                       boolean perishable) {
        boolean useBy = "USE_BY".equals(shelfLifeType);
        // An expired use-by date is refused before anything else, even when no end date was asked
        // for.
        if (useBy && expiry != null && expiry.isBefore(today)) {
            throw new Refused("Срокът „Използвай до“ изтече на " + DAY.format(expiry)
                    + " - стоката не се продава, дори намалена (Рег. 1169/2011 чл. 24, "
                    + "Рег. 178/2002 чл. 14). Бракувайте я.");
        }
        // The cap is one month minus a day. 15.03 gives 14.04. From 31.01, plusMonths clamps to
        // the end of February before the day is taken off.
        LocalDate ceiling = today.plusMonths(1).minusDays(1);
        if (asked != null) {
            if (asked.isBefore(today)) {
                throw new Refused("Намалението трябва да важи поне 1 работен ден - "
                        + "до днес или по-късно (ЗЗП чл. 66).");
            }
            if (asked.isAfter(ceiling)) {
                throw new Refused("Намалението важи най-много 1 месец - до "
                        + DAY.format(ceiling) + " (ЗЗП чл. 66).");
            }
            // Only a use-by date limits the end date; a best-before expiry does not.
            if (useBy && expiry != null && asked.isAfter(expiry)) {
                throw new Refused("Не може да важи след срока „Използвай до“ "
                        + DAY.format(expiry) + ".");
            }
            if (!perishable && !asked.isAfter(today)) {
                throw new Refused("Намалението трябва да важи поне 1 работен ден - "
                        + "най-рано до " + DAY.format(today.plusDays(1)) + " (ЗЗП чл. 66).");
            }
            return asked;
        }
        // With no end date asked, it uses the expiry if not past, else today plus the configured
        // days minus one, floored at today. For example, 3 days gives today + 2, and 0 gives
        // today.
        LocalDate until = expiry != null && !expiry.isBefore(today)
                ? expiry
                : today.plusDays(Math.max(0, rules.bestBeforeAfterDateValidityDays() - 1));
        // Стоки, които не се развалят бързо, получават поне до утре.
        if (!perishable && !until.isAfter(today)) {
            // This can push past an expiry that falls today. The ceiling check follows, so a
            // one-month limit still wins.
            until = today.plusDays(1);
        }
        // For example, an expiry six weeks away is cut back to the one-month ceiling.
        if (until.isAfter(ceiling)) until = ceiling;
        return until;
    }

    /**
     * Two decimals with a decimal comma, e.g. 8.5 becomes "8,50"; null shows as "-".
     */
    static String money(BigDecimal value) {
        return value == null ? "-" : value.setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }

}
