/*
 * Replays a sale's recorded stock draws to find what each sale line consumed and what remains to
 * put back. Draws are grouped into one pool per article. Pools are sorted with batch draws before
 * backorder draws, then by earliest expiry, delivery and batch id. Quantities already returned are
 * taken off the end of each pool. Each line then takes from the pools in order: a plain article
 * takes from its own pool, and a composite article takes from finished goods first and covers the
 * rest from its ingredients. Pools are shared mutable state across lines, so earlier lines are
 * served first. What no line took becomes the leftovers and the per-batch put-backs.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.dto.SaleDeductionRequest;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Преиграва записаните тегления по продажба: разпределя редовете на продажбата върху тях
 * (по рецептата за съставните артикули) и показва какво остава за връщане.
 */
final class SaleDeductionReplay {

    private SaleDeductionReplay() {
    }

    /** Едно записано теглене - от партида или на минус. */
    record Draw(UUID articleId, BigDecimal quantity, BigDecimal unitPrice, boolean backorder,
                LocalDate expiry, Instant delivered, UUID batchId) {
    }

    /** Количество, което записаните тегления не покриват. */
    record Shortfall(UUID articleId, BigDecimal quantity) {
    }

    /** Остатък за връщане, събран по партида. */
    record PutBack(UUID articleId, BigDecimal quantity, UUID batchId, BigDecimal unitPrice,
                   LocalDate expiry, boolean backorder) {
    }

    /** Резултатът за един ред от продажбата. */
    record LinePlan(UUID lineId, BigDecimal cost, BigDecimal backordered, boolean untouched,
                    List<Shortfall> shortfalls) {
    }

    /** Пълният план: редовете, остатъците по артикул и връщанията по партида. */
    record Plan(List<LinePlan> lines, Map<UUID, BigDecimal> leftovers, List<PutBack> putBacks) {

        /**
         * This constructor gives a plan with no put-backs.
         */
        Plan(List<LinePlan> lines, Map<UUID, BigDecimal> leftovers) {
            this(lines, leftovers, List.of());
        }

        /**
         * True only when nothing is left over and every line took something and was fully covered.
         */
        boolean movesNothing() {
            return leftovers.isEmpty()
                    && lines.stream().noneMatch(l -> l.untouched() || !l.shortfalls().isEmpty());
        }
    }

    /**
     * This overload replays the draws with nothing returned yet.
     */
    static Plan plan(List<SaleDeductionRequest.Line> lines,
                     Map<UUID, List<ProductServiceClient.RecipeLineView>> recipes,
                     List<Draw> recorded) {
        return plan(lines, recipes, recorded, Map.of());
    }

    static Plan plan(List<SaleDeductionRequest.Line> lines,
                     Map<UUID, List<ProductServiceClient.RecipeLineView>> recipes,
                     List<Draw> recorded,
                     Map<UUID, BigDecimal> returned) {
        // Insertion order keeps articles in the order they were first drawn, so leftovers and
        // put-backs follow that order.
        Map<UUID, Pool> pools = new LinkedHashMap<>();
        for (Draw draw : recorded) {
            pools.computeIfAbsent(draw.articleId(), id -> new Pool()).draws.add(new Remaining(draw));
        }
        // Sorting must come before `giveBack` and `take`, since both depend on the pool order.
        pools.values().forEach(Pool::sort);
        // Вече върнатото се изважда от тегленията на съответния артикул.
        returned.forEach((articleId, quantity) -> {
            // A return for an article with no recorded draws is ignored.
            Pool pool = pools.get(articleId);
            if (pool != null && quantity != null) {
                pool.giveBack(quantity);
            }
        });

        List<LinePlan> plans = new ArrayList<>();
        for (SaleDeductionRequest.Line line : lines) {
            List<ProductServiceClient.RecipeLineView> recipe =
                    recipes.getOrDefault(line.articleId(), List.of());
            Taken total = new Taken();
            List<Shortfall> shortfalls = new ArrayList<>();
            if (recipe.isEmpty()) {
                // The `pool` call creates an empty pool when the article was never drawn. `take`
                // then returns zero and the whole line quantity becomes a shortfall.
                Taken taken = pool(pools, line.articleId()).take(line.quantity());
                total.add(taken);
                BigDecimal missing = line.quantity().subtract(taken.quantity);
                if (missing.signum() > 0) {
                    shortfalls.add(new Shortfall(line.articleId(), missing));
                }
            } else {
                // Първо от готовата продукция, после липсващото - от съставките по рецептата.
                Taken produced = pool(pools, line.articleId()).take(line.quantity());
                total.add(produced);
                // For example, a line of 5 with 3 taken from finished goods leaves 2 for the
                // recipe. An ingredient at 0.5 per unit then needs 1.0. Unlike production, no
                // rounding is applied here.
                BigDecimal fromRecipe = line.quantity().subtract(produced.quantity);
                if (fromRecipe.signum() > 0) {
                    for (ProductServiceClient.RecipeLineView ingredient : recipe) {
                        BigDecimal need = fromRecipe.multiply(ingredient.quantity());
                        Taken taken = pool(pools, ingredient.ingredientArticleId()).take(need);
                        total.add(taken);
                        BigDecimal missing = need.subtract(taken.quantity);
                        if (missing.signum() > 0) {
                            shortfalls.add(new Shortfall(ingredient.ingredientArticleId(), missing));
                        }
                    }
                }
            }
            // Ред, от който нищо не е взето, не носи липси.
            boolean untouched = total.quantity.signum() == 0;
            // An untouched line reports no shortfalls even when nothing covered it.
            plans.add(new LinePlan(line.lineId(), total.cost, total.backordered, untouched,
                    untouched ? List.of() : List.copyOf(shortfalls)));
        }

        Map<UUID, BigDecimal> leftovers = new LinkedHashMap<>();
        List<PutBack> putBacks = new ArrayList<>();
        pools.forEach((articleId, pool) -> {
            // Pools created only by sale lines have no draws and so sum to zero, which keeps them
            // out of the leftovers.
            BigDecimal left = pool.left();
            if (left.signum() > 0) {
                leftovers.put(articleId, left);
                putBacks.addAll(pool.putBacks(articleId));
            }
        });
        // The line and put-back lists are copied as unmodifiable lists. The leftovers map is
        // passed as built.
        return new Plan(List.copyOf(plans), leftovers, List.copyOf(putBacks));
    }

