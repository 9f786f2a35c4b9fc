/*
 * Holds the markdown rule set: categories matched by product group name, each with a ladder of
 * steps pairing a days-left threshold with a percent, plus two fallback categories and general day
 * limits. defaults() builds the built-in set, and complete() fills each missing or out-of-range
 * value from it, so lookups should run on a completed instance. categoryFor picks a category for a
 * product, then stepFor or deepest picks a step from its ladder.
 */
package bg.market.inventory.service;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Правила за намаленията: категории със стъпала и общите срокове.
 */
public record MarkdownRules(
        List<Category> categories,
        Category useByDefault,
        Category bestBeforeDefault,
        Integer salesLookbackDays,
        Integer previousPriceWindowDays,
        Integer perishableWindowDays,
        LocalDate perishableRuleChange,
        Integer perishableWindowDaysAfterChange,
        Integer perishableMaxShelfLifeDays,
        Integer minDaysOnMarket,
        Double borderlineShare,
        Integer bestBeforeReviewMaxDays,
        Integer bestBeforeAfterDateValidityDays,
        /** Непознати полета от JSON-а, пазят се при запис. */
        @JsonAnySetter @JsonAnyGetter
        Map<String, Object> other
) {

    /**
     * Shared ladder used by the MEAT category and the use-by fallback; List.of makes it immutable,
     * so no holder can change it for the others.
     */
    static final List<Step> USE_BY_STEPS_3 = List.of(
            new Step(3, 20), new Step(2, 30), new Step(1, 40), new Step(0, 50));

    /**
     * Shared ladder used by FROZEN, DRINKS, DRY and the best-before fallback.
     */
    static final List<Step> LONG_LIFE_STEPS = List.of(
            new Step(30, 10), new Step(14, 20), new Step(7, 30), new Step(0, 40));

    /**
     * Floors applied by complete() after defaulting: a previous-price window of 10 becomes max(30,
     * 10) = 30, and a perishable window of 3 becomes max(7, 3) = 7.
     */
    static final int MIN_PREVIOUS_PRICE_WINDOW_DAYS = 30;
    static final int MIN_PERISHABLE_WINDOW_DAYS = 7;

    /**
     * Every constructor path ends here, so other() is never null and callers cannot modify it.
     */
    public MarkdownRules {
        other = kept(other);
    }

    public MarkdownRules(List<Category> categories, Category useByDefault, Category bestBeforeDefault,
            Integer salesLookbackDays, Integer previousPriceWindowDays, Integer perishableWindowDays,
            LocalDate perishableRuleChange, Integer perishableWindowDaysAfterChange, Integer perishableMaxShelfLifeDays,
            Integer minDaysOnMarket, Double borderlineShare, Integer bestBeforeReviewMaxDays,
            Integer bestBeforeAfterDateValidityDays) {
        this(categories, useByDefault, bestBeforeDefault, salesLookbackDays, previousPriceWindowDays,
                perishableWindowDays, perishableRuleChange, perishableWindowDaysAfterChange, perishableMaxShelfLifeDays,
                minDaysOnMarket, borderlineShare, bestBeforeReviewMaxDays, bestBeforeAfterDateValidityDays, null);
    }

    /** Непроменимо копие на допълнителните полета или празна карта. */
    static Map<String, Object> kept(Map<String, Object> other) {
        // Copying into a LinkedHashMap keeps the key order and detaches the result from the
        // caller's map; null or empty input gives Map.of().
        return other != null && !other.isEmpty() ? Collections.unmodifiableMap(new LinkedHashMap<>(other)) : Map.of();
    }

    /**
     * The accessor is overridden only to carry the any-getter and any-setter annotations, so extra
     * entries are written as top-level properties beside the named ones.
     */
    @JsonAnySetter
    @JsonAnyGetter
    @Override
    public Map<String, Object> other() {
        return other;
    }

    /**
     * Returns a new instance on each call. Category order matters because categoryFor returns the
     * first match, and every default category sets perishable explicitly so filledIn has a value
     * to copy.
     */
    public static MarkdownRules defaults() {
        List<Category> categories = List.of(
                new Category("MILK", "Мляко и млечни",
                        List.of("Прясно мляко", "Кисело мляко", "Млечни напитки и десерти",
                                "Масло и сметана", "Сирене", "Кашкавал", "Растителни аналози"),
                        5, 3, List.of(new Step(5, 20), new Step(2, 30), new Step(1, 40), new Step(0, 50)), false, true),
                new Category("MEAT", "Месо, риба, колбаси, готови храни",
                        List.of("Месо", "Колбаси", "Риба и морски продукти", "Готови кулинарни изделия"),
                        3, 2, USE_BY_STEPS_3, false, true),
                new Category("BREAD", "Хляб и тестени изделия",
                        List.of("Хляб и хлебни изделия", "Печива и закуски", "Сладкарски изделия"),
                        1, 0, List.of(new Step(1, 20), new Step(0, 40)), false, true),
                new Category("EGGS", "Яйца",
                        List.of("Яйца"), 7, 3, List.of(new Step(7, 10), new Step(3, 20), new Step(1, 30), new Step(0, 40)), false, true),
                // Без стъпала: намалението се решава ръчно.
                new Category("PRODUCE", "Плодове и зеленчуци",
                        List.of("Плодове", "Зеленчуци"), 2, 1, List.of(), true, true),
                new Category("FROZEN", "Замразени храни",
                        List.of("Замразени храни", "Сладолед"), 30, 14, LONG_LIFE_STEPS, false, false),
                new Category("DRINKS", "Напитки и UHT",
                        List.of("Води", "Газирани и негазирани напитки", "Сокове и нектари",
                                "Енергийни напитки", "Кафе, чай и какао", "Алкохолни напитки"),
                        45, 21, LONG_LIFE_STEPS, false, false),
                new Category("DRY", "Консерви и сухи храни",
                        List.of("Брашно, ориз и макаронени изделия", "Варива", "Олио и мазнини",
                                "Захар и сол", "Подправки и сосове", "Консерви", "Зърнени закуски",
                                "Продукти за печене", "Шоколади и бонбони", "Бисквити и вафли",
                                "Мед и конфитюри", "Чипс, ядки и семки", "Сушени плодове",
                                "Бебешки и диетични храни", "Хранителни добавки"),
                        60, 30, LONG_LIFE_STEPS, false, false));
        // The trailing arguments are positional in component order, from salesLookbackDays to
        // bestBeforeAfterDateValidityDays; most are Integer, so swapping two would still compile.
        return new MarkdownRules(categories,
                new Category("USE_BY", "Други с „Използвай до“", List.of(), 3, 2,
                        USE_BY_STEPS_3, false, true),
                new Category("BEST_BEFORE", "Други с „Най-добър до“", List.of(), 30, 14,
                        LONG_LIFE_STEPS, false, false),
                28, 30, 7, LocalDate.of(2027, 2, 5), 7, 30, 7, 0.75, 30, 7);
    }

    /** Довърши правилата, дадени от управителя, с подразбиранцето по НЕДОСТИГАНЕ. */
    public MarkdownRules complete() {
        MarkdownRules d = defaults();
        // A non-empty own list replaces the default list as a whole, and default categories it
        // lacks are not added back; only a null or empty list brings in all defaults.
        List<Category> own = categories != null && !categories.isEmpty() ? categories : d.categories();
        List<Category> filled = new java.util.ArrayList<>();
        for (Category c : own) {
            filled.add(filledIn(c, d));
        }
        // positive() rejects null and anything at or below 0, zeroOrMore() keeps 0 and rejects
        // only null or negatives, and borderlineShare must lie strictly between 0 and 1, so 1.0 is
        // replaced by the default. Extra fields pass through unchanged. A completed set comes out
        // of complete() with equal values, so the save followed by a later read, which both
        // complete, changes nothing.
        return new MarkdownRules(filled,
                filledIn(useByDefault == null ? d.useByDefault() : useByDefault, d),
                filledIn(bestBeforeDefault == null ? d.bestBeforeDefault() : bestBeforeDefault, d),
                positive(salesLookbackDays, d.salesLookbackDays()),
                Math.max(MIN_PREVIOUS_PRICE_WINDOW_DAYS, positive(previousPriceWindowDays, d.previousPriceWindowDays())),
                Math.max(MIN_PERISHABLE_WINDOW_DAYS, positive(perishableWindowDays, d.perishableWindowDays())),
                perishableRuleChange == null ? d.perishableRuleChange() : perishableRuleChange,
                zeroOrMore(perishableWindowDaysAfterChange, d.perishableWindowDaysAfterChange()),
                zeroOrMore(perishableMaxShelfLifeDays, d.perishableMaxShelfLifeDays()),
                zeroOrMore(minDaysOnMarket, d.minDaysOnMarket()),
                borderlineShare == null || borderlineShare <= 0 || borderlineShare >= 1
                        ? d.borderlineShare() : borderlineShare,
                zeroOrMore(bestBeforeReviewMaxDays, d.bestBeforeReviewMaxDays()),
                positive(bestBeforeAfterDateValidityDays, d.bestBeforeAfterDateValidityDays()),
                other);
    }

    /**
     * Категория без perishable го взема от подразбиращата се със същия ключ, иначе false.
     */
    private static Category filledIn(Category c, MarkdownRules defaults) {
        if (c.perishable() != null) {
            return c;
        }
        // The fallback categories are searched too. For example, key MEAT without a flag gets
        // true, USE_BY gets true, BEST_BEFORE gets false, and an unknown or null key gets false.
        List<Category> all = new java.util.ArrayList<>(defaults.categories());
        all.add(defaults.useByDefault());
        all.add(defaults.bestBeforeDefault());
        boolean v = all.stream().filter(x -> x.key().equals(c.key()))
                .map(Category::perishable).filter(Objects::nonNull).findFirst().orElse(false);
        return c.withPerishable(v);
    }

    private static Integer positive(Integer value, Integer fallback) {
        return value == null || value <= 0 ? fallback : value;
    }

    private static Integer zeroOrMore(Integer value, Integer fallback) {
        return value == null || value < 0 ? fallback : value;
    }

    /**
     * Първата категория с обща група; иначе подразбиращата се според вида на датата.
     */
    public Category categoryFor(Collection<String> groupNames, String dateType) {
        // A null group list matches no category, so a fallback is returned.
        Collection<String> groups = groupNames == null ? List.of() : groupNames;
        // Expects categories to be non-null, as complete() guarantees. Categories are tried in
        // list order, and the first that shares any group name wins, even if a later one shares
        // more.
        for (Category category : categories) {
            if (category.groups().stream().anyMatch(groups::contains)) {
                return category;
            }
        }
        // Only the exact string USE_BY selects the use-by fallback; null or any other date type
        // gets the best-before one.
        return "USE_BY".equals(dateType) ? useByDefault : bestBeforeDefault;
    }

    /**
     * Стъпалото с най-малко дни, което още покрива дадените дни, или null.
     */
    public static Step stepFor(Category category, long daysLeft) {
        if (category == null || daysLeft < 0) {
            return null;
        }
        // A copy is sorted because the step list is immutable and may be stored in any order. With
        // USE_BY_STEPS_3 sorted to 0, 1, 2, 3 days, a daysLeft of 2 returns Step(2, 30), 0 returns
        // Step(0, 50), and 5 exceeds every threshold and returns null. A ladder with no steps, as
        // in PRODUCE, also gives null.
        List<Step> sorted = new java.util.ArrayList<>(category.steps());
        sorted.sort(java.util.Comparator.comparingInt(Step::daysLeft));
        for (Step step : sorted) {
            if (step.daysLeft() >= daysLeft) {
                return step;
            }
        }
        return null;
    }

    /** Най-дълбокото стъпало — с най-голям процент. */
    public static Step deepest(Category category) {
        // Picks by percent rather than by days, so an unordered ladder still yields its largest
        // markdown, for example Step(0, 50) from USE_BY_STEPS_3. A null category or an empty
        // ladder gives null.
        return category == null ? null : category.steps().stream()
                .max(java.util.Comparator.comparingInt(Step::percent)).orElse(null);
    }

    /**
     * perishable has three states: null means not given and is filled by complete(), while the
     * other values are kept as they come.
     */
    public record Category(String key, String title, List<String> groups, int warnDays, int redDays,
                           List<Step> steps, boolean manual, Boolean perishable,
            @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

        public Category {
            // List.copyOf gives immutable lists and throws on null elements; null lists become
            // empty.
            groups = groups == null ? List.of() : List.copyOf(groups);
            steps = steps == null ? List.of() : List.copyOf(steps);
            other = MarkdownRules.kept(other);
        }

        public Category(String key, String title, List<String> groups, int warnDays, int redDays,
                        List<Step> steps, boolean manual, Boolean perishable) {
            this(key, title, groups, warnDays, redDays, steps, manual, perishable, null);
        }

        public Category(String key, String title, List<String> groups, int warnDays, int redDays,
                        List<Step> steps, boolean manual) {
            this(key, title, groups, warnDays, redDays, steps, manual, null, null);
        }

        /**
         * Returns a copy that differs only in perishable and keeps the extra fields.
         */
        Category withPerishable(boolean v) {
            return new Category(key, title, groups, warnDays, redDays, steps, manual, v, other);
        }

        @JsonAnySetter
        @JsonAnyGetter
        @Override
        public Map<String, Object> other() {
            return other;
        }
    }

    /**
     * One rung of a ladder; stepFor picks the rung with the smallest daysLeft that is still at
     * least the product's days left.
     */
    public record Step(int daysLeft, int percent,
            @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

        public Step {
            other = MarkdownRules.kept(other);
        }

        public Step(int daysLeft, int percent) {
            this(daysLeft, percent, null);
        }

        @JsonAnySetter
        @JsonAnyGetter
        @Override
        public Map<String, Object> other() {
            return other;
        }
    }
}
