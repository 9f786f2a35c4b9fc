package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.dto.ArticleMovementsResponse;
import bg.market.inventory.dto.DeadStockResponse;
import bg.market.inventory.dto.ExpiringBatchResponse;
import bg.market.inventory.dto.ReorderSuggestionResponse;
import bg.market.inventory.dto.TurnoverResponse;
import bg.market.inventory.dto.ValuationResponse;
import bg.market.inventory.repository.ArticleStockSettingsRepository;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.StockMovementRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-side reports composed from the stock report queries plus the surrounding services:
 *  - why the current quantity appears (article movements, with the opening quantity derived
 *    instead of stored),
 *  - which articles turn over fast/slowly (derived opening/closing quantities),
 *  - the value of the stock by purchase price (with the retail value of the same quantities),
 *  - restocking suggestions from the configured minimum and recent sales,
 *  - stock that has not moved for a long time,
 *  - batches close to or past their expiry date.
 */
@Service
public class StockReportService {

    /** "No later movements" bound for opening-quantity derivation. */
    private static final Instant FAR_FUTURE = Instant.parse("2999-01-01T00:00:00Z");

    /** Sales window for the average daily sales of restocking suggestions. */
    private static final int SALES_WINDOW_DAYS = 30;

    private final BatchRepository batchRepository;
    private final StockMovementRepository stockMovementRepository;
    private final ArticleStockSettingsRepository articleStockSettingsRepository;
    private final ProductServiceClient productServiceClient;
    private final InventoryService inventory;
    /**
     * This stays null when no such repository bean exists. Thresholds then come from the manual
     * settings only.
     */
    private bg.market.inventory.repository.ArticleAutoMinimumRepository autoMinimums;

    public StockReportService(BatchRepository batchRepository, StockMovementRepository stockMovementRepository,
                              ArticleStockSettingsRepository articleStockSettingsRepository,
                              ProductServiceClient productServiceClient, InventoryService inventory) {
        this.batchRepository = batchRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.articleStockSettingsRepository = articleStockSettingsRepository;
        this.productServiceClient = productServiceClient;
        this.inventory = inventory;
    }

    /**
     * required = false lets the service start without an auto-minimum repository.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setAutoMinimums(bg.market.inventory.repository.ArticleAutoMinimumRepository autoMinimums) {
        this.autoMinimums = autoMinimums;
    }

    /**
     * The effective stock thresholds: the manual settings combined with the automatically
     * computed minimums, when that repository is available.
     */
    private java.util.Collection<StockThresholds.Effective> thresholds() {
        // An empty list stands in for the automatic minimums when the repository is absent.
        return StockThresholds.all(
                articleStockSettingsRepository.findAll(),
                autoMinimums == null ? java.util.List.of() : autoMinimums.findAll()).values();
    }

    /**
     * The stock reports work in two modes: across all locations (no location given) or for a
     * single warehouse location. This branch keeps that choice in one place.
     */
    private List<BatchRepository.ArticleStockProjection> stockPerArticle(UUID locationId) {
        // A null location means all locations together.
        return locationId == null ? batchRepository.sumStockPerArticle()
                : batchRepository.sumStockPerArticleAt(locationId);
    }

    private List<StockMovementRepository.ArticleMovementSumProjection> movementSums(
            UUID locationId, Instant from, Instant to) {
        return locationId == null ? stockMovementRepository.sumPerArticleAndType(from, to)
                : stockMovementRepository.sumPerArticleAndTypeAt(locationId, from, to);
    }

    /**
     * Put-backs of sales (recognised by the notes from InventoryService) are booked as
     * SALE_RETURN. Their quantity is removed from the SALE_RETURN bucket and from the SALE
     * bucket, so such a quantity counts in neither, as if it was never sold.
     */
    private static final java.util.List<String> PUT_BACK_NOTES = InventoryService.PUT_BACK_NOTES;