    private static Pool pool(Map<UUID, Pool> pools, UUID articleId) {
        return pools.computeIfAbsent(articleId, id -> new Pool());
    }

    /**
     * Accumulates quantity taken, batch cost and backordered quantity across pools for one line.
     */
    private static final class Taken {

        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal backordered = BigDecimal.ZERO;

        void add(Taken other) {
            this.quantity = this.quantity.add(other.quantity);
            this.cost = this.cost.add(other.cost);
            this.backordered = this.backordered.add(other.backordered);
        }
    }

    private static final class Remaining {

        final Draw draw;
        BigDecimal left;

        Remaining(Draw draw) {
            this.draw = draw;
            // A draw with a null quantity counts as zero and can give nothing.
            this.left = draw.quantity() == null ? BigDecimal.ZERO : draw.quantity();
        }
    }

    private static final class Pool {

        final List<Remaining> draws = new ArrayList<>();

        void sort() {
            // Sorting on `false` before `true` puts batch draws ahead of backorder draws. Within
            // each group, missing expiry, delivery or batch id sort last.
            draws.sort(Comparator
                    .comparing((Remaining r) -> r.draw.backorder())
                    .thenComparing(r -> r.draw.expiry(),
                            Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(r -> r.draw.delivered(),
                            Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(r -> r.draw.batchId(),
                            Comparator.nullsLast(Comparator.naturalOrder())));
        }

        /**
         * Takes greedily in pool order, each step taking the smaller of what a draw has left and
         * what is still needed. For example, draws with 2 and 3 left and a need of 4 take 2 then
         * 2, leaving 0 and 1.
         */
        Taken take(BigDecimal need) {
            Taken taken = new Taken();
            BigDecimal stillNeeded = need;
            for (Remaining r : draws) {
                if (stillNeeded.signum() <= 0) {
                    break;
                }
                if (r.left.signum() <= 0) {
                    continue;
                }
                BigDecimal part = r.left.min(stillNeeded);
                r.left = r.left.subtract(part);
                stillNeeded = stillNeeded.subtract(part);
                taken.quantity = taken.quantity.add(part);
                if (r.draw.backorder()) {
                    // Взетото на минус няма цена от партида.
                    taken.backordered = taken.backordered.add(part);
                } else {
                    // A batch draw with no unit price adds quantity but no cost.
                    BigDecimal price = r.draw.unitPrice() == null
                            ? BigDecimal.ZERO : r.draw.unitPrice();
                    taken.cost = taken.cost.add(part.multiply(price));
                }
            }
            return taken;
        }

        BigDecimal left() {
            return draws.stream().map(r -> r.left).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        /**
         * Остатъците, събрани по партида; тегленията без партида се събират по вида си
         * (на минус или неизвестни).
         */
        List<PutBack> putBacks(UUID articleId) {
            // Draws from the same batch merge into one put-back. The price, expiry and backorder
            // flag come from the last merged draw. Draws without a batch merge into one entry for
            // backorders and one for the rest.
            Map<Object, PutBack> byBatch = new LinkedHashMap<>();
            for (Remaining r : draws) {
                if (r.left.signum() <= 0) {
                    continue;
                }
                Object key = r.draw.batchId() != null ? r.draw.batchId()
                        : (r.draw.backorder() ? "backorder" : "unknown");
                PutBack before = byBatch.get(key);
                byBatch.put(key, new PutBack(articleId,
                        before == null ? r.left : before.quantity().add(r.left),
                        r.draw.batchId(), r.draw.unitPrice(), r.draw.expiry(),
                        r.draw.backorder()));
            }
            return new ArrayList<>(byBatch.values());
        }

        /** Намалява остатъците с вече върнатото количество. */
        void giveBack(BigDecimal quantity) {
            BigDecimal stillToGive = quantity;
            // Започва се от последните в реда тегления.
            for (int i = draws.size() - 1; i >= 0 && stillToGive.signum() > 0; i--) {
                Remaining r = draws.get(i);
                BigDecimal part = r.left.min(stillToGive);
                if (part.signum() > 0) {
                    r.left = r.left.subtract(part);
                    stillToGive = stillToGive.subtract(part);
                }
            }
        }
    }
}
