/*
 * Runs stock takes, where stock is counted and corrected, from start to approved report, and
 * analyses their results. startStockTake snapshots the system quantity of each chosen article into
 * a line. Every count goes through countArticle or countByBatches, which at once write surplus or
 * shortage movements through InventoryService so stock equals the count, then append an entry to
 * the line's count log. Status moves IN_PROGRESS → submitForReview → IN_REVIEW → completeStockTake
 * → COMPLETED, and returnToCounting goes back one step. Counting calls need IN_PROGRESS and the
 * owning node. Reports, shrinkage statistics and ABC-based cycle-count scheduling read completed
 * lines.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.domain.StockTake;
import bg.market.inventory.domain.StockTakeCode;
import bg.market.inventory.domain.StockTakeCount;
import bg.market.inventory.domain.StockTakeCountMode;
import bg.market.inventory.domain.StockTakeLine;
import bg.market.inventory.domain.StockTakeStatus;
import bg.market.inventory.dto.ArticleShrinkageHistoryResponse;
import bg.market.inventory.dto.CompleteStockTakeRequest;
import bg.market.inventory.dto.CountEntryResponse;
import bg.market.inventory.dto.CountableBatchResponse;
import bg.market.inventory.dto.CycleCountDueResponse;
import bg.market.inventory.dto.CycleCountStartRequest;
import bg.market.inventory.dto.FrequentShrinkageAlertResponse;
import bg.market.inventory.dto.ShrinkageEventResponse;
import bg.market.inventory.dto.ShrinkageSummaryResponse;
import bg.market.inventory.dto.StockTakeCountRequest;
import bg.market.inventory.dto.StockTakeImportRequest;
import bg.market.inventory.dto.StockTakeImportResponse;
import bg.market.inventory.dto.StockTakeLineResponse;
import bg.market.inventory.dto.StockTakeReportLineResponse;
import bg.market.inventory.dto.StockTakeReportResponse;
import bg.market.inventory.dto.StockTakeResponse;
import bg.market.inventory.dto.StockTakeStartRequest;
import bg.market.inventory.dto.StockTakeSummaryResponse;
import bg.market.inventory.dto.UpdateStockTakeLineRequest;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.StockMovementRepository;
import bg.market.inventory.repository.StockTakeLineRepository;
import bg.market.inventory.repository.StockTakeRepository;
import bg.market.replication.NodeIdentity;
import bg.market.replication.SentFields;

import feign.FeignException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StockTakeService {

    /**
     * Least number of completed stock-take lines an article needs before getShrinkageHistory can
     * flag it. The same value is passed to findShrinkageCandidates.
     */
    static final long SHORTAGE_MIN_SAMPLE_SIZE = 3;

    /**
     * Share of counts that must end in a shortage for an article to be flagged, compared with >=.
     * For example, 2 shortages in 4 counts gives 0.5 and is flagged.
     */
    static final double SHORTAGE_RATIO_THRESHOLD = 0.5;

    /**
     * Number of due articles startCycleCount takes when the request gives no positive limit.
     */
    private static final int DEFAULT_CYCLE_COUNT_LIMIT = 50;

    private final StockTakeRepository stockTakeRepository;
    private final StockTakeLineRepository stockTakeLineRepository;
    private final BatchRepository batchRepository;
    private final StockMovementRepository stockMovementRepository;
    private final ProductServiceClient productServiceClient;
    /**
     * Supplies articles and stock levels, locks batches and writes the corrective movements for
     * each count.
     */
    private final InventoryService inventory;
    /**
     * Identity of this node. A stock take stores the id of the node that started it, and counting
     * on any other node is refused with OTHER_NODE.
     */
    private final NodeIdentity node;

    /**
     * Message thrown by requireOwnNode. It tells the operator to count on the node where the stock
     * take began, or to have a manager take it over here (takeOver).
     */
    static final String OTHER_NODE =
            "Тази инвентаризация се брои на касата, на която е започната - "
                    + "свържи се с нея или управител да я поеме на тази каса.";
    /**
     * Days between cycle counts for ABC classes A, B and C, and the window in days over which
     * sales value is summed for the classification.
     */
    private final int cycleDaysA;
    private final int cycleDaysB;
    private final int cycleDaysC;
    private final int cycleWindowDays;

    /**
     * The cycle settings default to 7, 30 and 90 days per class and a 90-day sales window when the
     * properties are absent.
     */
    public StockTakeService(StockTakeRepository stockTakeRepository,
                            StockTakeLineRepository stockTakeLineRepository,
                            BatchRepository batchRepository,
                            StockMovementRepository stockMovementRepository,
                            ProductServiceClient productServiceClient,
                            InventoryService inventory,
                            NodeIdentity node,
                            @Value("${inventory.cycle-count.a-days:7}") int cycleDaysA,
                            @Value("${inventory.cycle-count.b-days:30}") int cycleDaysB,
                            @Value("${inventory.cycle-count.c-days:90}") int cycleDaysC,
                            @Value("${inventory.cycle-count.window-days:90}") int cycleWindowDays) {
        this.stockTakeRepository = stockTakeRepository;
        this.stockTakeLineRepository = stockTakeLineRepository;
        this.batchRepository = batchRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.productServiceClient = productServiceClient;
        this.inventory = inventory;
        this.node = node;
        this.cycleDaysA = cycleDaysA;
        this.cycleDaysB = cycleDaysB;
        this.cycleDaysC = cycleDaysC;
        this.cycleWindowDays = cycleWindowDays;
    }

    /**
     * Articles come from three optional sources: explicit ids, a product group and all active
     * articles. They are merged in one LinkedHashMap keyed by id, so an article named twice gets a
     * single line and first-seen order is kept. Composite articles without their own batches are
     * dropped quietly. If none of the three sources is given, the stock take is saved with no
     * lines.
     */
    @Transactional
    public StockTakeResponse startStockTake(StockTakeStartRequest request, String startedBy) {
        StockTake stockTake = StockTake.builder()
                .startedBy(startedBy)
                .nodeId(node.nodeId())
                .locationId(Locations.resolve(request.locationId()))
                .groupId(request.groupId())
                .notes(clip(request.notes(), 255))
                .reviewThresholdPercent(positiveOrNull(request.reviewThresholdPercent()))
                .reviewThresholdValue(positiveOrNull(request.reviewThresholdValue()))
                .orderNumber(clip(request.orderNumber(), 100))
                .commissionChairman(clip(request.commissionChairman(), 255))
                .commissionMembers(clip(request.commissionMembers(), 500))
                .build();

        LinkedHashMap<UUID, ProductServiceClient.ProductView> articlesById = new LinkedHashMap<>();

        // Explicit ids are fetched one by one through inventory.requireArticle, while group and
        // all-article lists come from product-service in one call each.
        if (request.articleIds() != null) {
            for (UUID articleId : request.articleIds()) {
                ProductServiceClient.ProductView article = inventory.requireArticle(articleId);
                if (countable(article, stockTake.getLocationId())) {
                    articlesById.put(articleId, article);
                }
            }
        }

        if (request.groupId() != null) {
            List<ProductServiceClient.ProductView> groupArticles =
                    productServiceClient.getArticlesByGroup(request.groupId());
            // An empty group list can mean an unknown id or a group with no active articles.
            // Either way the start is refused instead of creating an empty sheet.
            if (groupArticles.isEmpty()) {
                throw new IllegalArgumentException(
                        "Групата " + request.groupId() + " няма активни артикули"
                                + " (или ID-то е грешно) - провери в product-service.");
            }
            for (ProductServiceClient.ProductView article : groupArticles) {
                if (countable(article, stockTake.getLocationId())) {
                    articlesById.put(article.id(), article);
                }
            }
        }

        if (Boolean.TRUE.equals(request.allArticles())) {
            for (ProductServiceClient.ProductView article : productServiceClient.getAllActive()) {
                if (countable(article, stockTake.getLocationId())) {
                    articlesById.put(article.id(), article);
                }
            }
            // This emptiness check runs only in the all-articles branch. At this point the map
            // also holds any articles from ids and group, so it fails only if every source
            // together produced nothing countable.
            if (articlesById.isEmpty()) {
                throw new IllegalArgumentException("Няма активни артикули за инвентаризация.");
            }
        }

        // Each line's system quantity is the stock level at the stock take's location at the
        // moment of starting. settleLine later recomputes it when the line is counted.
        for (Map.Entry<UUID, ProductServiceClient.ProductView> entry : articlesById.entrySet()) {
            BigDecimal systemQuantity =
                    inventory.getStockLevel(entry.getKey(), stockTake.getLocationId()).totalQuantity();
            stockTake.getLines().add(buildLine(stockTake, entry.getKey(), entry.getValue(), systemQuantity));
        }

        // The code is set only after save, from the saved entity, and the saved instance is
        // returned.
        StockTake saved = stockTakeRepository.save(stockTake);
        saved.setCode(StockTakeCode.of(saved));
        return toResponse(saved);
    }

    @Transactional
    public StockTakeResponse startStockTakeFromShrinkageAlerts(String startedBy) {
        List<UUID> flaggedArticleIds = findFrequentShrinkageAlerts().stream()
                .map(FrequentShrinkageAlertResponse::articleId)
                .collect(Collectors.toList());

        if (flaggedArticleIds.isEmpty()) {
            throw new IllegalStateException(
                    "В момента няма артикули с чести липси, отговарящи на прага - няма нужда от целева инвентаризация.");
        }

        return startStockTake(new StockTakeStartRequest(flaggedArticleIds, null), startedBy);
    }

    /**
     * A plain article is always countable. A composite one is countable only if it holds ACTIVE
     * batches of its own, at the given location or at any location when locationId is null.
     * Remaining quantity is not checked, so one active batch is enough.
     */
    private boolean countable(ProductServiceClient.ProductView article, UUID locationId) {
        if (!article.composite()) {
            return true;
        }

        List<Batch> own = locationId == null
                ? batchRepository.findByArticleIdAndStatusOrderByExpiryDateAsc(
                article.id(), BatchStatus.ACTIVE)
                : batchRepository.findByArticleIdAndLocationIdAndStatusOrderByExpiryDateAsc(
                article.id(), locationId, BatchStatus.ACTIVE);
        return !own.isEmpty();
    }

    /**
     * Throwing counterpart of countable. The count paths use it when an article not yet on the
     * sheet is counted.
     */
    private void requireCountable(ProductServiceClient.ProductView article, UUID locationId) {
        if (!countable(article, locationId)) {
            throw new IllegalArgumentException(
                    "„" + article.name() + "“ е съставен артикул и няма собствена наличност"
                            + " - преброй съставките му.");
        }
    }

    /**
     * Copies name, first group, PLU, first barcode, weighted flag and the purchase price with VAT
     * into the line. Reports and shrinkage values therefore use the price as it was when the line
     * was created.
     */
    private StockTakeLine buildLine(StockTake stockTake, UUID articleId,
                                    ProductServiceClient.ProductView article, BigDecimal systemQuantity) {
        return StockTakeLine.builder()
                .stockTake(stockTake)
                .articleId(articleId)
                .articleName(article.name())
                .groupName(article.firstGroupName())
                .pluCode(article.pluCode())
                .barcode(article.firstBarcode())
                .weighted(article.weighted())
                .unitPrice(article.purchasePriceWithVat())
                .systemQuantity(systemQuantity)
                .build();
    }

    @Transactional(readOnly = true)
    public StockTakeResponse getStockTake(UUID stockTakeId) {
        return toResponse(findOrThrow(stockTakeId));
    }

    @Transactional(readOnly = true)
    public List<StockTakeSummaryResponse> listStockTakes(StockTakeStatus status, String code) {
        List<StockTake> rows;
        if (code != null && !code.isBlank()) {
            StockTakeCode.Search search = StockTakeCode.parse(code)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Кодът „" + code.trim() + "“ не е код на инвентаризация -"
                                    + " той е във вида ИНВ-ГГГГММДД-XXXX."));

            rows = stockTakeRepository
                    .findByStartedAtGreaterThanEqualAndStartedAtLessThanOrderByStartedAtDesc(
                            search.from(), search.until())
                    .stream()
                    .filter(search::matches)
                    .filter(s -> status == null || s.getStatus() == status)
                    .toList();
        } else if (status != null) {
            rows = stockTakeRepository.findByStatusOrderByStartedAtDesc(status);
        } else {
            rows = stockTakeRepository.findAllByOrderByStartedAtDesc();
        }
        return rows.stream().map(this::toSummary).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<CountableBatchResponse> countableBatches(UUID stockTakeId, UUID articleId) {
        StockTake stockTake = findOrThrow(stockTakeId);
        return batchRepository
                .findByArticleIdAndLocationIdAndStatusOrderByExpiryDateAsc(
                        articleId, stockTake.getLocationId(), BatchStatus.ACTIVE)
                .stream()
                .filter(b -> b.getRemainingQuantity().signum() > 0)
                .map(b -> new CountableBatchResponse(b.getId(), b.getBatchNumber(),
                        b.getSupplierBatchReference(), b.getExpiryDate(), b.getDeliveryDate()))
                .collect(Collectors.toList());
    }

    @Transactional
    public StockTakeResponse recordCount(UUID stockTakeId, StockTakeCountRequest request, String countedBy) {
        return recordCount(stockTakeId, request, countedBy, false);
    }

    @Transactional
    public StockTakeResponse recordCount(UUID stockTakeId, StockTakeCountRequest request,
                                         String countedBy, boolean manager) {
        // The stock take is loaded for update before the duplicate-request check, so the check and
        // the count work on the same locked row.
        StockTake stockTake = lockById(stockTakeId);

        // Idempotent retry: if an entry with this clientRequestId already exists, the request must
        // match it exactly, and the current state is returned without applying anything. This runs
        // before the status and node checks, so a resent count still succeeds after the stock take
        // has been submitted.
        if (request.clientRequestId() != null) {
            Optional<StockTakeCount> recorded =
                    stockTakeLineRepository.findCountByClientRequestId(request.clientRequestId());
            if (recorded.isPresent()) {
                requireSameCount(recorded.get(), stockTake, request);
                return toResponse(stockTake);
            }
        }

        requireInProgress(stockTake);
        requireOwnNode(stockTake);

        UUID articleId = request.articleId();

        if (request.batchCounts() != null && !request.batchCounts().isEmpty()) {
            countByBatches(stockTake, articleId, request, countedBy, manager);
            return toResponse(stockTakeRepository.save(stockTake));
        }

        if (request.countedQuantity() == null) {
            throw new IllegalArgumentException("Въведи преброено количество.");
        }

        // A line with a pending recount changes the meaning of the request: it must be a fresh
        // whole count by someone other than the first counter.
        StockTakeLine line = lineOf(stockTake, articleId);
        boolean recount = line != null && line.isRecountPending();
        BigDecimal quantity = request.countedQuantity();

        StockTakeCountMode mode;

        if (recount) {
            requireAnotherCounter(line, countedBy, manager);
            if (Boolean.TRUE.equals(request.add())) {
                throw new IllegalArgumentException(recountNeedsWholeQuantity(line));
            }
            mode = StockTakeCountMode.RECOUNT;
        } else if (Boolean.TRUE.equals(request.add())) {
            mode = StockTakeCountMode.ADD;

            BigDecimal already = line != null && line.getCountedQuantity() != null
                    ? line.getCountedQuantity() : BigDecimal.ZERO;
            quantity = already.add(quantity);
        } else {
            mode = StockTakeCountMode.REPLACE;
        }

        // Checked after ADD is applied, so a negative correction is accepted as long as the total
        // stays at or above zero. For example, 5 plus ADD -2 gives 3 and is accepted, while 5 plus
        // ADD -7 gives -2 and is refused.
        if (quantity.signum() < 0) {
            throw new IllegalArgumentException(
                    "Преброеното количество не може да е по-малко от 0.");
        }

        // The resulting quantity is applied, while the figure as entered is logged separately. The
        // batch id is always null in this path.
        countArticle(stockTake, articleId, quantity, countedBy, mode,
                request.countedQuantity(), request.zone(), null, request.clientRequestId());

        return toResponse(stockTakeRepository.save(stockTake));
    }

    private static void requireAnotherCounter(StockTakeLine line, String countedBy,
                                              boolean manager) {
        if (manager || countedBy == null || !countedBy.equals(line.getFirstCountedBy())) {
            return;
        }
        throw new IllegalStateException(
                "„" + line.getArticleName() + "“ е за контролно преброяване от ДРУГ"
                        + " оператор - " + countedBy + " го е броил първия път.");
    }

    /**
     * Message for an ADD sent against a line that waits for a recount. Package-visible so other
     * code can reuse the same wording.
     */
    static String recountNeedsWholeQuantity(StockTakeLine line) {
        return "„" + line.getArticleName() + "“ е за контролно броене - преброй го"
                + " наново и въведи цялото количество.";
    }

    private static void requireSameCount(StockTakeCount recorded, StockTake stockTake,
                                         StockTakeCountRequest request) {
        StockTakeLine line = recorded.getLine();

        if (!line.getStockTake().getId().equals(stockTake.getId())) {
            throw new IllegalArgumentException(
                    "Броенето с този номер на заявка вече е записано в друга инвентаризация -"
                            + " това не е записано. Изпрати го като ново броене.");
        }

        if (!line.getArticleId().equals(request.articleId())) {
            throw new IllegalArgumentException(alreadyInThisStockTake(line, "за друг артикул"));
        }

        boolean same;
        // Totals are compared because countByBatches puts the clientRequestId only on the first
        // log entry, and every entry of that count carries the whole counted total as its
        // resulting quantity. Null batch quantities are taken as 0 here.
        if (request.batchCounts() != null && !request.batchCounts().isEmpty()) {
            BigDecimal total = request.unassignedQuantity() != null
                    && request.unassignedQuantity().signum() > 0
                    ? request.unassignedQuantity() : BigDecimal.ZERO;
            for (StockTakeCountRequest.BatchCount count : request.batchCounts()) {
                total = total.add(count.quantity() == null ? BigDecimal.ZERO : count.quantity());
            }
            same = recorded.getMode() == StockTakeCountMode.BATCH
                    && sameQuantity(recorded.getResultingQuantity(), total);
        } else {
            // REPLACE, RECOUNT, IMPORT and ZERO entries all match a non-ADD request. For example,
            // REPLACE 5 sent again matches a stored REPLACE of 5.000.
            boolean add = Boolean.TRUE.equals(request.add());
            same = request.countedQuantity() != null
                    && recorded.getMode() != StockTakeCountMode.BATCH
                    && add == (recorded.getMode() == StockTakeCountMode.ADD)
                    && sameQuantity(recorded.getQuantity(), request.countedQuantity());
        }

        if (!same) {
            throw new IllegalArgumentException(alreadyInThisStockTake(line,
                    "с друго количество или начин на броене"));
        }
    }

    static String alreadyInThisStockTake(StockTakeLine line, String difference) {
        return "Броенето с този номер на заявка вече е записано в тази инвентаризация,"
                + " за „" + line.getArticleName() + "“ - изпратеното сега е " + difference
                + " и не е записано. Провери преброеното за „" + line.getArticleName()
                + "“, преди да броиш отново.";
    }

    /**
     * Compares at three decimals, rounding half up, so 2.0004 and 2 are equal while 2.0005 and 2
     * are not. If either side is null, the result is false.
     */
    static boolean sameQuantity(BigDecimal stored, BigDecimal sent) {
        return stored != null && sent != null
                && stored.setScale(3, RoundingMode.HALF_UP)
                .compareTo(sent.setScale(3, RoundingMode.HALF_UP)) == 0;
    }

    @Transactional
    public StockTakeResponse zeroUncounted(UUID stockTakeId, String countedBy) {
        StockTake stockTake = lockOwnInProgress(stockTakeId);

        List<UUID> uncounted = stockTake.getLines().stream()
                .filter(l -> l.getCountedQuantity() == null)
                .map(StockTakeLine::getArticleId)
                .collect(Collectors.toList());

        // Having nothing to zero is reported as an error rather than a no-op.
        if (uncounted.isEmpty()) {
            throw new IllegalStateException("Няма непреброени артикули.");
        }

        for (UUID articleId : uncounted) {
            countArticle(stockTake, articleId, BigDecimal.ZERO, countedBy,
                    StockTakeCountMode.ZERO, BigDecimal.ZERO, null, null, null);
        }

        return toResponse(stockTakeRepository.save(stockTake));
    }

    @Transactional
    public StockTakeResponse removeUncountedLine(UUID stockTakeId, UUID articleId) {
        StockTake stockTake = lockOwnInProgress(stockTakeId);

        StockTakeLine line = lineOf(stockTake, articleId);
        if (line == null) {
            throw new NoSuchElementException("Артикулът не е в тази инвентаризация.");
        }
        if (line.getCountedQuantity() != null) {
            throw new IllegalStateException("„" + line.getArticleName()
                    + "“ вече е преброен и отразен в наличността - не може да се махне от описа."
                    + " Ако бройката е грешна, поправи я.");
        }

        stockTake.getLines().remove(line);
        return toResponse(stockTakeRepository.save(stockTake));
    }

    @Transactional
    public StockTakeResponse updateLine(UUID stockTakeId, UUID articleId,
                                        UpdateStockTakeLineRequest request) {
        return updateLine(stockTakeId, articleId, request, null);
    }

    @Transactional
    public StockTakeResponse updateLine(UUID stockTakeId, UUID articleId,
                                        UpdateStockTakeLineRequest request, Set<String> sent) {
        StockTake stockTake = stockTakeRepository.findByIdForUpdate(stockTakeId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Инвентаризацията не е намерена: " + stockTakeId));

        if (stockTake.getStatus() == StockTakeStatus.COMPLETED) {
            throw new IllegalStateException(
                    "Инвентаризацията е приключена - причините вече не се променят.");
        }

        StockTakeLine line = lineOf(stockTake, articleId);
        if (line == null) {
            throw new NoSuchElementException("Артикулът не е в тази инвентаризация.");
        }

        if (SentFields.sent(sent, "reasonCode")) {
            line.setReasonCode(request.reasonCode());
        }
        if (SentFields.sent(sent, "note")) {
            line.setNote(clip(request.note(), 500));
        }

        return toResponse(stockTakeRepository.save(stockTake));
    }

    @Transactional
    public StockTakeImportResponse importCounts(UUID stockTakeId,
                                                StockTakeImportRequest request,
                                                String countedBy) {
        StockTake stockTake = lockOwnInProgress(stockTakeId);

        List<String> problems = new ArrayList<>();
        LinkedHashMap<UUID, BigDecimal> quantities = new LinkedHashMap<>();
        HashMap<UUID, String> zones = new HashMap<>();
        int skipped = 0;
        int rowNumber = 0;

        // rowNumber also counts blank lines, so the row numbers in problems match the lines of the
        // file.
        for (String rawRow : request.content().split("\\r?\\n")) {
            rowNumber++;
            String row = rawRow.trim();
            if (row.isEmpty()) {
                continue;
            }

            // The separator is chosen for each row on its own: a row containing ';' is split on
            // ';' even if it also has commas or tabs.
            String separator = row.contains(";") ? ";" : row.contains("\t") ? "\t" : ",";
            String[] cells = row.split(Pattern.quote(separator));

            if (cells.length < 2) {
                skipped++;
                problems.add("ред " + rowNumber + ": „" + row + "“ - няма количество");
                continue;
            }

            String code = cells[0].trim().replace("\"", "");
            BigDecimal quantity = parseQuantity(cells[1]);

            if (quantity == null) {
                // A non-numeric quantity in the very first row is taken as a header and skipped
                // without a problem entry.
                if (rowNumber == 1) {
                    continue;
                }
                skipped++;
                problems.add("ред " + rowNumber + ": „" + row + "“ - количеството не е число");
                continue;
            }
            if (quantity.signum() < 0) {
                skipped++;
                problems.add("ред " + rowNumber + ": „" + row + "“ - отрицателно количество");
                continue;
            }

            // Rows whose code cannot be resolved are skipped, so they leave stock unchanged.
            UUID articleId = resolveCode(stockTake, code);
            if (articleId == null) {
                skipped++;
                problems.add("ред " + rowNumber + ": „" + code + "“ - няма артикул с такъв"
                        + " баркод или PLU");
                continue;
            }

            // For example, two rows for the same barcode with 3 and 2.5 give one count of 5.5. For
            // the zone, the last row that names one wins.
            quantities.merge(articleId, quantity, BigDecimal::add);
            // A zone cell on the row wins over the request-wide zone.
            String zone = cells.length > 2 && !cells[2].isBlank()
                    ? cells[2].trim() : request.zone();
            if (zone != null && !zone.isBlank()) {
                zones.put(articleId, zone.trim());
            }
        }

        int imported = 0;
        // Lines waiting for a recount are skipped here, because a recount must be entered by hand
        // by another counter. Such skips add to the skipped total along with bad rows.
        for (Map.Entry<UUID, BigDecimal> entry : quantities.entrySet()) {
            StockTakeLine line = lineOf(stockTake, entry.getKey());
            if (line != null && line.isRecountPending()) {
                skipped++;
                problems.add("„" + line.getArticleName() + "“ чака контролно преброяване"
                        + " от друг оператор - не се внася от файл");
                continue;
            }
            // imported counts distinct articles applied, not rows.
            countArticle(stockTake, entry.getKey(), entry.getValue(), countedBy,
                    StockTakeCountMode.IMPORT, entry.getValue(), zones.get(entry.getKey()), null, null);
            imported++;
        }

        StockTake saved = stockTakeRepository.save(stockTake);
        return new StockTakeImportResponse(imported, skipped, problems,
                toResponse(saved));
    }

    private UUID resolveCode(StockTake stockTake, String code) {
        // Resolves a scanned code to an article id. It first looks for a line whose barcode or PLU
        // matches, then asks product-service by barcode, then by PLU. Not-found responses are
        // swallowed and fall through. An article found only through product-service is added to
        // the sheet when it is counted.
        for (StockTakeLine line : stockTake.getLines()) {
            if (code.equals(line.getBarcode())
                    || line.getPluCode() != null && code.equals(String.valueOf(line.getPluCode()))) {
                return line.getArticleId();
            }
        }

        try {
            ProductServiceClient.ProductView byBarcode = productServiceClient.getByBarcode(code);
            if (byBarcode != null) {
                return byBarcode.id();
            }
        } catch (FeignException.NotFound ignored) {
        }

        // Only 1 to 9 digits are tried as a PLU. The largest, 999,999,999, still fits in an int,
        // so parseInt cannot overflow.
        if (!code.matches("\\d{1,9}")) {
            return null;
        }
        try {
            ProductServiceClient.ProductView byPlu =
                    productServiceClient.getByPlu(Integer.parseInt(code));
            return byPlu == null ? null : byPlu.id();
        } catch (FeignException.NotFound ignored) {
            return null;
        }
    }

    private static BigDecimal parseQuantity(String cell) {
        // Strips quotes and spaces and turns a decimal comma into a point. For example, "1 234,5"
        // becomes 1234.5. Returns null for a missing, empty or non-numeric cell, which
        // importCounts reports as not a number.
        if (cell == null) {
            return null;
        }
        String text = cell.trim().replace("\"", "").replace(" ", "").replace(',', '.');
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private void countByBatches(StockTake stockTake, UUID articleId,
                                StockTakeCountRequest request, String countedBy, boolean manager) {
        StockTakeLine line = lineOf(stockTake, articleId);
        if (line != null && line.isRecountPending()) {
            requireAnotherCounter(line, countedBy, manager);
        }
        ProductServiceClient.ProductView newArticle = null;

        if (line == null) {
            newArticle = inventory.requireArticle(articleId);
            requireCountable(newArticle, stockTake.getLocationId());
        }
        // fresh includes negative remaining quantities. It is the stock the line is reconciled
        // against.
        List<Batch> locked = inventory.lockActiveBatches(articleId, stockTake.getLocationId());
        BigDecimal fresh = locked.stream()
                .map(Batch::getRemainingQuantity).reduce(BigDecimal.ZERO, BigDecimal::add);

        HashMap<UUID, Batch> byId = new HashMap<>();
        for (Batch batch : locked) {
            byId.put(batch.getId(), batch);
        }

        LinkedHashMap<UUID, BigDecimal> found = new LinkedHashMap<>();
        // Unknown or inactive batches are rejected. The same batch listed twice has its quantities
        // summed.
        for (StockTakeCountRequest.BatchCount count : request.batchCounts()) {
            if (count.quantity().signum() < 0) {
                throw new IllegalArgumentException(
                        "Количеството в партида не може да е по-малко от 0.");
            }
            Batch batch = byId.get(count.batchId());
            if (batch == null) {
                throw new IllegalArgumentException("Партида " + count.batchId()
                        + " не е активна партида на този артикул.");
            }
            found.merge(count.batchId(), count.quantity(), BigDecimal::add);
        }

        // Every batch holding positive stock must appear in the request, even with 0. Batches at
        // zero or below may be left out.
        List<String> unlisted = locked.stream()
                .filter(b -> b.getRemainingQuantity().signum() > 0 && !found.containsKey(b.getId()))
                .map(Batch::getBatchNumber)
                .collect(Collectors.toList());
        if (!unlisted.isEmpty()) {
            throw new IllegalArgumentException(
                    "Всяка партида трябва да е преброена - липсва: "
                            + String.join(", ", unlisted) + ". Ако е празна, въведи 0.");
        }

        String reference = stockTake.getId().toString();
        BigDecimal countedTotal = BigDecimal.ZERO;

        // Example: batch A has 4, B has -1 and C has 0, and the count lists A with 3 plus 2
        // unassigned. B is omitted and negative, so 1 is added to it, bringing it to zero. C is
        // left as it is. A gets a shortage of 1. The 2 unassigned form a correction batch. The
        // total is 5 against a fresh stock of 3, so the line's delta is +2.
        for (Batch batch : locked) {
            BigDecimal quantity = found.get(batch.getId());
            if (quantity == null) {
                if (batch.getRemainingQuantity().signum() < 0) {
                    inventory.addToBatch(batch, batch.getRemainingQuantity().abs(),
                            StockMovementType.STOCK_TAKE_SURPLUS, reference,
                            "Инвентаризация - уредена продажба на минус", countedBy);
                }
                continue;
            }

            countedTotal = countedTotal.add(quantity);
            BigDecimal delta = quantity.subtract(batch.getRemainingQuantity());

            if (delta.signum() > 0) {
                inventory.addToBatch(batch, delta, StockMovementType.STOCK_TAKE_SURPLUS,
                        reference, "Излишък от инвентаризация (по партида)", countedBy);
            } else if (delta.signum() < 0) {
                // A shortage is taken only from the batch it was counted in, not spread over the
                // other locked batches.
                inventory.deductFromLockedBatches(articleId, delta.abs(), List.of(batch),
                        StockMovementType.STOCK_TAKE_SHORTAGE, reference, countedBy,
                        stockTake.getLocationId());
            }
        }

        BigDecimal unassigned = request.unassignedQuantity() == null
                ? BigDecimal.ZERO : request.unassignedQuantity();
        if (unassigned.signum() < 0) {
            throw new IllegalArgumentException(
                    "Количеството без партида не може да е по-малко от 0.");
        }

        if (unassigned.signum() > 0) {
            inventory.createCorrectionBatch(articleId, unassigned,
                    StockMovementType.STOCK_TAKE_SURPLUS, reference,
                    "Излишък от инвентаризация - без партида", countedBy, stockTake.getLocationId());
            countedTotal = countedTotal.add(unassigned);
        }

        if (line == null) {
            line = buildLine(stockTake, articleId, newArticle, fresh);
            stockTake.getLines().add(line);
        }

        BigDecimal delta = countedTotal.subtract(fresh);
        // A pending recount counted by batches is settled as RECOUNT, so settleLine records the
        // recounter, but the log entries stay BATCH.
        boolean recount = line.isRecountPending();
        settleLine(line, countedTotal, delta, countedBy,
                recount ? StockTakeCountMode.RECOUNT : StockTakeCountMode.BATCH);

        // Only the first log entry of this count carries the clientRequestId. A later lookup by
        // that id therefore finds a single entry. All entries carry the whole total as their
        // resulting quantity.
        UUID clientRequestId = request.clientRequestId();
        for (Map.Entry<UUID, BigDecimal> entry : found.entrySet()) {
            line.getCounts().add(countEntry(line, StockTakeCountMode.BATCH, entry.getValue(),
                    countedTotal, request.zone(), entry.getKey(), countedBy, clientRequestId));
            clientRequestId = null;
        }
        // The unassigned part is logged last and without a batch id. zoneSummary relies on this
        // order to tell where one batch count ends.
        if (unassigned.signum() > 0) {
            line.getCounts().add(countEntry(line, StockTakeCountMode.BATCH, unassigned,
                    countedTotal, request.zone(), null, countedBy, clientRequestId));
        }
    }

    private void countArticle(StockTake stockTake, UUID articleId, BigDecimal countedQuantity,
                              String countedBy, StockTakeCountMode mode, BigDecimal entered,
                              String zone, UUID batchId, UUID clientRequestId) {
        StockTakeLine line = lineOf(stockTake, articleId);
        ProductServiceClient.ProductView newArticle = null;
        if (line == null) {
            newArticle = inventory.requireArticle(articleId);
            requireCountable(newArticle, stockTake.getLocationId());
        }

        List<Batch> lockedBatches = inventory.lockActiveBatches(articleId, stockTake.getLocationId());
        BigDecimal fresh = lockedBatches.stream()
                .map(Batch::getRemainingQuantity)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        String reference = stockTake.getId().toString();
        BigDecimal delta = countedQuantity.subtract(fresh);

        if (delta.signum() > 0) {
            inventory.createCorrectionBatch(articleId, delta,
                    StockMovementType.STOCK_TAKE_SURPLUS, reference,
                    "Излишък от инвентаризация", countedBy, stockTake.getLocationId());
        } else if (delta.signum() < 0) {
            inventory.deductFromLockedBatches(articleId, delta.abs(), lockedBatches,
                    StockMovementType.STOCK_TAKE_SHORTAGE, reference, countedBy,
                    stockTake.getLocationId());
        }

        // A line for an article not yet on the sheet is created with the current stock as its
        // system quantity.
        if (line == null) {
            line = buildLine(stockTake, articleId, newArticle, fresh);
            stockTake.getLines().add(line);
        }
        settleLine(line, countedQuantity, delta, countedBy, mode);
        line.getCounts().add(
                countEntry(line, mode, entered, countedQuantity, zone, batchId, countedBy, clientRequestId));
    }

    private void settleLine(StockTakeLine line, BigDecimal countedQuantity, BigDecimal delta,
                            String countedBy, StockTakeCountMode mode) {
        line.setAdjustedQuantity(line.getAdjustedQuantity().add(delta));
        line.setCountedQuantity(countedQuantity);

        line.setSystemQuantity(countedQuantity.subtract(line.getAdjustedQuantity()));
        line.setCountedBy(countedBy);
        line.setCountedAt(Instant.now());

        if (mode == StockTakeCountMode.RECOUNT) {
            line.setRecountedBy(countedBy);
            line.setRecountedAt(Instant.now());
        }
    }

    private static StockTakeCount countEntry(StockTakeLine line, StockTakeCountMode mode,
                                             BigDecimal quantity, BigDecimal resulting,
                                             String zone, UUID batchId, String countedBy,
                                             UUID clientRequestId) {
        return StockTakeCount.builder()
                .line(line)
                .mode(mode)
                .quantity(quantity)
                .resultingQuantity(resulting)
                .zone(clip(zone, 100))
                .batchId(batchId)
                .countedBy(countedBy)
                .countedAt(Instant.now())
                .clientRequestId(clientRequestId)
                .build();
    }

    @Transactional
    public StockTakeResponse submitForReview(UUID stockTakeId, String submittedBy) {
        StockTake stockTake = lockOwnInProgress(stockTakeId);
        if (stockTake.getLines().isEmpty()) {
            throw new IllegalStateException(
                    "Описът е празен - няма какво да се приключи.");
        }

        List<String> uncounted = stockTake.getLines().stream()
                .filter(l -> l.getCountedQuantity() == null)
                .map(StockTakeLine::getArticleName)
                .collect(Collectors.toList());
        if (!uncounted.isEmpty()) {
            // Names at most five uncounted articles and adds an ellipsis when there are more.
            throw new IllegalStateException(uncounted.size() + " артикула нямат въведено преброено"
                    + " количество: " + String.join(", ",
                    uncounted.subList(0, Math.min(5, uncounted.size())))
                    + (uncounted.size() > 5 ? "…" : "")
                    + ". Преброй ги, запиши ги с 0 или ги махни от описа.");
        }

        int pending = 0;
        for (StockTakeLine line : stockTake.getLines()) {
            if (line.isRecountPending()) {
                pending++;
                continue;
            }
            // A line already marked for recount is never flagged again, even if the recount is
            // still over the thresholds.
            if (line.isRecountRequired() || !exceedsThresholds(stockTake, line)) {
                continue;
            }
            line.setRecountRequired(true);
            line.setFirstCountedQuantity(line.getCountedQuantity());
            line.setFirstCountedBy(line.getCountedBy());
            pending++;
        }
        if (pending == 0) {
            stockTake.setStatus(StockTakeStatus.IN_REVIEW);
            stockTake.setSubmittedBy(submittedBy);
            stockTake.setSubmittedAt(Instant.now());
        }
        return toResponse(stockTakeRepository.save(stockTake));
    }

    private static boolean exceedsThresholds(StockTake stockTake, StockTakeLine line) {
        // Uses the cumulative adjustment as the difference, so a line with no net change never
        // needs a recount. The percentage test is against the system quantity, rounded to four
        // decimals. For example, a difference of 3 on 40 is 7.5% and exceeds 5%. A system quantity
        // of zero or below counts as over. Exceeding either threshold is enough, and with neither
        // set the result is always false.
        BigDecimal difference = line.getAdjustedQuantity().abs();
        if (difference.signum() == 0) {
            return false;
        }

        BigDecimal percent = stockTake.getReviewThresholdPercent();
        if (percent != null) {
            BigDecimal system = line.getSystemQuantity();
            boolean over = system.signum() <= 0
                    || difference.multiply(BigDecimal.valueOf(100))
                    .divide(system, 4, RoundingMode.HALF_UP)
                    .compareTo(percent) > 0;
            if (over) {
                return true;
            }
        }

        BigDecimal value = stockTake.getReviewThresholdValue();
        if (value != null && line.getUnitPrice() != null) {
            // Value test: for example, a difference of 3 at a price of 2.40 is 7.20 and does not
            // exceed a threshold of 10. Lines without a price skip this test.
            return difference.multiply(line.getUnitPrice()).compareTo(value) > 0;
        }
        return false;
    }

    @Transactional
    public StockTakeResponse returnToCounting(UUID stockTakeId, String reason,
                                              String returnedBy, Collection<UUID> articleIds) {
        StockTake stockTake = stockTakeRepository.findByIdForUpdate(stockTakeId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Инвентаризацията не е намерена: " + stockTakeId));

        if (stockTake.getStatus() != StockTakeStatus.IN_REVIEW) {
            throw new IllegalStateException(
                    "Само инвентаризация „за преглед“ може да се върне за броене.");
        }

        if (articleIds != null && !articleIds.isEmpty()) {
            flagForRecount(stockTake, articleIds);
        }

        stockTake.setStatus(StockTakeStatus.IN_PROGRESS);
        stockTake.setSubmittedBy(null);
        stockTake.setSubmittedAt(null);
        stockTake.setReturnReason(clip(reason, 500));
        stockTake.setReturnedBy(clip(returnedBy, 100));
        stockTake.setReturnedAt(Instant.now());

        return toResponse(stockTakeRepository.save(stockTake));
    }

    private static void flagForRecount(StockTake stockTake, Collection<UUID> articleIds) {
        // Every id is validated before any line changes, so one foreign or null id leaves all
        // lines untouched. The first count and counter are saved, and earlier recount data is
        // cleared, so each chosen line is pending again and needs another counter.
        HashMap<UUID, StockTakeLine> byArticle = new HashMap<>();
        stockTake.getLines().forEach(l -> byArticle.putIfAbsent(l.getArticleId(), l));

        // Ids are deduplicated, so the same foreign id sent twice counts once in the message.
        long foreign = articleIds.stream()
                .distinct()
                .filter(id -> id == null || !byArticle.containsKey(id))
                .count();
        if (foreign > 0) {
            throw new IllegalArgumentException(foreign == 1
                    ? "Един от избраните артикули не е в тази инвентаризация -"
                    + " обнови прегледа и избери отново."
                    : foreign + " от избраните артикули не са в тази инвентаризация -"
                    + " обнови прегледа и избери отново.");
        }

        for (UUID articleId : new LinkedHashSet<>(articleIds)) {
            StockTakeLine line = byArticle.get(articleId);
            line.setRecountRequired(true);
            line.setFirstCountedQuantity(line.getCountedQuantity());
            line.setFirstCountedBy(line.getCountedBy());
            line.setRecountedBy(null);
            line.setRecountedAt(null);
        }
    }

    @Transactional
    public StockTakeResponse completeStockTake(UUID stockTakeId,
                                               CompleteStockTakeRequest request,
                                               String completedBy) {
        StockTake stockTake = stockTakeRepository.findByIdForUpdate(stockTakeId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Инвентаризацията не е намерена: " + stockTakeId));

        if (stockTake.getStatus() == StockTakeStatus.COMPLETED) {
            throw new IllegalStateException("Инвентаризацията вече е приключена.");
        }
        if (stockTake.getStatus() != StockTakeStatus.IN_REVIEW) {
            throw new IllegalStateException(
                    "Инвентаризацията първо се изпраща за преглед (всичко преброено,"
                            + " контролните преброявания направени) и чак тогава се одобрява.");
        }

        if (request != null) {
            if (request.orderNumber() != null) {
                stockTake.setOrderNumber(clip(request.orderNumber(), 100));
            }
            if (request.commissionChairman() != null) {
                stockTake.setCommissionChairman(clip(request.commissionChairman(), 255));
            }
            if (request.commissionMembers() != null) {
                stockTake.setCommissionMembers(clip(request.commissionMembers(), 500));
            }
        }

        stockTake.setStatus(StockTakeStatus.COMPLETED);
        stockTake.setCompletedBy(completedBy);
        stockTake.setCompletedAt(Instant.now());

        return toResponse(stockTakeRepository.save(stockTake));
    }

    @Transactional(readOnly = true)
    public StockTakeReportResponse getStockTakeReport(UUID stockTakeId) {
        StockTake stockTake = findOrThrow(stockTakeId);

        if (stockTake.getStatus() != StockTakeStatus.COMPLETED) {
            throw new IllegalStateException("Отчетът е достъпен само след приключване на"
                    + " инвентаризацията - тази все още е " + stockTake.getStatus() + ".");
        }

        List<StockTakeReportLineResponse> lines = stockTake.getLines().stream()
                .sorted(Comparator
                        .comparing((StockTakeLine l) -> l.getGroupName() == null
                                ? "" : l.getGroupName())
                        .thenComparing(l -> l.getArticleName() == null ? "" : l.getArticleName(),
                                String.CASE_INSENSITIVE_ORDER))
                .map(l -> {
                    BigDecimal difference =
                            l.getCountedQuantity().subtract(l.getSystemQuantity());

                    return new StockTakeReportLineResponse(
                            l.getArticleId(), l.getArticleName(), l.getPluCode(), l.getBarcode(),
                            unitOf(l), l.getUnitPrice(),
                            l.getSystemQuantity(), l.getCountedQuantity(),
                            difference, differenceValue(l, difference),
                            l.getCountedBy(), l.getGroupName(),
                            l.getReasonCode(), l.getReasonCode() == null
                            ? null : l.getReasonCode().label(),
                            l.getNote(),
                            l.isRecountRequired() ? l.getFirstCountedQuantity() : null,
                            l.isRecountRequired() ? l.getFirstCountedBy() : null,
                            l.getRecountedBy(), zoneSummary(l));
                })
                .collect(Collectors.toList());

        // Lines are split by the sign of their value. A zero value, including lines without a
        // price, goes to surplus, which does not change the sum. The total passed to the response
        // is the net of both sides.
        BigDecimal shortage = BigDecimal.ZERO;
        BigDecimal surplus = BigDecimal.ZERO;
        for (StockTakeReportLineResponse line : lines) {
            if (line.differenceValue().signum() < 0) {
                shortage = shortage.add(line.differenceValue());
            } else {
                surplus = surplus.add(line.differenceValue());
            }
        }

        return new StockTakeReportResponse(
                stockTake.getId(), StockTakeCode.of(stockTake), stockTake.getGroupId(),
                stockTake.getStartedBy(), stockTake.getStartedAt(),
                stockTake.getCompletedBy(), stockTake.getCompletedAt(),
                lines, shortage.add(surplus), stockTake.getNotes(),
                shortage, surplus,
                stockTake.getSubmittedBy(), stockTake.getSubmittedAt(),
                stockTake.getOrderNumber(), stockTake.getCommissionChairman(),
                stockTake.getCommissionMembers());
    }

    @Transactional(readOnly = true)
    public String getStockTakeReportCsv(UUID stockTakeId) {
        StockTakeReportResponse report = getStockTakeReport(stockTakeId);

        StringBuilder sb = new StringBuilder("\uFEFF");

        sb.append("№;Група;Артикул;Код;Баркод;МЕ;Дост. цена с ДДС;По документи;Намерено;"
                + "Разлика;Стойност;Причина;Забележка;Преброил;Първо броене;Първи брояч;"
                + "Контролно броене;Зони\r\n");

        int number = 1;
        for (StockTakeReportLineResponse l : report.lines()) {
            sb.append(number++).append(';')
                    .append(csv(l.groupName())).append(';')
                    .append(csv(l.articleName())).append(';')
                    .append(l.pluCode() == null ? "" : l.pluCode()).append(';')
                    .append(csv(l.barcode())).append(';')
                    .append(l.unitOfMeasure()).append(';')
                    .append(csvNumber(l.unitPrice(), 2)).append(';')
                    .append(csvNumber(l.systemQuantity(), 3)).append(';')
                    .append(csvNumber(l.countedQuantity(), 3)).append(';')
                    .append(csvNumber(l.difference(), 3)).append(';')
                    .append(csvNumber(l.differenceValue(), 2)).append(';')
                    .append(csv(l.reasonLabel())).append(';')
                    .append(csv(l.note())).append(';')
                    .append(csv(l.countedBy())).append(';')
                    .append(csvNumber(l.firstCountedQuantity(), 3)).append(';')
                    .append(csv(l.firstCountedBy())).append(';')
                    .append(csv(l.recountedBy())).append(';')
                    .append(csv(l.zoneSummary()))
                    .append("\r\n");
        }

        // Ten empty cells put the net value under the eleventh column, Стойност, followed by the
        // label in the next cell.
        sb.append(";;;;;;;;;;").append(csvNumber(report.totalDifferenceValue(), 2))
                .append(";Общо\r\n");
        return sb.toString();
    }

    /**
     * Quotes are doubled, and the value is wrapped in quotes when it holds ';', '"' or a line
     * feed. For example, a"b becomes "a""b".
     */
    private static String csv(String value) {
        if (value == null) {
            return "";
        }
        String escaped = value.replace("\"", "\"\"");

        return escaped.contains(";") || escaped.contains("\"") || escaped.contains("\n")
                ? "\"" + escaped + "\"" : escaped;
    }

    /**
     * Rounds half up to the given scale and prints without exponent, with a decimal comma. For
     * example, 2.345 at scale 2 gives 2,35. A null value gives an empty cell.
     */
    private static String csvNumber(BigDecimal value, int scale) {
        return value == null ? ""
                : value.setScale(scale, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * A line without a price is valued at zero rather than failing.
     */
    static BigDecimal differenceValue(StockTakeLine line, BigDecimal difference) {
        return difference.multiply(
                line.getUnitPrice() != null ? line.getUnitPrice() : BigDecimal.ZERO);
    }

    /**
     * Weighted articles are shown in kilograms, everything else in pieces.
     */
    static String unitOf(StockTakeLine line) {
        return line.isWeighted() ? "кг." : "бр.";
    }

    @Transactional(readOnly = true)
    public StockTake findForSheet(UUID stockTakeId) {
        StockTake stockTake = findOrThrow(stockTakeId);
        stockTake.getLines().size();
        return stockTake;
    }

    @Transactional(readOnly = true)
    public ArticleShrinkageHistoryResponse getShrinkageHistory(UUID articleId) {
        List<StockTakeLine> history = stockTakeLineRepository.findCompletedHistoryForArticle(articleId);

        List<ShrinkageEventResponse> events = history.stream()
                .map(l -> new ShrinkageEventResponse(
                        l.getStockTake().getId(),
                        l.getCountedAt(),
                        l.getSystemQuantity(),
                        l.getCountedQuantity(),
                        l.getCountedQuantity().subtract(l.getSystemQuantity())))
                .collect(Collectors.toList());

        int total = history.size();
        long shortageCount = history.stream()
                .filter(l -> l.getCountedQuantity().compareTo(l.getSystemQuantity()) < 0)
                .count();
        double ratio = total == 0 ? 0.0 : (double) shortageCount / total;
        boolean flagged = total >= SHORTAGE_MIN_SAMPLE_SIZE && ratio >= SHORTAGE_RATIO_THRESHOLD;
        // The name is taken from the first history row, or null when the article was never counted
        // in a completed stock take.
        String articleName = history.isEmpty() ? null : history.get(0).getArticleName();
        return new ArticleShrinkageHistoryResponse(articleId, articleName, total,
                (int) shortageCount, ratio, flagged, events);
    }

    @Transactional(readOnly = true)
    public List<FrequentShrinkageAlertResponse> findFrequentShrinkageAlerts() {
        return stockTakeLineRepository.findShrinkageCandidates(SHORTAGE_MIN_SAMPLE_SIZE).stream()
                .map(p -> {
                    double ratio = (double) p.getShortageCount() / p.getTotalStockTakes();
                    return new FrequentShrinkageAlertResponse(p.getArticleId(), p.getArticleName(),
                            p.getTotalStockTakes().intValue(), p.getShortageCount().intValue(), ratio);
                })
                .filter(a -> a.shortageRatio() >= SHORTAGE_RATIO_THRESHOLD)
                .sorted((a, b) -> Double.compare(b.shortageRatio(), a.shortageRatio()))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public ShrinkageSummaryResponse shrinkageSummary(LocalDate from, LocalDate to) {
        LocalDate first = from != null ? from : LocalDate.now().minusMonths(12).withDayOfMonth(1);
        LocalDate last = to != null ? to : LocalDate.now();
        ZoneId zone = ZoneId.systemDefault();
        List<StockTakeLine> lines = stockTakeLineRepository.findCompletedLinesBetween(
                first.atStartOfDay(zone).toInstant(),
                last.plusDays(1).atStartOfDay(zone).toInstant());

        // A TreeMap keeps months in ascending order, because "yyyy-MM" keys sort as text. Each
        // BigDecimal pair is [shortage, surplus].
        TreeMap<String, BigDecimal[]> byMonth = new TreeMap<>();
        HashMap<String, Set<UUID>> stockTakesByMonth = new HashMap<>();
        HashMap<String, int[]> linesByMonth = new HashMap<>();
        HashMap<String, BigDecimal[]> byGroup = new HashMap<>();
        HashMap<String, int[]> linesByGroup = new HashMap<>();
        HashMap<UUID, ArticleAcc> byArticle = new HashMap<>();
        Set<UUID> stockTakes = new HashSet<>();
        BigDecimal shortage = BigDecimal.ZERO;
        BigDecimal surplus = BigDecimal.ZERO;
        int withDifference = 0;
        // The zone on the formatter is required to format an Instant by month.
        DateTimeFormatter month = DateTimeFormatter.ofPattern("yyyy-MM").withZone(zone);

        for (StockTakeLine l : lines) {
            if (l.getCountedQuantity() == null) {
                continue;
            }

            // Stock takes and each article's count of stock takes are recorded before the
            // zero-difference skip. Distinct counts therefore include stock takes where nothing
            // differed.
            stockTakes.add(l.getStockTake().getId());
            BigDecimal difference = l.getCountedQuantity().subtract(l.getSystemQuantity());
            BigDecimal value = difference.multiply(
                    l.getUnitPrice() != null ? l.getUnitPrice() : BigDecimal.ZERO);
            String monthKey = month.format(l.getStockTake().getCompletedAt());
            // Lines without a group, or with a blank group name, are pooled under one group key.
            String groupKey = l.getGroupName() == null || l.getGroupName().isBlank()
                    ? "(без група)" : l.getGroupName();
            stockTakesByMonth.computeIfAbsent(monthKey, k -> new HashSet<>())
                    .add(l.getStockTake().getId());
            BigDecimal[] m = byMonth.computeIfAbsent(monthKey,
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal[] g = byGroup.computeIfAbsent(groupKey,
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            ArticleAcc a = byArticle.computeIfAbsent(l.getArticleId(),
                    k -> new ArticleAcc(l.getArticleName(), groupKey));
            a.stockTakes++;
            if (difference.signum() == 0) {
                continue;
            }
            withDifference++;
            linesByMonth.computeIfAbsent(monthKey, k -> new int[1])[0]++;
            linesByGroup.computeIfAbsent(groupKey, k -> new int[1])[0]++;
            if (l.getReasonCode() != null) {
                a.reasons.merge(l.getReasonCode().label(), 1, Integer::sum);
            }
            // The side is chosen by the sign of the value, not the quantity. A difference on a
            // line without a price has value 0: it counts in withDifference and the line counters
            // but adds nothing to either total.
            if (value.signum() < 0) {
                shortage = shortage.add(value);
                m[0] = m[0].add(value);
                g[0] = g[0].add(value);
                a.shortage = a.shortage.add(value);
                a.shortages++;
            } else {
                surplus = surplus.add(value);
                m[1] = m[1].add(value);
                g[1] = g[1].add(value);
                a.surplus = a.surplus.add(value);
            }
        }

        List<ShrinkageSummaryResponse.MonthBucket> months = byMonth.entrySet().stream()
                .map(e -> new ShrinkageSummaryResponse.MonthBucket(e.getKey(), e.getValue()[0],
                        e.getValue()[1],
                        stockTakesByMonth.getOrDefault(e.getKey(), Set.of()).size(),
                        linesByMonth.getOrDefault(e.getKey(), new int[1])[0]))
                .collect(Collectors.toList());

        // Groups are ordered by shortage value ascending, so the largest loss (most negative)
        // comes first.
        List<ShrinkageSummaryResponse.GroupBucket> groups = byGroup.entrySet().stream()
                .map(e -> new ShrinkageSummaryResponse.GroupBucket(e.getKey(), e.getValue()[0],
                        e.getValue()[1], linesByGroup.getOrDefault(e.getKey(), new int[1])[0]))
                .sorted(Comparator.comparing(ShrinkageSummaryResponse.GroupBucket::shortageValue))
                .collect(Collectors.toList());

        // Only articles with a non-zero value are kept. They are sorted by loss, largest first,
        // and cut to 50. Reasons print as "label: count" in alphabetical order because the map is
        // a TreeMap.
        List<ShrinkageSummaryResponse.ArticleBucket> articles = byArticle.entrySet().stream()
                .filter(e -> e.getValue().shortage.signum() != 0
                        || e.getValue().surplus.signum() != 0)
                .map(e -> new ShrinkageSummaryResponse.ArticleBucket(e.getKey(),
                        e.getValue().name, e.getValue().group, e.getValue().shortage,
                        e.getValue().surplus, e.getValue().stockTakes, e.getValue().shortages,
                        e.getValue().reasons.entrySet().stream()
                                .map(r -> r.getKey() + ": " + r.getValue())
                                .collect(Collectors.joining(", "))))
                .sorted(Comparator.comparing(ShrinkageSummaryResponse.ArticleBucket::shortageValue))
                .limit(50)
                .collect(Collectors.toList());

        return new ShrinkageSummaryResponse(shortage, surplus, stockTakes.size(),
                withDifference, months, groups, articles);
    }

    /**
     * Mutable per-article accumulator for shrinkageSummary: name and group as first seen, shortage
     * and surplus value, number of stock takes and of shortage lines, and counts per reason label.
     */
    private static final class ArticleAcc {
        final String name;
        final String group;
        BigDecimal shortage = BigDecimal.ZERO;
        BigDecimal surplus = BigDecimal.ZERO;
        int stockTakes;
        int shortages;
        final TreeMap<String, Integer> reasons = new TreeMap<>();

        ArticleAcc(String name, String group) {
            this.name = name;
            this.group = group;
        }
    }

    @Transactional(readOnly = true)
    public List<CycleCountDueResponse> cycleCountDue() {
        Instant since = Instant.now().minus(Duration.ofDays(cycleWindowDays));

        HashMap<UUID, BigDecimal> salesValue = new HashMap<>();
        for (StockMovementRepository.ArticleSalesValueProjection p
                : stockMovementRepository.sumSalesValueSince(since)) {
            salesValue.put(p.getArticleId(),
                    p.getSalesValue() == null ? BigDecimal.ZERO : p.getSalesValue());
        }

        HashMap<UUID, Instant> lastCounted = new HashMap<>();
        for (StockTakeLineRepository.LastCountProjection p
                : stockTakeLineRepository.findLastCompletedCountPerArticle()) {
            lastCounted.put(p.getArticleId(), p.getLastCountedAt());
        }

        // Countability is checked with no location, so a composite article with active batches
        // anywhere counts.
        List<ProductServiceClient.ProductView> articles =
                productServiceClient.getAllActive().stream()
                        .filter(article -> countable(article, null))
                        .collect(Collectors.toList());

        Map<UUID, String> abc = classifyAbc(
                articles.stream().map(ProductServiceClient.ProductView::id).toList(), salesValue);

        Instant now = Instant.now();
        List<CycleCountDueResponse> due = new ArrayList<>();
        for (ProductServiceClient.ProductView article : articles) {
            String clazz = abc.get(article.id());
            int frequency = frequencyDays(clazz);
            Instant last = lastCounted.get(article.id());

            // toDays truncates toward zero, so an article up to a day short of its due time gives
            // 0 and is already listed. For example, class B (30 days) counted 35 days ago is 5
            // days overdue. Counted 20 days ago gives -10, and it is skipped.
            long overdue = last == null ? Long.MAX_VALUE
                    : Duration.between(last.plus(Duration.ofDays(frequency)), now).toDays();

            if (last != null && overdue < 0) {
                continue;
            }

            due.add(new CycleCountDueResponse(article.id(), article.name(), clazz,
                    salesValue.getOrDefault(article.id(), BigDecimal.ZERO),
                    frequency, last, last == null ? -1 : overdue));
        }

        // Ordered A before B before C, then most overdue first. Never-counted articles carry -1 in
        // the response but sort as the most overdue. Ties are broken by name, ignoring case.
        due.sort(Comparator
                .comparing(CycleCountDueResponse::abcClass)
                .thenComparing(d -> d.overdueDays() < 0 ? Long.MAX_VALUE : d.overdueDays(),
                        Comparator.reverseOrder())
                .thenComparing(CycleCountDueResponse::articleName,
                        String.CASE_INSENSITIVE_ORDER));
        return due;
    }

    /**
     * ABC classification by share of sales value. Articles are sorted by value, highest first, and
     * the share of the total sold by the articles before each one decides its class: under 70% is
     * A, under 90% is B, otherwise C. Example with values 50, 30, 15 and 5: the shares before are
     * 0, 50, 80 and 95, giving A, A, B and C. Articles without sales, or all articles when the
     * total is not positive, are C.
     */
    static Map<UUID, String> classifyAbc(List<UUID> articleIds, Map<UUID, BigDecimal> salesValue) {
        BigDecimal total = articleIds.stream()
                .map(id -> salesValue.getOrDefault(id, BigDecimal.ZERO))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        List<UUID> sorted = new ArrayList<>(articleIds);
        sorted.sort(Comparator.<UUID, BigDecimal>comparing(
                id -> salesValue.getOrDefault(id, BigDecimal.ZERO)).reversed());

        Map<UUID, String> classes = new HashMap<>();
        BigDecimal running = BigDecimal.ZERO;
        for (UUID id : sorted) {
            BigDecimal value = salesValue.getOrDefault(id, BigDecimal.ZERO);

            if (value.signum() <= 0 || total.signum() <= 0) {
                classes.put(id, "C");
                continue;
            }

            BigDecimal shareBefore = running.multiply(BigDecimal.valueOf(100))
                    .divide(total, 4, RoundingMode.HALF_UP);
            classes.put(id, shareBefore.compareTo(BigDecimal.valueOf(70)) < 0 ? "A"
                    : shareBefore.compareTo(BigDecimal.valueOf(90)) < 0 ? "B" : "C");
            running = running.add(value);
        }
        return classes;
    }

    /**
     * Any class other than A or B uses the C interval.
     */
    private int frequencyDays(String abcClass) {
        return switch (abcClass) {
            case "A" -> cycleDaysA;
            case "B" -> cycleDaysB;
            default -> cycleDaysC;
        };
    }

    @Transactional
    public StockTakeResponse startCycleCount(CycleCountStartRequest request, String startedBy) {
        int limit = request == null || request.limit() == null || request.limit() <= 0
                ? DEFAULT_CYCLE_COUNT_LIMIT : request.limit();

        List<UUID> articleIds = cycleCountDue().stream()
                .limit(limit)
                .map(CycleCountDueResponse::articleId)
                .toList();

        if (articleIds.isEmpty()) {
            throw new IllegalStateException(
                    "Няма артикули за броене по график - всичко е преброено навреме.");
        }

        String notes = request != null && request.notes() != null && !request.notes().isBlank()
                ? request.notes()
                : "Циклично броене " + DateTimeFormatter.ofPattern("dd.MM.yyyy").format(LocalDate.now());

        return startStockTake(new StockTakeStartRequest(articleIds, null, null, notes, null,
                null, null, null, null, request == null ? null : request.locationId()), startedBy);
    }

    /**
     * Plain lookup without locking, for the read-only paths.
     */
    private StockTake findOrThrow(UUID stockTakeId) {
        return stockTakeRepository.findById(stockTakeId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Инвентаризацията не е намерена: " + stockTakeId));
    }

    private StockTake lockInProgress(UUID stockTakeId) {
        // Locks, then rejects any status other than IN_PROGRESS.
        return requireInProgress(lockById(stockTakeId));
    }

    @Transactional
    public StockTakeResponse takeOver(UUID stockTakeId) {
        StockTake stockTake = lockInProgress(stockTakeId);

        if (!node.nodeId().equals(stockTake.getNodeId())) {
            stockTake.setNodeId(node.nodeId());
            stockTake = stockTakeRepository.save(stockTake);
        }
        return toResponse(stockTake);
    }

    /**
     * Guard used by the mutating counting paths: lock, require IN_PROGRESS and require this node.
     */
    private StockTake lockOwnInProgress(UUID stockTakeId) {
        StockTake stockTake = lockInProgress(stockTakeId);
        requireOwnNode(stockTake);
        return stockTake;
    }

    /**
     * A missing or blank owner is accepted on any node.
     */
    private void requireOwnNode(StockTake stockTake) {
        String owner = stockTake.getNodeId();
        if (owner != null && !owner.isBlank() && !owner.equals(node.nodeId())) {
            throw new IllegalArgumentException(OTHER_NODE);
        }
    }

    private StockTake lockById(UUID stockTakeId) {
        // Loads through the repository's for-update query. It is used by every method that changes
        // a stock take.
        return stockTakeRepository.findByIdForUpdate(stockTakeId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Инвентаризацията не е намерена: " + stockTakeId));
    }

    /**
     * Gives review and completed-or-other states their own messages, and returns the same entity
     * so calls can be chained.
     */
    private static StockTake requireInProgress(StockTake stockTake) {
        if (stockTake.getStatus() == StockTakeStatus.IN_REVIEW) {
            throw new IllegalStateException(
                    "Инвентаризацията е за преглед - върни я за броене, за да промениш нещо.");
        }
        if (stockTake.getStatus() != StockTakeStatus.IN_PROGRESS) {
            throw new IllegalStateException(
                    "Инвентаризацията вече е приключена, не може да се редактира.");
        }
        return stockTake;
    }

    /**
     * Linear scan returning the first line of the article, or null. The count paths take null to
     * mean the article must be added to the sheet.
     */
    private static StockTakeLine lineOf(StockTake stockTake, UUID articleId) {
        for (StockTakeLine line : stockTake.getLines()) {
            if (line.getArticleId().equals(articleId)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Blank becomes null. Otherwise the value is trimmed and then cut to max characters. For
     * example, "  abc  " with max 2 gives "ab".
     */
    private static String clip(String value, int max) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }

    /**
     * A threshold of zero or below means no threshold, so it is stored as null.
     */
    private static BigDecimal positiveOrNull(BigDecimal value) {
        return value == null || value.signum() <= 0 ? null : value;
    }

    /**
     * Rebuilds the per-zone split of the current count by replaying the count log. A REPLACE,
     * IMPORT, ZERO or RECOUNT entry starts over. ADD adds to the zones so far, and BATCH adds only
     * after another BATCH entry of the same count: a count lists each batch once and ends with the
     * entry without a batch, so a repeated batch, or one after that entry, starts over. Example:
     * REPLACE 5 in "Склад", then ADD 3 in "Зала" gives "Склад 5 · Зала 3"; a later REPLACE of 7 in
     * "Зала" gives "Зала 7".
     */
    static String zoneSummary(StockTakeLine line) {
        Map<String, BigDecimal> zones = new LinkedHashMap<>();
        StockTakeCountMode previous = null;
        Set<UUID> batches = new HashSet<>();
        UUID previousBatch = null;
        for (StockTakeCount count : line.getCounts()) {
            String zone = count.getZone() == null || count.getZone().isBlank()
                    ? null : count.getZone();
            StockTakeCountMode mode = count.getMode();
            // The BATCH part accepts an entry only when the previous entry was a BATCH with a
            // batch id and this batch has not appeared yet in the current count.
            boolean accumulate = mode == StockTakeCountMode.ADD
                    || mode == StockTakeCountMode.BATCH
                    && previous == StockTakeCountMode.BATCH
                    && previousBatch != null && !batches.contains(count.getBatchId());
            if (!accumulate) {
                zones.clear();
                batches.clear();
            }
            if (zone != null) {
                zones.merge(zone, count.getQuantity(), BigDecimal::add);
            }
            batches.add(count.getBatchId());
            previous = mode;
            previousBatch = count.getBatchId();
        }

        // Null when no entry of the current count named a zone.
        if (zones.isEmpty()) {
            return null;
        }
        // Trailing zeros are stripped and a decimal comma is used. For example, 2.500 in "Склад"
        // prints as "Склад 2,5".
        return zones.entrySet().stream()
                .map(e -> e.getKey() + " "
                        + e.getValue().stripTrailingZeros().toPlainString().replace('.', ','))
                .collect(Collectors.joining(" · "));
    }

    /**
     * Lines awaiting a recount are counted as pending, not as counted, even when they hold a first
     * count.
     */
    private StockTakeSummaryResponse toSummary(StockTake s) {
        int counted = 0;
        int pending = 0;
        for (StockTakeLine l : s.getLines()) {
            if (l.isRecountPending()) {
                pending++;
            } else if (l.getCountedQuantity() != null) {
                counted++;
            }
        }
        return new StockTakeSummaryResponse(s.getId(), s.getStatus(), s.getNotes(), s.getGroupId(),
                s.getStartedBy(), s.getStartedAt(), s.getCompletedBy(), s.getCompletedAt(),
                s.getLines().size(), counted, pending, s.getSubmittedBy(), s.getSubmittedAt(),
                s.getLocationId(), StockTakeCode.of(s),
                s.getReturnReason(), s.getReturnedBy(), s.getReturnedAt(), s.getNodeId());
    }

    /**
     * While counting, the response hides system quantity, unit price, difference, value and the
     * first recount figure, so counters do not see the expected stock. These are shown in review
     * and after. On a line awaiting recount, the current count, counter, time, zones and log are
     * also hidden so the recount is independent.
     */
    StockTakeResponse toResponse(StockTake s) {
        boolean reveal = s.getStatus() != StockTakeStatus.IN_PROGRESS;

        List<StockTakeLineResponse> lines = s.getLines().stream()
                .map(l -> {
                    boolean pending = l.isRecountPending();
                    boolean counted = !pending && l.getCountedQuantity() != null;
                    BigDecimal difference = reveal && counted
                            ? l.getCountedQuantity().subtract(l.getSystemQuantity()) : null;
                    BigDecimal unitPrice = l.getUnitPrice();
                    return new StockTakeLineResponse(
                            l.getArticleId(), l.getArticleName(),
                            reveal ? l.getSystemQuantity() : null,
                            pending ? null : l.getCountedQuantity(),
                            difference,
                            counted,
                            pending ? null : l.getCountedBy(),
                            pending ? null : l.getCountedAt(),
                            l.getPluCode(),
                            l.getBarcode(),
                            l.isWeighted(),
                            l.getGroupName(),
                            reveal ? unitPrice : null,
                            difference == null ? null
                                    : difference.multiply(
                                    unitPrice != null ? unitPrice : BigDecimal.ZERO),
                            l.getReasonCode(),
                            l.getReasonCode() == null ? null : l.getReasonCode().label(),
                            l.getNote(),
                            l.isRecountRequired(),
                            l.isRecountRequired() && l.getRecountedAt() != null,
                            reveal && l.isRecountRequired() ? l.getFirstCountedQuantity() : null,
                            l.isRecountRequired() ? l.getFirstCountedBy() : null,
                            l.getRecountedBy(),
                            pending ? null : zoneSummary(l),
                            pending ? List.of() : l.getCounts().stream()
                            .map(c -> new CountEntryResponse(c.getMode(), c.getQuantity(),
                                    c.getResultingQuantity(), c.getZone(), c.getBatchId(),
                                    c.getCountedBy(), c.getCountedAt(), c.getClientRequestId()))
                            .collect(Collectors.toList()));
                })
                .collect(Collectors.toList());

        // The counted total comes from the responses, which exclude pending lines. The pending
        // total is read from the entities.
        long counted = lines.stream().filter(StockTakeLineResponse::counted).count();
        long pending = s.getLines().stream().filter(StockTakeLine::isRecountPending).count();

        return new StockTakeResponse(s.getId(), s.getStatus(), s.getStartedBy(), s.getStartedAt(),
                s.getGroupId(), s.getCompletedBy(), s.getCompletedAt(),
                lines.size(), (int) counted, lines, s.getNotes(), (int) pending,
                s.getSubmittedBy(), s.getSubmittedAt(),
                s.getReviewThresholdPercent(), s.getReviewThresholdValue(),
                s.getOrderNumber(), s.getCommissionChairman(), s.getCommissionMembers(),
                s.getLocationId(), StockTakeCode.of(s),
                s.getReturnReason(), s.getReturnedBy(), s.getReturnedAt(), s.getNodeId());
    }
}