    /**
     * Updates the given map in place and returns the same instance. Each put-back quantity is
     * taken off both the SALE_RETURN and the SALE buckets of its article. A put-back whose article
     * has no movement sums in the window is dropped, because no bucket is created for it.
     */
    private java.util.Map<UUID, java.util.Map<StockMovementType, BigDecimal>> netOfPutBacks(
            java.util.Map<UUID, java.util.Map<StockMovementType, BigDecimal>> sums,
            UUID locationId, Instant from, Instant to) {
        java.util.List<StockMovementRepository.ArticleQuantityProjection> putBacks = locationId == null
                ? stockMovementRepository.sumPutBacksOfSalesInPeriod(PUT_BACK_NOTES, from, to)
                : stockMovementRepository.sumPutBacksOfSalesInPeriodAt(locationId, PUT_BACK_NOTES, from, to);
        // A null result from the repository is treated as no put-backs.
        for (StockMovementRepository.ArticleQuantityProjection r : putBacks == null ? java.util.List.<StockMovementRepository.ArticleQuantityProjection>of() : putBacks) {
            java.util.Map<StockMovementType, BigDecimal> article = sums.get(r.getArticleId());
            BigDecimal qty = nz(r.getQuantity());
            // A zero quantity is skipped so that no zero-valued buckets are added to the article's
            // map.
            if (article == null || qty.signum() == 0) continue;
            article.merge(StockMovementType.SALE_RETURN, qty.negate(), BigDecimal::add);
            // The SALE sum can end up at zero or below after this. Callers that read SALE must
            // allow for that.
            article.merge(StockMovementType.SALE, qty.negate(), BigDecimal::add);
        }
        return sums;
    }

    private List<StockMovementRepository.ArticleLastSaleProjection> lastSales(UUID locationId) {
        return locationId == null ? stockMovementRepository.lastSalePerArticle()
                : stockMovementRepository.lastSalePerArticleAt(locationId);
    }

    private List<StockMovementRepository.ArticleLastSaleProjection> lastDeliveries(UUID locationId) {
        return locationId == null ? stockMovementRepository.lastDeliveryPerArticle()
                : stockMovementRepository.lastDeliveryPerArticleAt(locationId);
    }

    private List<Batch> expiringBatches(UUID locationId, LocalDate until) {
        return locationId == null
                ? batchRepository.findByStatusAndExpiryDateLessThanEqual(BatchStatus.ACTIVE, until)
                : batchRepository.findByLocationIdAndStatusAndExpiryDateLessThanEqual(
                        locationId, BatchStatus.ACTIVE, until);
    }

    /**
     * Why the article's quantity is what it is: the opening quantity at the start of the
     * period, the movements within the period and the closing quantity at the end. Opening
     * and the running balance are derived backwards from the current stock and the later
     * movements.
     */
    @Transactional(readOnly = true)
    public ArticleMovementsResponse articleMovements(UUID articleId, LocalDate from, LocalDate to) {
        return articleMovements(articleId, from, to, null);
    }

