package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchSourceType;
import bg.market.inventory.domain.Location;
import bg.market.inventory.domain.LossCategory;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.domain.StockTake;
import bg.market.inventory.domain.StockTakeCode;
import bg.market.inventory.domain.StockTakeLine;
import bg.market.inventory.domain.WriteOff;
import bg.market.inventory.dto.LossReportResponse;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.LocationRepository;
import bg.market.inventory.repository.StockMovementRepository;
import bg.market.inventory.repository.StockTakeLineRepository;
import bg.market.inventory.repository.WriteOffRepository;

import feign.FeignException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * The <b>loss report</b> - what was lost in a period, valued at cost.
 *
 * <h2>What this is made of</h2>
 * <p>Losses are not stored anywhere. They are read from three books:
 *
 * <ul>
 *   <li><b>WriteOff</b> - the loss entry. Returns to the supplier are written off too; they are
 *       reported apart from the losses.</li>
 *   <li><b>Completed stock takes</b> - the adjusted lines. A shortage is a loss, a surplus is only
 *       totalled; the STOCK_TAKE_SHORTAGE movements tell which lots a shortage was taken from.</li>
 *   <li><b>StockMovement</b> of type TRANSFER_SHORTAGE - goods that left one shop and never arrived
 *       at the other.</li>
 * </ul>
 *
 * <h2>The cost rule</h2>
 *
 * <p>A loss is worth <b>what it cost on delivery</b>, never what it would have sold for.
 *
 * <p>So each line is valued at, in order:
 *
 * <ol>
 *   <li>the cost written on the write-off, or the <b>delivery cost of the lot</b> it left from - which
 *       for a stock-take or transfer shortage means the lots it was taken from, weighted by quantity;</li>
 *   <li>for a stock-take shortage, the <b>unit price of the stock-take line</b> net of VAT - an
 *       estimate, and flagged as one;</li>
 *   <li>the <b>article's last delivery price</b> - an estimate, and flagged as one;</li>
 *   <li>failing all of these, zero.</li>
 * </ol>
 *
 * <p>A stock-take line may carry its price with VAT; {@code lineCostWithoutVat} decides whether it
 * does and converts it to net of VAT using the article's rate.
 *
 * <h2>VAT</h2>
 *
 * <p>For every line {@link LossRules} gives the ЗКПО treatment and whether VAT must be charged under
 * ЗДДС; the totals follow that verdict.
 */
@Service
public class LossReportService {

    /**
     * Every day boundary in this report, for the range, expiry checks and protocol days, is taken
     * in the shop's zone.
     */
    static final ZoneId ZONE = DocumentCodes.SHOP_ZONE;

    /**
     * From this day onwards a stock-take line's unit price is taken to carry <b>VAT</b>, unless the
     * article's cost tells otherwise; earlier lines are taken as they are.
     */
    static final Instant LINE_PRICES_WITH_VAT_FROM = LocalDate.of(2026, 10, 23).atStartOfDay(ZONE)
            .toInstant();

    /** The VAT rate assumed where the article's rate is not known. */
    static final BigDecimal DEFAULT_VAT = new BigDecimal("20");

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final WriteOffRepository writeOffRepository;
    private final StockTakeLineRepository stockTakeLineRepository;
    private final StockMovementRepository stockMovementRepository;
    private final BatchRepository batchRepository;
    private final LocationRepository locationRepository;
    private final ProductServiceClient productServiceClient;

    public LossReportService(WriteOffRepository writeOffRepository,
                             StockTakeLineRepository stockTakeLineRepository,
                             StockMovementRepository stockMovementRepository,
                             BatchRepository batchRepository,
                             LocationRepository locationRepository,
                             ProductServiceClient productServiceClient) {
        this.writeOffRepository = writeOffRepository;
        this.stockTakeLineRepository = stockTakeLineRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.batchRepository = batchRepository;
        this.locationRepository = locationRepository;
        this.productServiceClient = productServiceClient;
    }

