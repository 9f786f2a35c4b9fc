/*
 * Builds a report of active lots that expire within a chosen number of days, with each lot's
 * expected sales before expiry, leftover surplus, value at risk and a suggested markdown.
 * expiringLots loads the lots in one pass, then the lots of the same articles at the same places,
 * the active products, active markdowns and past demand per location. It turns demand into
 * per-article rates and splits expected sales across each article-and-location group once. The
 * static row method then does the arithmetic for each lot, using MarkdownAdvice for the verdict
 * and margin for profit. The clock field decides both "today" and how much of today is left.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchMarkdown;
import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.dto.DemandDtos;
import bg.market.inventory.dto.MarkdownDtos;
import bg.market.inventory.repository.BatchMarkdownRepository;
import bg.market.inventory.repository.BatchRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Batches close to expiry, their recent sales rate, the remaining stock that
 * will be left over (& value at risk), and a recommended markdown %.
 *
 * <p>Stock lives per lot here but the sale rate belongs to the article, so the
 * expected sales of a batch are allocated over all active lots of the same
 * article at the same location (see {@link ExpiryForecast}).
 */
@Service
public class MarkdownAdvisor {

    private final BatchRepository batchRepository;
    private final BatchMarkdownRepository markdownRepository;
    private final ProductServiceClient productServiceClient;
    private final DemandQueryService demandQueryService;
    private final MarkdownSettingsService settings;
    /**
     * Both the report date and todayShare read this clock, so replacing it through setClock moves
     * the whole report in time.
     */
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    public MarkdownAdvisor(BatchRepository batchRepository, BatchMarkdownRepository markdownRepository,
                           ProductServiceClient productServiceClient, DemandQueryService demandQueryService,
                           MarkdownSettingsService settings) {
        this.batchRepository = batchRepository;
        this.markdownRepository = markdownRepository;
        this.productServiceClient = productServiceClient;
        this.demandQueryService = demandQueryService;
        this.settings = settings;
    }