    /**
     * Per-location variant: only the batches and movements of that location are taken into
     * account, so the opening quantity, the running balance and the closing quantity are all
     * within that location.
     */
    @Transactional(readOnly = true)
    public ArticleMovementsResponse articleMovements(UUID articleId, LocalDate from, LocalDate to, UUID locationId) {
        ProductServiceClient.ProductView article = inventory.requireArticle(articleId);
        // With no dates given, the period runs from 30 days ago to today.
        LocalDate first = from != null ? from : LocalDate.now().minusDays(30);
        LocalDate last = to != null ? to : LocalDate.now();
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        // Both bounds are taken in the system default time zone. The end is the start of the
        // following day, so a period with from equal to to covers that whole day.
        Instant start = first.atStartOfDay(zone).toInstant();
        Instant end = last.plusDays(1).atStartOfDay(zone).toInstant();

        // The quantity recorded in the system right now.
        List<bg.market.inventory.domain.Batch> batches = locationId == null
                ? batchRepository.findByArticleIdOrderByDeliveryDateDesc(articleId)
                : batchRepository.findByArticleIdAndLocationIdOrderByDeliveryDateDesc(articleId, locationId);
        // All batches of the article (or of the location) are summed, whatever their status.
        java.math.BigDecimal current = batches.stream()
                .map(bg.market.inventory.domain.Batch::getRemainingQuantity)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<UUID, bg.market.inventory.domain.Batch> batchById = new HashMap<>();
        for (bg.market.inventory.domain.Batch batch : batches) {
            batchById.put(batch.getId(), batch);
        }

        // Net stock movement since the period start and after the period end, used to walk
        // back from the current quantity to the closing and opening ones.
        List<StockMovement> since = locationId == null
                ? stockMovementRepository.findByArticleIdAndOccurredAtGreaterThanEqual(articleId, start)
                : stockMovementRepository.findByArticleIdAndLocationIdAndOccurredAtGreaterThanEqual(articleId, locationId, start);
        java.math.BigDecimal netSince = BigDecimal.ZERO;
        java.math.BigDecimal netAfter = BigDecimal.ZERO;
        // Worked example: current 50; movements since the start net +20, of which +5 are at or
        // after the end. Then opening = 50 − 20 = 30 and closing = 50 − 5 = 45.
        for (StockMovement m : since) {
            BigDecimal delta = m.getMovementType().stockDelta(m.getQuantity());
            netSince = netSince.add(delta);
            // The end bound is exclusive. A movement stamped exactly at the end counts as after
            // the period.
            if (!m.getOccurredAt().isBefore(end)) {
                netAfter = netAfter.add(delta);
            }
        }
        java.math.BigDecimal opening = current.subtract(netSince);
        java.math.BigDecimal closing = current.subtract(netAfter);

        List<ArticleMovementsResponse.MovementEntry> entries = new java.util.ArrayList<>();
        java.math.BigDecimal running = opening;
        // Ascending time order is needed so that the running balance starts at the opening
        // quantity and ends at the closing one (30 + 15 = 45 in the example above). The sort is
        // stable, so equal timestamps keep the repository order.
        for (StockMovement m : since.stream()
                .filter(m -> m.getOccurredAt().isBefore(end))
                .sorted(java.util.Comparator.comparing(StockMovement::getOccurredAt))
                .toList()) {
            BigDecimal signedQuantity = m.getMovementType().signed(m.getQuantity());
            running = running.add(m.getMovementType().stockDelta(m.getQuantity()));
            // A movement whose batch is not among the loaded batches is shown without batch number
            // and price.
            bg.market.inventory.domain.Batch batch = m.getBatchId() == null ? null : batchById.get(m.getBatchId());
            entries.add(new ArticleMovementsResponse.MovementEntry(m.getOccurredAt(), m.getMovementType(),
                    m.getMovementType().label(), signedQuantity, running,
                    batch == null ? null : batch.getBatchNumber(), batch == null ? null : batch.getPurchasePrice(),
                    m.getReference(), m.getNote(), m.getPerformedBy()));
        }

        return new ArticleMovementsResponse(articleId, article.name(), first, last,
                opening, closing, current, entries);
    }

    /**
     * Which articles move: the opening quantity, the quantities per movement type within the
     * period and the closing quantity; the closing quantity is valued at the current average
     * purchase price.
     */
    @Transactional(readOnly = true)
    public TurnoverResponse turnover(LocalDate from, LocalDate to) {
        return turnover(from, to, null);
    }