    public LossReportResponse losses(LocalDate from, LocalDate to, UUID locationId) {
        // Default: the calendar year so far, up to today.
        LocalDate today = LocalDate.now(ZONE);
        LocalDate last = to != null ? to : today;
        // The default start is 1 January of the end date's year, which need not be this year.
        LocalDate first = from != null ? from : last.withDayOfYear(1);

        // A single-day range (from equals to) is allowed.
        if (last.isBefore(first)) {
            throw new IllegalArgumentException("„До“ не може да е преди „от“.");
        }

        Instant start = first.atStartOfDay(ZONE).toInstant();
        // End is exclusive: the start of the day after the last one, so the whole last day is
        // included. For a range of 1 to 31 March, that is from 1 March 00:00 up to but not
        // including 1 April 00:00, shop time.
        Instant end = last.plusDays(1).atStartOfDay(ZONE).toInstant();

        Map<UUID, String> locations = new HashMap<>();
        for (Location location : locationRepository.findAll()) {
            locations.put(location.getId(), location.getName());
        }

        Articles articles = new Articles(productServiceClient);
        List<LossReportResponse.Row> rows = new ArrayList<>();
        List<LossReportResponse.Row> returned = new ArrayList<>();

        writeOffRows(start, end, locationId, locations, articles, rows, returned);
        BigDecimal surplus = stockTakeRows(start, end, locationId, locations, articles, rows);
        transferRows(start, end, locationId, locations, articles, rows);

        // Rows are ordered by category in enum order, then by article name, with unnamed articles
        // sorted as "" and so first, then by time with missing times last. valueOf cannot fail
        // here, because every row's category was written from LossCategory.name().
        Comparator<LossReportResponse.Row> order = Comparator
                .comparing((LossReportResponse.Row r) -> LossCategory.valueOf(r.category()).ordinal())
                .thenComparing(r -> r.articleName() == null ? "" : r.articleName())
                .thenComparing(LossReportResponse.Row::at, Comparator.nullsLast(Comparator.naturalOrder()));
        rows.sort(order);
        returned.sort(order);

        // Read after all three books have run, so an outage seen on any line shows up as a
        // warning. If no book has a row, the catalogue is never called and no outage is reported.
        return summarise(first, last, locationId, locations, rows, returned, surplus, articles.down());
    }

    // ---------------------------------------------------------------------
    // The three books.
    // ---------------------------------------------------------------------

    private void writeOffRows(Instant start, Instant end, UUID locationId, Map<UUID, String> locations,
                              Articles articles, List<LossReportResponse.Row> rows,
                              List<LossReportResponse.Row> returned) {
        // The range is filtered in the database, the location here.
        List<WriteOff> writeOffs = writeOffRepository
                .findByWrittenOffAtGreaterThanEqualAndWrittenOffAtLessThanOrderByWrittenOffAtAsc(start, end)
                .stream()
                .filter(w -> locationId == null || locationId.equals(w.getLocationId()))
                .toList();

        Map<UUID, Batch> lots = lots(writeOffs.stream().map(WriteOff::getBatchId).toList());

        for (WriteOff w : writeOffs) {
            LossCategory category = LossCategory.of(w);
            Batch lot = lots.get(w.getBatchId());
            ProductServiceClient.ProductView article = articles.get(w.getArticleId());

            // A write-off is valued at its own recorded unit cost first, then the lot's delivery
            // price, then the article's last cost. Only that last one is flagged as an estimate.
            Cost cost = positive(w.getUnitCost())
                    ? new Cost(w.getUnitCost(), false, "Доставна цена на партидата при брака")
                    : lot != null && positive(lot.getPurchasePrice())
                    ? new Cost(lot.getPurchasePrice(), false, "Доставна цена на партидата")
                    : lastCost(article);

            // A rate recorded on the write-off is used as it is and never flagged as unknown.
            Rate rate = w.getVatPercent() != null
                    ? new Rate(w.getVatPercent(), false)
                    : rateOf(article);

            boolean knownLot = deliveryLot(lot);
            LocalDate expiry = lot == null ? null : lot.getExpiryDate();
            LocalDate day = dayOf(w.getWrittenOffAt());

            LossRules.Verdict verdict = LossRules.of(category, true, knownLot, expiry, day);

            LossReportResponse.Row row = row("WRITE_OFF", w.getId(), w.getWrittenOffAt(),
                    w.getLocationId(), locations, category, w.getArticleId(), article,
                    w.getQuantity(), cost, rate, lot, w.getReference(),
                    w.getProtocolNumber(), w.getProtocolDate(),
                    w.getDisposalMethod() == null ? null : w.getDisposalMethod().name(),
                    w.getDisposalMethod() == null ? null : w.getDisposalMethod().label(),
                    w.getNotes(), w.getPerformedBy(), verdict,
                    LossRules.protocolBlocked(category, true, knownLot, expiry, day));

            // Returns to the supplier are reported apart from the losses.
            (category == LossCategory.RETURNED_TO_SUPPLIER ? returned : rows).add(row);
        }
    }