    /** Replaces the clock that decides "today". */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * @param days       days ahead to scan (clamped to 0..366); 0 = expired/today
     * @param locationId a location, or {@code null} for all
     */
    @Transactional(readOnly = true)
    public MarkdownDtos.ExpiringLotsReport expiringLots(int days, UUID locationId) {
        // Clamps the window: days = -5 gives 0, which lists only lots expiring today or earlier,
        // and days = 400 gives 366.
        int span = Math.max(0, Math.min(days, 366));
        LocalDate today = LocalDate.now(clock);
        LocalDate until = today.plusDays(span);
        MarkdownRules rules = settings.rules();

        // The expiry bound is inclusive with no lower limit, so lots already past expiry but still
        // ACTIVE appear too; lots with null or non-positive remaining stock are dropped.
        List<Batch> lots = (locationId == null
                ? batchRepository.findByStatusAndExpiryDateLessThanEqual(BatchStatus.ACTIVE, until)
                : batchRepository.findByLocationIdAndStatusAndExpiryDateLessThanEqual(
                locationId, BatchStatus.ACTIVE, until))
                .stream()
                .filter(l -> l.getRemainingQuantity() != null && l.getRemainingQuantity().signum() > 0)
                .toList();
        // With no lots, it returns an empty report with zero at risk and skips the product,
        // markdown and demand lookups.
        if (lots.isEmpty()) {
            return new MarkdownDtos.ExpiringLotsReport(today, span, locationId,
                    rules.salesLookbackDays(), BigDecimal.ZERO, List.of());
        }

        // Expected sales are allocated over all active lots of the article at
        // the same location, not only over the expiring lots listed here.
        Set<UUID> expiringArticles = lots.stream().map(Batch::getArticleId)
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        // Loads every ACTIVE lot of these articles regardless of expiry, grouped by the place key,
        // so later-expiring lots also take their share of expected sales.
        Map<String, List<Batch>> byPlace = batchRepository
                .findByStatusAndArticleIdIn(BatchStatus.ACTIVE, expiringArticles)
                .stream().collect(java.util.stream.Collectors.groupingBy(MarkdownAdvisor::place));
        Map<UUID, ProductServiceClient.ProductView> articles = new HashMap<>();
        // Products are indexed by id; a lot whose article is not in this list gets null in row and
        // falls back to defaults.
        for (ProductServiceClient.ProductView a : productServiceClient.getAllActive()) articles.put(a.id(), a);

        // If a batch has several ACTIVE markdowns, the newest wins.
        Map<UUID, BatchMarkdown> activeMarkdowns = new HashMap<>();
        for (BatchMarkdown m : markdownRepository.findByStatusAndBatchIdIn(
                "ACTIVE", lots.stream().map(Batch::getId).toList())) {
            // The merge replaces the kept markdown only when both creation times are set and the
            // newcomer is later; otherwise the first one returned stays.
            activeMarkdowns.merge(m.getBatchId(), m,
                    (a, b) -> a.getCreatedAt() != null && b.getCreatedAt() != null
                            && b.getCreatedAt().isAfter(a.getCreatedAt()) ? b : a);
        }

        // Demand is an article × location fact: the sales are read and
        // tabulated once per location present in the result.
        LocalDate from = today.minusDays(rules.salesLookbackDays());
        Set<UUID> places = lots.stream().map(l -> Locations.resolve(l.getLocationId()))
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        Set<UUID> articleIds = lots.stream().map(Batch::getArticleId)
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        Map<UUID, Map<UUID, ExpiryForecast.Rates>> ratesByPlace = new HashMap<>();
        for (UUID place : places) {
            // The demand window runs from the lookback start to yesterday, so today's partial
            // sales never count toward the rates.
            DemandDtos.DailyDemand daily =
                    demandQueryService.consumption(place, from, today.minusDays(1));
            Map<UUID, ExpiryForecast.Rates> byArticle = new HashMap<>();
            for (DemandDtos.ArticleDemand d : daily.articles()) {
                // Only articles that have listed lots get rates built.
                if (!articleIds.contains(d.articleId())) continue;
                byArticle.put(d.articleId(), ExpiryForecast.rates(
                        from, d.consumed(), daily.openDays(), d.firstSeen()));
            }
            ratesByPlace.put(place, byArticle);
        }
        // Passed to the allocation so that today counts only for the part of the day that is left.
        double todayShare = todayShare(LocalDateTime.now(clock));
        // Expected sales per lot, allocated once per article and location.
        Map<String, Map<UUID, Double>> expectedByLot = new HashMap<>();

        List<MarkdownDtos.ExpiringLot> result = new ArrayList<>();
        BigDecimal totalAtRisk = BigDecimal.ZERO;
        for (Batch lot : lots) {
            ProductServiceClient.ProductView article = articles.get(lot.getArticleId());
            UUID place = Locations.resolve(lot.getLocationId());
            // An article with no demand entry at this place gets zero rates: seven zero weekday
            // values and a per-day rate of 0.
            ExpiryForecast.Rates rates = ratesByPlace.getOrDefault(place, Map.of())
                    .getOrDefault(lot.getArticleId(), new ExpiryForecast.Rates(new double[7], 0.0, 0));
            // The allocation runs once per place key and covers all sibling lots; later lots in
            // the same group reuse the stored map. If the key has no group, the lot is allocated
            // alone.
            Map<UUID, Double> expectedAll = expectedByLot.computeIfAbsent(place(lot),
                    k -> ExpiryForecast.expectedSales(
                            byPlace.getOrDefault(k, List.of(lot)).stream()
                                    .map(l -> new ExpiryForecast.Lot(l.getId(), l.getExpiryDate(),
                                            nz(l.getRemainingQuantity()).doubleValue()))
                                    .toList(),
                            rates, today, todayShare));
            // A lot missing from the allocation counts as selling nothing.
            double expected = expectedAll.getOrDefault(lot.getId(), 0.0);
            MarkdownDtos.ExpiringLot row = row(lot, article, rules, today, rates, expected,
                    activeMarkdowns.get(lot.getId()));
            totalAtRisk = totalAtRisk.add(row.valueAtRisk());
            result.add(row);
        }
        // Rows are ordered by expiry date, then by article name, with null names last.
        result.sort(Comparator.comparing(MarkdownDtos.ExpiringLot::expiryDate)
                .thenComparing(MarkdownDtos.ExpiringLot::articleName,
                        Comparator.nullsLast(Comparator.naturalOrder())));
        // Each row's value at risk is already rounded to cents; the total is rounded again to two
        // places.
        return new MarkdownDtos.ExpiringLotsReport(today, span, locationId, rules.salesLookbackDays(),
                totalAtRisk.setScale(2, RoundingMode.HALF_UP), result);
    }