    @Transactional(readOnly = true)
    public TurnoverResponse turnover(LocalDate from, LocalDate to, UUID locationId) {
        LocalDate first = from != null ? from : LocalDate.now().withDayOfMonth(1); // default: the current month
        LocalDate last = to != null ? to : LocalDate.now();
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        Instant start = first.atStartOfDay(zone).toInstant();
        Instant end = last.plusDays(1).atStartOfDay(zone).toInstant(); // the end date is inclusive

        Map<UUID, Map<StockMovementType, java.math.BigDecimal>> inPeriod =
                netOfPutBacks(sums(movementSums(locationId, start, end)), locationId, start, end);
        Map<UUID, Map<StockMovementType, java.math.BigDecimal>> after =
                sums(movementSums(locationId, end, FAR_FUTURE));
        Map<UUID, BatchRepository.ArticleStockProjection> now = new HashMap<>();
        for (BatchRepository.ArticleStockProjection p : stockPerArticle(locationId)) {
            now.put(p.getArticleId(), p);
        }
        Map<UUID, ProductServiceClient.ProductView> articles = activeArticles();

        // Only articles with movements in the period or with a current stock row are considered.
        // An article that moved only after the period and has no stock row does not appear.
        Set<UUID> ids = new HashSet<>(inPeriod.keySet());
        ids.addAll(now.keySet());

        List<TurnoverResponse.TurnoverLine> lines = new java.util.ArrayList<>();
        java.math.BigDecimal totalValue = BigDecimal.ZERO;
        for (UUID id : ids) {
            Map<StockMovementType, java.math.BigDecimal> period = inPeriod.getOrDefault(id, Map.of());
            java.math.BigDecimal currentQuantity = now.containsKey(id) ? nz(now.get(id).getQuantity()) : BigDecimal.ZERO;
            // Walk back from the current stock. With current 40 and a net after the period of −10,
            // closing is 50. A period net of +20 then gives opening 30.
            java.math.BigDecimal closing = currentQuantity.subtract(net(after.getOrDefault(id, Map.of())));
            java.math.BigDecimal opening = closing.subtract(net(period));

            // A non-empty period map keeps the article in the report, even when every bucket in it
            // sums to zero.
            boolean anything = opening.signum() != 0 || closing.signum() != 0 || !period.isEmpty();
            if (!anything) {
                continue; // articles with no stock and no movement in the period stay out of the report
            }
            ProductServiceClient.ProductView article = articles.get(id);
            // The price comes from the current stock, not from the stock as it was at the period
            // end. A closing quantity of zero or below is valued at 0.
            java.math.BigDecimal unitPrice = averagePrice(now.get(id), article);
            java.math.BigDecimal closingValue = closing.signum() > 0
                    ? closing.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
            totalValue = totalValue.add(closingValue);

            // Articles missing from the active list get a placeholder name and unit label.
            lines.add(new TurnoverResponse.TurnoverLine(id,
                    article == null ? "(неактивен артикул)" : article.name(),
                    article == null ? null : article.firstGroupName(),
                    article == null ? "бр." : article.unitLabel(),
                    opening,
                    period.getOrDefault(StockMovementType.DELIVERY, BigDecimal.ZERO),
                    period.getOrDefault(StockMovementType.SALE_RETURN, BigDecimal.ZERO),
                    period.getOrDefault(StockMovementType.STOCK_TAKE_SURPLUS, BigDecimal.ZERO),
                    period.getOrDefault(StockMovementType.PRODUCTION, BigDecimal.ZERO),
                    period.getOrDefault(StockMovementType.SALE, BigDecimal.ZERO),
                    period.getOrDefault(StockMovementType.WRITE_OFF, BigDecimal.ZERO),
                    period.getOrDefault(StockMovementType.STOCK_TAKE_SHORTAGE, BigDecimal.ZERO),
                    period.getOrDefault(StockMovementType.PRODUCTION_CONSUMPTION, BigDecimal.ZERO),
                    closing, closingValue));
        }
        // A null group sorts as an empty string, so those lines come first.
        lines.sort(java.util.Comparator
                .comparing((TurnoverResponse.TurnoverLine l) -> l.groupName() == null ? "" : l.groupName())
                .thenComparing(TurnoverResponse.TurnoverLine::articleName, String.CASE_INSENSITIVE_ORDER));
        return new TurnoverResponse(first, last, lines.size(), totalValue, lines);
    }