    /**
     * @return the surplus valued at cost - totalled, but not counted as a loss.
     */
    private BigDecimal stockTakeRows(Instant start, Instant end, UUID locationId,
                                     Map<UUID, String> locations, Articles articles,
                                     List<LossReportResponse.Row> rows) {
        List<StockTakeLine> lines = stockTakeLineRepository.findCompletedLinesBetween(start, end)
                .stream()
                .filter(l -> locationId == null
                        || locationId.equals(l.getStockTake().getLocationId()))
                .filter(l -> l.getAdjustedQuantity() != null && l.getAdjustedQuantity().signum() != 0)
                .toList();
        // With no lines, there is no movement query and the surplus is zero.
        if (lines.isEmpty()) {
            return BigDecimal.ZERO;
        }

        // The shortage movements behind all of these lines, fetched once: they know which lots
        // a shortage was taken from, a stock-take line does not.
        Set<String> references = new HashSet<>();
        // Shortage movements carry the stock take's id as their reference, so the ids double as
        // the references to look up.
        lines.forEach(l -> references.add(l.getStockTake().getId().toString()));

        Map<String, List<StockMovement>> shortages = new HashMap<>();
        for (StockMovement m : stockMovementRepository.findByReferenceInOrderByOccurredAtAsc(references)) {
            if (m.getMovementType() == StockMovementType.STOCK_TAKE_SHORTAGE) {
                // The key is stock-take id + "/" + article id. The lookup below builds it the same
                // way from the stock take's id, so both sides must keep this format, or every
                // shortage loses its lots and falls back to estimates.
                shortages.computeIfAbsent(m.getReference() + "/" + m.getArticleId(), k -> new ArrayList<>())
                        .add(m);
            }
        }
        Map<UUID, Batch> lots = lots(shortages.values().stream()
                .flatMap(List::stream).map(StockMovement::getBatchId).toList());

        BigDecimal surplus = BigDecimal.ZERO;
        for (StockTakeLine line : lines) {
            StockTake stockTake = line.getStockTake();
            ProductServiceClient.ProductView article = articles.get(line.getArticleId());
            Rate rate = rateOf(article);
            // The line's unit price, reduced to net of VAT where it carries VAT.
            BigDecimal linePrice = lineCostWithoutVat(line.getUnitPrice(), stockTake.getStartedAt(),
                    rate.percent(), article == null ? null : article.purchasePrice());

            // A positive adjustment is a surplus. It is valued at the line's net price, or else
            // the article's last cost, which may be zero. It is added to the surplus total and
            // gets no row.
            if (line.getAdjustedQuantity().signum() > 0) {
                BigDecimal price = positive(linePrice) ? linePrice : lastCost(article).unit();
                // Each surplus line is rounded to cents before it is added.
                surplus = surplus.add(money(line.getAdjustedQuantity().multiply(price)));
                continue;
            }

            List<StockMovement> taken = shortages.getOrDefault(
                    stockTake.getId() + "/" + line.getArticleId(), List.of());
            BigDecimal lotCost = weightedCost(taken, lots);

            // Lot cost first, then the line's net price, then the article's last cost. Only the
            // first is not an estimate.
            Cost cost = lotCost != null
                    ? new Cost(lotCost, false, "Доставна цена на партидите")
                    : positive(linePrice)
                    ? new Cost(linePrice, true,
                        "Оценено - цената от броенето, без ДДС")
                    : lastCost(article);

            Batch lot = onlyLot(taken, lots);
            LossCategory category = LossCategory.of(line.getReasonCode());
            LossRules.Verdict verdict = LossRules.of(category, false,
                    deliveryLot(lot), lot == null ? null : lot.getExpiryDate(),
                    dayOf(stockTake.getCompletedAt()));

            // When the catalogue lacks the article, the row shows name and barcode from the line
            // itself. Its cost and rate were still worked out without the article, so the rate is
            // the default one, flagged as unknown.
            rows.add(row("STOCK_TAKE", stockTake.getId(), stockTake.getCompletedAt(),
                    stockTake.getLocationId(), locations, category, line.getArticleId(),
                    article != null ? article : lineArticle(line),
                    line.getAdjustedQuantity().abs(), cost, rate, lot,
                    StockTakeCode.of(stockTake), null, null, null, null,
                    line.getNote(), stockTake.getCompletedBy(), verdict,
                    LossRules.protocolBlocked(category, false, false, null, null)));
        }
        return surplus;
    }