    /** One lot's row — pure arithmetic. */
    static MarkdownDtos.ExpiringLot row(Batch b, ProductServiceClient.ProductView a,
                                        MarkdownRules rules, LocalDate today,
                                        ExpiryForecast.Rates rates, double expectedRaw,
                                        BatchMarkdown active) {
        // With no product, the category is chosen from an empty group list and the kind derived
        // from null.
        String kind = ExpiryKinds.of(a == null ? null : a.expiryDateTypeInEffect());
        MarkdownRules.Category category = rules.categoryFor(
                a == null ? java.util.List.of() : a.groupNames(), kind);
        // Negative for lots that are already past expiry.
        long daysLeft = ChronoUnit.DAYS.between(today, b.getExpiryDate());
        BigDecimal remaining = nz(b.getRemainingQuantity());
        // Expected sales are capped at the stock on hand. For example, remaining 10 and raw 14.2
        // give 10 and a surplus of 0, while raw 3.4567 gives an expected quantity of 3.457 and a
        // surplus of 6.543.
        double expected = Math.min(remaining.doubleValue(), expectedRaw);
        BigDecimal expectedQty = BigDecimal.valueOf(expected).setScale(3, RoundingMode.HALF_UP);
        BigDecimal surplus = remaining.subtract(expectedQty).max(BigDecimal.ZERO);
        // The cost comes from the lot's purchase price, then the product's; if both are missing it
        // is zero, which makes the value at risk zero.
        BigDecimal unitCost = b.getPurchasePrice() != null ? b.getPurchasePrice()
                : (a != null && a.purchasePrice() != null ? a.purchasePrice() : BigDecimal.ZERO);

        // Any fractional part of the active markdown percent is dropped by intValue.
        Integer activePercent = active != null && active.getPercent() != null
                ? Integer.valueOf(active.getPercent().intValue()) : null;
        MarkdownAdvice.Advice advice = MarkdownAdvice.advise(rules, category, kind, daysLeft,
                remaining.doubleValue(), expected, activePercent);
        BigDecimal sale = a == null ? null : a.salePrice();
        BigDecimal suggestedPrice = null;
        BigDecimal margin = null;
        // No price is suggested without a positive sale price. Example: 4.99 at 30% gives 4.99 ×
        // 70 / 100 = 3.493, which FLOOR rounds down to 3.49.
        if (advice.suggestedPercent() != null && sale != null && sale.signum() > 0) {
            suggestedPrice = sale.multiply(BigDecimal.valueOf(100 - advice.suggestedPercent()))
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.FLOOR);
            margin = margin(suggestedPrice, a.vatPercent(), unitCost);
        }
        // Without a product, the name is built from the batch number and product-only fields are
        // null or false.
        return new MarkdownDtos.ExpiringLot(
                b.getId(), b.getBatchNumber(), b.getArticleId(),
                a != null ? a.name() : "партида " + b.getBatchNumber(),
                a == null ? null : a.firstBarcode(),
                a == null ? null : a.pluCode(),
                a == null ? null : a.unitLabel(),
                a != null && a.weighted(),
                kind, a != null && a.expiryDateType() != null,
                category.title(), Locations.resolve(b.getLocationId()),
                b.getDeliveryDate() == null ? null
                        : b.getDeliveryDate().atZone(DocumentCodes.SHOP_ZONE).toLocalDate(),
                b.getExpiryDate(), daysLeft, advice.level(),
                remaining, unitCost, surplus.multiply(unitCost).setScale(2, RoundingMode.HALF_UP),
                sale, a == null ? null : a.pricePerKg(),
                BigDecimal.valueOf(rates.perDay()).setScale(3, RoundingMode.HALF_UP),
                expectedQty, surplus,
                advice.verdict(), advice.suggestedPercent(), suggestedPrice, margin,
                advice.status(), advice.note(),
                active == null ? null : MarkdownService.view(active, b, a),
                // raw per-product expiry type, as opposed to the one in effect
                a == null ? null : a.expiryDateType());
    }

    /** Profit % at a sale price (VAT-inclusive shelf) against a unit cost. */
    static BigDecimal margin(BigDecimal price, BigDecimal vatPercent, BigDecimal cost) {
        // Returns null for a missing or non-positive price or a missing cost; a null VAT counts as
        // zero.
        if (price == null || price.signum() <= 0 || cost == null) return null;
        BigDecimal vat = vatPercent == null ? BigDecimal.ZERO : vatPercent;
        // Removes VAT from the shelf price. Example: 3.49 at 20% gives 3.49 / 1.20 = 2.908333;
        // with a cost of 2.50, (0.408333 × 100) / 2.908333 = 14.04, shown as 14.0. The result is
        // negative when the cost exceeds the net price.
        BigDecimal net = price.divide(BigDecimal.ONE.add(vat.movePointLeft(2)), 6, RoundingMode.HALF_UP);
        return net.subtract(cost).multiply(BigDecimal.valueOf(100))
                .divide(net, 1, RoundingMode.HALF_UP);
    }

    /** Fraction of today still left as of {@code now}, from 0 to 1. */
    static double todayShare(LocalDateTime now) {
        // Counts whole minutes until the next midnight; at 18:00 that is 360, giving 360 / 1440 =
        // 0.25. Seconds are truncated, and the clamp keeps the result within 0 to 1.
        double minutesLeft = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMinutes();
        return Math.max(0d, Math.min(1d, minutesLeft / 1440d));
    }

    private static String place(Batch b) {
        // The "location/article" key must match both the grouping of sibling lots and the
        // allocation lookup, or lots would be allocated alone.
        return Locations.resolve(b.getLocationId()) + "/" + b.getArticleId();
    }

    /**
     * Treats a missing quantity or price as zero so the arithmetic never meets null.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