    /**
     * One EnumMap per article. Several rows with the same article and type are added together.
     */
    private static Map<UUID, Map<StockMovementType, java.math.BigDecimal>> sums(
            List<StockMovementRepository.ArticleMovementSumProjection> rows) {
        Map<UUID, Map<StockMovementType, java.math.BigDecimal>> result = new HashMap<>();
        for (StockMovementRepository.ArticleMovementSumProjection r : rows) {
            result.computeIfAbsent(r.getArticleId(), k -> new java.util.EnumMap<>(StockMovementType.class))
                    .merge(r.getMovementType(), nz(r.getQuantity()), BigDecimal::add);
        }
        return result;
    }

    /** The net change of stock from movement sums by type (signs via {@link StockMovementType#stockDelta}). */
    private static java.math.BigDecimal net(Map<StockMovementType, java.math.BigDecimal> sums) {
        java.math.BigDecimal net = BigDecimal.ZERO;
        for (Map.Entry<StockMovementType, java.math.BigDecimal> e : sums.entrySet()) {
            net = net.add(e.getKey().stockDelta(e.getValue()));
        }
        return net;
    }

    /**
     * The value of the stock by purchase price, with the retail value (current selling price)
     * of the same quantities on the side. Per article and per group; no selling price → retail
     * value 0.
     */
    @Transactional(readOnly = true)
    public ValuationResponse valuation() {
        return valuation(null);
    }