    private void transferRows(Instant start, Instant end, UUID locationId, Map<UUID, String> locations,
                              Articles articles, List<LossReportResponse.Row> rows) {
        List<StockMovement> lost = stockMovementRepository
                .findByMovementTypeAndOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(
                        StockMovementType.TRANSFER_SHORTAGE, start, end)
                .stream()
                .filter(m -> locationId == null || locationId.equals(m.getLocationId()))
                .toList();
        // With no transfer shortages, the reference lookup is skipped.
        if (lost.isEmpty()) {
            return;
        }

        // The shipment's own lots stand behind the shortfall - read them from the TRANSFER_OUT
        // that wrote the same number.
        Map<String, List<StockMovement>> sent = new HashMap<>();
        Set<String> numbers = new HashSet<>();
        // A shortage without a reference cannot be matched to its TRANSFER_OUT, so it is valued at
        // the article's last cost.
        lost.stream().map(StockMovement::getReference).filter(Objects::nonNull).forEach(numbers::add);
        for (StockMovement m : stockMovementRepository.findByReferenceInOrderByOccurredAtAsc(numbers)) {
            if (m.getMovementType() == StockMovementType.TRANSFER_OUT) {
                // Same key format as the lookup below: transfer number + "/" + article id.
                sent.computeIfAbsent(m.getReference() + "/" + m.getArticleId(), k -> new ArrayList<>())
                        .add(m);
            }
        }
        Map<UUID, Batch> lots = lots(sent.values().stream().flatMap(List::stream)
                .map(StockMovement::getBatchId).toList());

        for (StockMovement m : lost) {
            ProductServiceClient.ProductView article = articles.get(m.getArticleId());
            List<StockMovement> out = sent.getOrDefault(
                    m.getReference() + "/" + m.getArticleId(), List.of());
            BigDecimal lotCost = weightedCost(out, lots);
            Cost cost = lotCost != null
                    ? new Cost(lotCost, false, "Доставна цена на изпратените партиди")
                    : lastCost(article);
            Batch lot = onlyLot(out, lots);
            LossRules.Verdict verdict = LossRules.of(LossCategory.TRANSFER_SHORTAGE, false,
                    deliveryLot(lot), null, null);

            rows.add(row("TRANSFER", m.getId(), m.getOccurredAt(), m.getLocationId(), locations,
                    LossCategory.TRANSFER_SHORTAGE, m.getArticleId(), article, m.getQuantity(),
                    cost, rateOf(article), lot, m.getReference(), null, null, null, null,
                    m.getNote(), m.getPerformedBy(), verdict,
                    LossRules.protocolBlocked(LossCategory.TRANSFER_SHORTAGE, false, false, null, null)));
        }
    }

    // ---------------------------------------------------------------------
    // The rules.
    // ---------------------------------------------------------------------

    /**
     * The relative tolerance (2 % of the cost) within which a line price is taken to be the
     * article's cost.
     */
    static final BigDecimal SAME_PRICE = new BigDecimal("0.02");

    /** Is {@code price} no more than {@link #SAME_PRICE} of {@code cost} away from {@code cost}. */
    private static boolean near(BigDecimal price, BigDecimal cost) {
        // Matches when the gap is at most 2 % of the cost. For a cost of 10.00, any price from
        // 9.80 to 10.20 counts as the same; the bounds are inclusive.
        return price.subtract(cost).abs().compareTo(cost.multiply(SAME_PRICE)) <= 0;
    }

    /**
     * The stock-take line's unit price net of VAT. Where the article's cost matches exactly one of
     * the two readings (net or as it is), that one is taken; otherwise lines of stock takes started
     * from {@link #LINE_PRICES_WITH_VAT_FROM} on are reduced, earlier ones are taken as they are.
     */
    static BigDecimal lineCostWithoutVat(BigDecimal unitPrice, Instant stockTakeStartedAt,
                                                 BigDecimal vatPercent, BigDecimal articleCost) {
        if (unitPrice == null) {
            return null;
        }
        // With no rate, or a rate of zero or less, there is no VAT to strip and the price is
        // returned unchanged.
        if (vatPercent == null || vatPercent.signum() <= 0) {
            return unitPrice;
        }
        // Strips VAT from the unit price: net = price × 100 / (100 + rate), kept to 4 decimals.
        // For example, 12.00 at 20 % gives 1200 / 120 = 10.0000.
        BigDecimal net = unitPrice.multiply(HUNDRED).divide(HUNDRED.add(vatPercent), 4, RoundingMode.HALF_UP);
        // A stock take with no start time counts as before the change, so its line price is taken
        // as it is.
        boolean afterTheChange = stockTakeStartedAt != null && !stockTakeStartedAt.isBefore(LINE_PRICES_WITH_VAT_FROM);
        if (positive(articleCost)) {
            // If exactly one reading matches the article's cost, that one is taken. If both or
            // neither match, the cost alone cannot tell them apart.
            boolean netMatches = near(net, articleCost);
            boolean asItIsMatches = near(unitPrice, articleCost);
            // For example, 12.00 at 20 % with an article cost of 10.00 gives a net of 10.0000,
            // which matches, while 12.00 as it is does not; so the net is taken. When both or
            // neither reading matches, the stock-take date decides below.
            if (netMatches != asItIsMatches) {
                return netMatches ? net : unitPrice;
            }
        }
        // Otherwise the date of the stock take decides.
        return afterTheChange ? net : unitPrice;
    }

    /** The quantity-weighted delivery cost of the lots the movements came from; lots without a
     *  positive price are skipped. {@code null} when none has one. */
    private static BigDecimal weightedCost(List<StockMovement> movements, Map<UUID, Batch> lots) {
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal value = BigDecimal.ZERO;
        for (StockMovement m : movements) {
            Batch lot = m.getBatchId() == null ? null : lots.get(m.getBatchId());
            if (lot == null || !positive(lot.getPurchasePrice()) || m.getQuantity() == null) {
                continue;
            }
            quantity = quantity.add(m.getQuantity());
            value = value.add(m.getQuantity().multiply(lot.getPurchasePrice()));
        }
        // For example, 3 units from a lot at 2.00 and 1 unit from a lot at 4.00 give (6.00 + 4.00)
        // / 4 = 2.5000. When no movement is counted, the result is null and the caller falls back
        // to the next source. While all quantities share a sign, the sign cancels in the division.
        return quantity.signum() == 0 ? null : value.divide(quantity, 4, RoundingMode.HALF_UP);
    }

    private static Batch onlyLot(List<StockMovement> movements, Map<UUID, Batch> lots) {
        Set<UUID> ids = new HashSet<>();
        movements.forEach(m -> ids.add(m.getBatchId()));
        // A lot is shown only when every movement names the same one. An empty list, two different
        // lots, or a movement without a lot all give null. It is also null when that lot was not
        // found in the repository.
        return ids.size() == 1 && !ids.contains(null) ? lots.get(ids.iterator().next()) : null;
    }