    @Transactional(readOnly = true)
    public ValuationResponse valuation(UUID locationId) {
        Map<UUID, ProductServiceClient.ProductView> articles = activeArticles();
        List<ValuationResponse.ValuationLine> lines = new java.util.ArrayList<>();
        // Index 0 holds the purchase value and index 1 the retail value. The TreeMap gives
        // alphabetical iteration; after the stable sort below, groups with equal purchase value
        // stay in alphabetical order.
        Map<String, java.math.BigDecimal[]> groups = new java.util.TreeMap<>(); // [purchase, retail]
        Map<String, Integer> groupCounts = new HashMap<>();
        java.math.BigDecimal purchaseTotal = BigDecimal.ZERO;
        java.math.BigDecimal retailTotal = BigDecimal.ZERO;

        for (BatchRepository.ArticleStockProjection s : stockPerArticle(locationId)) {
            java.math.BigDecimal quantity = nz(s.getQuantity());
            // Each line is rounded to 2 decimals before it is added, so the totals are sums of
            // rounded line values.
            java.math.BigDecimal purchaseValue = nz(s.getPurchaseValue()).setScale(2, RoundingMode.HALF_UP);
            // Rows with zero quantity but a non-zero value are kept. Their average is null.
            if (quantity.signum() == 0 && purchaseValue.signum() == 0) {
                continue;
            }
            ProductServiceClient.ProductView article = articles.get(s.getArticleId());
            java.math.BigDecimal salePrice = article == null ? null : article.salePrice();
            // Retail value is 0 when the quantity is not positive or there is no selling price.
            java.math.BigDecimal retailValue = quantity.signum() > 0 && salePrice != null
                    ? quantity.multiply(salePrice).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
            // Four decimals: a purchase value of 10.00 for quantity 3 gives 3.3333.
            java.math.BigDecimal average = quantity.signum() > 0
                    ? purchaseValue.divide(quantity, 4, RoundingMode.HALF_UP) : null;
            String group = article == null || article.firstGroupName() == null
                    ? "(без група)" : article.firstGroupName();

            lines.add(new ValuationResponse.ValuationLine(s.getArticleId(),
                    article == null ? "(неактивен артикул)" : article.name(), group,
                    article == null ? "бр." : article.unitLabel(), quantity, average,
                    purchaseValue, salePrice, retailValue));

            java.math.BigDecimal[] g = groups.computeIfAbsent(group, k -> new java.math.BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            g[0] = g[0].add(purchaseValue);
            g[1] = g[1].add(retailValue);
            groupCounts.merge(group, 1, Integer::sum);
            purchaseTotal = purchaseTotal.add(purchaseValue);
            retailTotal = retailTotal.add(retailValue);
        }
        lines.sort(java.util.Comparator.comparing(ValuationResponse.ValuationLine::purchaseValue).reversed());
        List<ValuationResponse.GroupValuation> groupLines = groups.entrySet().stream()
                .map(e -> new ValuationResponse.GroupValuation(e.getKey(),
                        groupCounts.get(e.getKey()), e.getValue()[0], e.getValue()[1]))
                .sorted(java.util.Comparator.comparing(ValuationResponse.GroupValuation::purchaseValue).reversed())
                .collect(java.util.stream.Collectors.toList());

        return new ValuationResponse(Instant.now(), lines.size(), purchaseTotal, retailTotal,
                retailTotal.subtract(purchaseTotal), lines, groupLines);
    }

    /**
     * Restocking suggestions: articles with a minimum whose current stock is at or below it.
     * The suggested quantity refills to the maximum (the minimum when there is no maximum);
     * the coverage is the current stock divided by the average daily sales over the sales
     * window; the supplier and price are from the last batch that has a supplier.
     */
    @Transactional(readOnly = true)
    public List<ReorderSuggestionResponse> reorderSuggestions() {
        return reorderSuggestions(null);
    }

    @Transactional(readOnly = true)
    public List<ReorderSuggestionResponse> reorderSuggestions(UUID locationId) {
        Map<UUID, java.math.BigDecimal> stock = new HashMap<>();
        for (BatchRepository.ArticleStockProjection s : stockPerArticle(locationId)) {
            stock.put(s.getArticleId(), nz(s.getQuantity()));
        }
        // The window is the last 30 days up to now. FAR_FUTURE also takes in movements stamped
        // later than now.
        Instant since = Instant.now().minus(java.time.Duration.ofDays(SALES_WINDOW_DAYS));
        Map<UUID, java.math.BigDecimal> sold = new HashMap<>();
        netOfPutBacks(sums(movementSums(locationId, since, FAR_FUTURE)), locationId, since, FAR_FUTURE)
                .forEach((articleId, byType) -> {
                    java.math.BigDecimal qty = byType.get(StockMovementType.SALE);
                    // A SALE sum of zero or below counts as no sales.
                    if (qty != null && qty.signum() > 0) {
                        sold.merge(articleId, qty, BigDecimal::add);
                    }
                });

        Map<UUID, ProductServiceClient.ProductView> articles = activeArticles();
        List<ReorderSuggestionResponse> suggestions = new java.util.ArrayList<>();
        for (StockThresholds.Effective s : thresholds()) {
            if (s.min() == null) {
                continue; // no minimum, nothing to compare against
            }
            java.math.BigDecimal onHand = stock.getOrDefault(s.articleId(), BigDecimal.ZERO);
            // Stock exactly at the minimum still qualifies.
            if (onHand.compareTo(s.min()) > 0) {
                continue;
            }
            ProductServiceClient.ProductView article = articles.get(s.articleId());
            if (article == null) {
                continue; // only active articles get a suggestion
            }
            // With min 10, max 50 and 8 on hand, the suggestion is 42. With no max, min 10 and 4
            // on hand, it is 6.
            java.math.BigDecimal target = s.max() != null ? s.max() : s.min();
            java.math.BigDecimal suggested = target.subtract(onHand);
            // This applies when on hand equals the target, or when max is below what is on hand.
            // For example, min 10 with no max and 10 on hand gives 10.
            if (suggested.signum() <= 0) suggested = s.min(); // nothing left to refill — order at least the minimum

            // 45 sold in 30 days gives 1.500 per day. Twelve on hand then lasts 8.0 days. Sales
            // under 0.0005 per day round to 0 and are treated as no sales, which leaves the
            // coverage unknown.
            java.math.BigDecimal daily = sold.getOrDefault(s.articleId(), BigDecimal.ZERO)
                    .divide(BigDecimal.valueOf(SALES_WINDOW_DAYS), 3, RoundingMode.HALF_UP);
            // Sales with nothing on hand give 0 days. No sales give null, which is unknown
            // coverage.
            java.math.BigDecimal daysLeft = daily.signum() > 0 && onHand.signum() > 0
                    ? onHand.divide(daily, 1, RoundingMode.HALF_UP)
                    : (daily.signum() > 0 ? BigDecimal.ZERO : null);

            // This lookup is not limited to the location, even when a location is given. Without
            // such a batch, the article's own purchase price is used.
            Optional<Batch> lastBatch = batchRepository
                    .findFirstByArticleIdAndSupplierIdIsNotNullOrderByDeliveryDateDesc(s.articleId());

            suggestions.add(new ReorderSuggestionResponse(
                    s.articleId(), article.name(), article.firstGroupName(), article.unitLabel(),
                    onHand, s.min(), s.max(), suggested, daily, daysLeft,
                    lastBatch.map(Batch::getSupplierId).orElse(null),
                    lastBatch.map(Batch::getPurchasePrice).orElse(article.purchasePrice())));
        }
        // Most critical first (smallest days-left, unknown coverage last), then by name.
        suggestions.sort(java.util.Comparator
                .comparing((ReorderSuggestionResponse r) -> r.daysOfStockLeft() == null
                        ? java.math.BigDecimal.valueOf(Long.MAX_VALUE) : r.daysOfStockLeft())
                .thenComparing(ReorderSuggestionResponse::articleName, String.CASE_INSENSITIVE_ORDER));
        return suggestions;
    }

    /**
     * Stock on hand with no sale and no delivery within the given number of days (a period
     * of zero or less → 60 days).
     */
    @Transactional(readOnly = true)
    public DeadStockResponse deadStock(int days) {
        return deadStock(days, null);
    }

    @Transactional(readOnly = true)
    public DeadStockResponse deadStock(int days, UUID locationId) {
        // Zero or a negative number of days falls back to 60.
        int quietDays = days <= 0 ? 60 : days;
        Instant now = Instant.now();
        Instant cutoff = now.minus(java.time.Duration.ofDays(quietDays));

        Map<UUID, Instant> lastSale = new HashMap<>();
        for (StockMovementRepository.ArticleLastSaleProjection r : lastSales(locationId)) {
            lastSale.put(r.getArticleId(), r.getLastSaleAt());
        }
        Map<UUID, Instant> lastDelivery = new HashMap<>();
        // Delivery rows reuse the last-sale projection, so getLastSaleAt holds the last delivery
        // time here.
        for (StockMovementRepository.ArticleLastSaleProjection r : lastDeliveries(locationId)) {
            lastDelivery.put(r.getArticleId(), r.getLastSaleAt());
        }
        Map<UUID, ProductServiceClient.ProductView> articles = activeArticles();
        List<DeadStockResponse.DeadStockLine> lines = new java.util.ArrayList<>();
        java.math.BigDecimal total = BigDecimal.ZERO;
        for (BatchRepository.ArticleStockProjection s : stockPerArticle(locationId)) {
            java.math.BigDecimal quantity = nz(s.getQuantity());
            // Negative stock is left out as well.
            if (quantity.signum() <= 0) {
                continue; // nothing on stock
            }
            Instant sold = lastSale.get(s.getArticleId());
            // Only a sale strictly after the cutoff counts as recent. A sale exactly at the cutoff
            // leaves the article listed.
            if (sold != null && sold.isAfter(cutoff)) {
                continue;
            }
            // A recent delivery counts as activity even if nothing has been sold yet.
            Instant delivered = lastDelivery.get(s.getArticleId());
            if (delivered != null && delivered.isAfter(cutoff)) {
                continue;
            }
            // Unlike the restocking suggestions, inactive articles are still listed here, with
            // placeholder texts.
            ProductServiceClient.ProductView article = articles.get(s.getArticleId());
            java.math.BigDecimal value = nz(s.getPurchaseValue()).setScale(2, RoundingMode.HALF_UP);
            lines.add(new DeadStockResponse.DeadStockLine(s.getArticleId(),
                    article == null ? "(неактивен артикул)" : article.name(),
                    article == null || article.firstGroupName() == null ? "(без група)" : article.firstGroupName(),
                    article == null ? "бр." : article.unitLabel(),
                    quantity, value, sold,
                    sold == null ? null : java.time.Duration.between(sold, now).toDays(),
                    delivered));
            total = total.add(value);
        }
        // The highest value first
        lines.sort(java.util.Comparator.comparing(DeadStockResponse.DeadStockLine::purchaseValue).reversed());
        return new DeadStockResponse(quietDays, now, lines.size(), total, lines);
    }

    /**
     * Active batches with a remaining quantity that expire within {@code days} days (already
     * expired included), sorted by expiry date. Filtered by location, when given.
     */
    @Transactional(readOnly = true)
    public List<ExpiringBatchResponse> expiring(int days) {
        return expiring(days, null);
    }

    @Transactional(readOnly = true)
    public List<ExpiringBatchResponse> expiring(int days, UUID locationId) {
        LocalDate today = LocalDate.now();
        // A negative day count is clamped to 0, which lists only batches expiring today or already
        // expired.
        LocalDate until = today.plusDays(Math.max(0, days));
        Map<UUID, ProductServiceClient.ProductView> articles = activeArticles();
        List<ExpiringBatchResponse> rows = new java.util.ArrayList<>();
        for (Batch batch : expiringBatches(locationId, until)) {
            java.math.BigDecimal left = nz(batch.getRemainingQuantity());
            // Active batches with nothing left are skipped.
            if (left.signum() <= 0) continue;
            ProductServiceClient.ProductView article = articles.get(batch.getArticleId());
            // The price falls back from the batch, to the article's purchase price, to zero, so
            // the value is never null.
            java.math.BigDecimal price = batch.getPurchasePrice() != null ? batch.getPurchasePrice()
                    : (article != null && article.purchasePrice() != null ? article.purchasePrice() : BigDecimal.ZERO);
            // This is negative for expired batches and 0 for a batch expiring today. Only a
            // negative value is flagged as expired.
            long daysLeft = java.time.temporal.ChronoUnit.DAYS.between(today, batch.getExpiryDate());
            rows.add(new ExpiringBatchResponse(batch.getId(), batch.getBatchNumber(), batch.getArticleId(),
                    article != null ? article.name() : "партида " + batch.getBatchNumber(),
                    article != null ? article.unitOfMeasure() : null, batch.getExpiryDate(), daysLeft,
                    daysLeft < 0, left, price, price.multiply(left).setScale(2, RoundingMode.HALF_UP),
                    batch.getSupplierId()));
        }
        // The sort is stable, so batches with the same expiry date keep the repository order.
        rows.sort(java.util.Comparator.comparing(ExpiringBatchResponse::expiryDate));
        return rows;
    }

    /**
     * Articles that are not active are absent from this map, so every lookup in it must handle
     * null. For a repeated id, the last entry wins.
     */
    private Map<UUID, ProductServiceClient.ProductView> activeArticles() {
        Map<UUID, ProductServiceClient.ProductView> map = new HashMap<>();
        for (ProductServiceClient.ProductView p : productServiceClient.getAllActive()) {
            map.put(p.id(), p);
        }
        return map;
    }

    /**
     * The current average purchase price: the value of the quantity left on stock, divided by
     * that quantity; otherwise the article's purchase price, or zero.
     */
    private static java.math.BigDecimal averagePrice(BatchRepository.ArticleStockProjection stock,
                                                     ProductServiceClient.ProductView article) {
        // Both the quantity and the value must be positive for the average to be used. For
        // example, 25.00 for 4 gives 6.2500.
        if (stock != null && nz(stock.getQuantity()).signum() > 0 && nz(stock.getPurchaseValue()).signum() > 0) {
            return nz(stock.getPurchaseValue()).divide(nz(stock.getQuantity()), 4, RoundingMode.HALF_UP);
        }
        return article != null && article.purchasePrice() != null ? article.purchasePrice() : BigDecimal.ZERO;
    }

    private static java.math.BigDecimal nz(java.math.BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