    static LocalDate dayOf(Instant at) {
        return at == null ? null : at.atZone(ZONE).toLocalDate();
    }

    /**
     * Is this a real <b>delivery</b> lot?
     *
     * <p>A {@code null} {@code sourceType} is <b>not</b> proof of delivery: such a lot counts only
     * when it has a {@code batchNumber} that is not a stock-take adjustment ({@code STOCKTAKE-ADJ...}).
     * Stock-take and backorder lots are never delivery lots.
     */
    static boolean deliveryLot(Batch lot) {
        if (lot == null) {
            return false;   // no lot, so no delivery to rest on
        }
        if (lot.getSourceType() == null) {
            // Lots made by a stock-take adjustment carry numbers starting with STOCKTAKE-ADJ, and
            // they are excluded here even without a source type.
            return lot.getBatchNumber() != null && !lot.getBatchNumber().startsWith("STOCKTAKE-ADJ");
        }
        return lot.getSourceType() != BatchSourceType.STOCK_TAKE
                && lot.getSourceType() != BatchSourceType.BACKORDER;
    }

    private static Cost lastCost(ProductServiceClient.ProductView article) {
        // Always flagged as an estimate. When there is no positive last price, the row is valued
        // at zero.
        return article != null && positive(article.purchasePrice())
                ? new Cost(article.purchasePrice(), true, "Оценено - последна доставна цена на артикула")
                : new Cost(BigDecimal.ZERO, true, "Няма доставна цена");
    }

    private static Rate rateOf(ProductServiceClient.ProductView article) {
        // A missing article or missing rate falls back to DEFAULT_VAT and flags the rate as
        // unknown, which the report counts in a warning.
        return article != null && article.vatPercent() != null
                ? new Rate(article.vatPercent(), false)
                : new Rate(DEFAULT_VAT, true);
    }

    /**
     * The estimated flag and source text are shown on the row. Estimated rows are counted in the
     * report's warnings.
     */
    private record Cost(BigDecimal unit, boolean estimated, String source) {}

    private record Rate(BigDecimal percent, boolean unknown) {}

    // ---------------------------------------------------------------------
    // Lines and totals.
    // ---------------------------------------------------------------------

    private LossReportResponse.Row row(String source, UUID sourceId, Instant at, UUID locationId,
                                       Map<UUID, String> locations, LossCategory category,
                                       UUID articleId, ProductServiceClient.ProductView article,
                                       BigDecimal quantity, Cost cost, Rate rate, Batch lot,
                                       String document, String protocolNumber, LocalDate protocolDate,
                                       String disposal, String disposalLabel, String notes,
                                       String performedBy, LossRules.Verdict verdict,
                                       String protocolBlocked) {
        // A missing quantity counts as zero, so the row's value and VAT are zero.
        BigDecimal qty = quantity == null ? BigDecimal.ZERO : quantity;
        // Unit cost is kept to 4 decimals and the value rounded to 2. Input VAT is value × rate /
        // 100, rounded to 4 decimals and then to 2. For example, 3 × 2.5000 = 7.50, and at 20 %
        // that gives 1.5000, so 1.50.
        BigDecimal unit = cost.unit().setScale(4, RoundingMode.HALF_UP);
        BigDecimal value = money(qty.multiply(unit));
        BigDecimal inputVat = money(value.multiply(rate.percent()).divide(HUNDRED, 4, RoundingMode.HALF_UP));

        // Stricter than deliveryLot. A lot with no source type can pass deliveryLot, yet it shows
        // no source document number here.
        boolean delivered = lot != null && lot.getSourceType() == BatchSourceType.DELIVERY;

        return new LossReportResponse.Row(
                source, sourceId, at, locationId, locations.get(locationId),
                category.name(), category.label(),
                articleId, article == null ? null : article.name(),
                article == null ? null : article.firstBarcode(),
                article == null ? null : article.unitLabel(),
                qty, unit, value, cost.estimated(), cost.source(),
                rate.percent(), rate.unknown(), inputVat,
                lot == null ? null : lot.getId(),
                lot == null ? null : lot.getBatchNumber(),
                lot == null ? null : lot.getSupplierBatchReference(),
                lot == null ? null : lot.getSupplierId(),
                // Only a lot from a delivery carries a source document number worth showing.
                delivered ? lot.getSourceDocumentNumber() : null,
                lot == null ? null : lot.getDeliveryDate(),
                lot == null ? null : lot.getExpiryDate(),
                document, protocolNumber, protocolDate,
                disposal, disposalLabel,
                notes, performedBy,
                verdict.zkpo().name(), verdict.zkpo().label(), verdict.zkpoGround(),
                verdict.vatCharged(), verdict.zddsGround(),
                verdict.vatCharged() ? inputVat : BigDecimal.ZERO.setScale(2),
                verdict.proven(), protocolBlocked);
    }

    private LossReportResponse summarise(LocalDate from, LocalDate to, UUID locationId,
                                         Map<UUID, String> locations,
                                         List<LossReportResponse.Row> rows,
                                         List<LossReportResponse.Row> returned,
                                         BigDecimal surplus, boolean catalogueDown) {
        // EnumMap yields categories in LossCategory order, and only categories that have rows
        // appear.
        Map<LossCategory, BigDecimal[]> byCategory = new EnumMap<>(LossCategory.class);
        Map<LossCategory, Integer> counts = new EnumMap<>(LossCategory.class);
        // The TreeMap lists rates in ascending order. Scaling the key to 2 decimals gives every
        // rate the same form, so 20 and 20.00 share one entry shown as 20.00.
        Map<BigDecimal, BigDecimal[]> byRate = new TreeMap<>();
        BigDecimal[] all = zeros();
        int estimated = 0;
        int rateUnknown = 0;

        for (LossReportResponse.Row r : rows) {
            LossCategory category = LossCategory.valueOf(r.category());
            BigDecimal[] sums = byCategory.computeIfAbsent(category, k -> zeros());
            counts.merge(category, 1, Integer::sum);

            // Every row counts twice: once in its category and once in the overall totals.
            for (BigDecimal[] target : List.of(sums, all)) {
                target[0] = target[0].add(r.value());
                // Each row adds to exactly one of indexes 1–4, by its ЗКПО treatment, so those
                // four always sum to index 0.
                target[status(r.zkpo())] = target[status(r.zkpo())].add(r.value());
                target[5] = target[5].add(r.inputVat());
                target[6] = target[6].add(r.vatToCharge());
            }

            if (r.vatCharged()) {
                BigDecimal[] rate = byRate.computeIfAbsent(
                        r.vatPercent().setScale(2, RoundingMode.HALF_UP),
                        k -> new BigDecimal[]{ BigDecimal.ZERO, BigDecimal.ZERO });
                rate[0] = rate[0].add(r.value());
                rate[1] = rate[1].add(r.vatToCharge());
            }

            estimated += r.costEstimated() ? 1 : 0;
            rateUnknown += r.vatRateUnknown() ? 1 : 0;
        }

        List<LossReportResponse.CategoryTotal> categories = new ArrayList<>();
        byCategory.forEach((c, s) -> categories.add(new LossReportResponse.CategoryTotal(
                c.name(), c.label(), counts.get(c), s[0], s[1], s[2], s[3], s[4], s[5], s[6])));

        List<LossReportResponse.VatByRate> rates = new ArrayList<>();
        byRate.forEach((percent, s) -> rates.add(new LossReportResponse.VatByRate(percent, s[0], s[1])));

        // Returns to the supplier are totalled by value only. They are in no category, rate or
        // overall total.
        BigDecimal returnedValue = returned.stream().map(LossReportResponse.Row::value)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        List<String> warnings = new ArrayList<>();
        if (estimated > 0) {
            warnings.add(estimated + (estimated == 1 ? " ред е оценен" : " реда са оценени")
                    + " без доставната цена на партидата (последна доставна цена на "
                    + "артикула или цената от броенето).");
        }
        if (rateUnknown > 0) {
            warnings.add(rateUnknown + (rateUnknown == 1 ? " ред няма" : " реда нямат")
                    + " известна ставка ДДС - взета е 20 %.");
        }
        if (catalogueDown) {
            warnings.add("Артикулите не се прочетоха (product-service не отговори) - "
                    + "имената, последните доставни цени и ставките ДДС, които редовете "
                    + "сами не носят, са неизвестни. Покажете справката отново по-късно.");
        }

        return new LossReportResponse(from, to, locationId,
                locationId == null ? null : locations.get(locationId), rows, categories, rates,
                all[0], all[1], all[2], all[3], all[4], all[5], all[6],
                returned, returnedValue, surplus, estimated, rateUnknown, warnings);
    }

    /** The index in the sums (see {@link #zeros()}) that a row's ЗКПО treatment is added to. */
    private static int status(String zkpo) {
        return switch (LossRules.Zkpo.valueOf(zkpo)) {
            case BASKET -> 1;
            case RECOGNISED -> 2;
            case NON_DEDUCTIBLE -> 3;
            case OUTSIDE -> 4;
        };
    }

    /** total · basket · recognised · non-deductible · outside · input VAT · VAT to charge */
    private static BigDecimal[] zeros() {
        BigDecimal[] sums = new BigDecimal[7];
        Arrays.fill(sums, BigDecimal.ZERO);
        return sums;
    }

    /**
     * Nulls and duplicates are dropped. No query is made when nothing is left.
     */
    private Map<UUID, Batch> lots(List<UUID> ids) {
        Map<UUID, Batch> lots = new HashMap<>();
        List<UUID> wanted = ids.stream().filter(Objects::nonNull).distinct().toList();
        if (!wanted.isEmpty()) {
            batchRepository.findAllById(wanted).forEach(b -> lots.put(b.getId(), b));
        }
        return lots;
    }

    private static ProductServiceClient.ProductView lineArticle(StockTakeLine line) {
        return new ProductServiceClient.ProductView(line.getArticleId(), line.getArticleName(),
                line.getPluCode(),
                line.getBarcode() == null ? List.of() : List.of(line.getBarcode()),
                line.isWeighted(), null);
    }

    private static boolean positive(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    private static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The active articles are fetched <b>once per report</b>, not once per line.
     *
     * <p>An outage of product-service is noted in {@link #down()} so that the report can warn about it.
     *
     * <p>An article that product-service does not know is <b>remembered</b> and not asked for again.
     */
    private static final class Articles {
        private final ProductServiceClient client;
        private final Set<UUID> unknown = new HashSet<>();
        private Map<UUID, ProductServiceClient.ProductView> byId;
        private boolean down;

        Articles(ProductServiceClient client) {
            this.client = client;
        }

        ProductServiceClient.ProductView get(UUID id) {
            // The catalogue is loaded on the first call, even one for a null id. If that load
            // fails, the map stays empty and is never loaded again in this report, so a single
            // outage cannot cost one timeout per line.
            if (byId == null) {
                byId = new HashMap<>();
                try {
                    for (ProductServiceClient.ProductView view : client.getAllActive()) {
                        byId.put(view.id(), view);
                    }
                } catch (RuntimeException unavailable) {
                    // The catalogue stays empty, so every article reads as unknown, with default
                    // rate and zero or line-based cost.
                    down = true;   // the catalogue is unavailable - the report still goes on
                }
            }
            if (id == null) {
                return null;
            }
            ProductServiceClient.ProductView known = byId.get(id);
            // An article missing from the active list is asked for once, unless the service is down.
            if (known == null && !down && !unknown.contains(id)) {
                try {
                    ProductServiceClient.ProductView view = client.getById(id);
                    if (view != null) {
                        byId.put(id, view);
                        return view;
                    }
                } catch (FeignException.NotFound absent) {
                    // An answer, not an outage.
                } catch (RuntimeException unavailable) {
                    down = true;   // outage
                }
                // An article that was not found, came back null, or hit an outage is remembered,
                // so later lines never ask for it again.
                unknown.add(id);
                return null;
            }
            return known;
        }

        boolean down() {
            return down;
        }
    }
}
