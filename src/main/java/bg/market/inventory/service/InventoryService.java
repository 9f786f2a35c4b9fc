package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchSourceType;
import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.domain.LossCategory;
import bg.market.inventory.domain.SaleStockSettlement;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.domain.WriteOff;
import bg.market.inventory.domain.WriteOffReason;
import bg.market.inventory.dto.BatchResponse;
import bg.market.inventory.dto.DeliveryIntakeRequest;
import bg.market.inventory.dto.SaleDeductionRequest;
import bg.market.inventory.dto.SaleDeductionResponse;
import bg.market.inventory.dto.SaleReleaseRequest;
import bg.market.inventory.dto.SaleReturnRequest;
import bg.market.inventory.dto.SaleReturnSaleRequest;
import bg.market.inventory.dto.SaleReturnSaleResponse;
import bg.market.inventory.dto.StockDeductionRequest;
import bg.market.inventory.dto.StockLevelResponse;
import bg.market.inventory.dto.WriteOffRequest;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.SaleStockSettlementRepository;
import bg.market.inventory.repository.StockMovementRepository;
import bg.market.inventory.repository.WriteOffRepository;

import feign.FeignException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Business logic for stock: batch creation on delivery intake, FEFO deduction
 * on sale (earliest expiry gets sold first), and write-off handling.
 */
@Service
public class InventoryService {

    private final BatchRepository batchRepository;
    private final StockMovementRepository stockMovementRepository;
    private final WriteOffRepository writeOffRepository;
    private final ProductServiceClient productServiceClient;

    /**
     * Name of the database unique index that allows one delivery intake per
     * source line; a violation of it is answered with the batch already booked.
     */
    static final String DELIVERY_LINE_ONCE = "uq_batches_delivery_line";

    // Set when a transaction manager is available; without one, work runs directly.
    private TransactionTemplate transactions;

    public InventoryService(BatchRepository batchRepository,
                            StockMovementRepository stockMovementRepository,
                            WriteOffRepository writeOffRepository,
                            ProductServiceClient productServiceClient) {
        this.batchRepository = batchRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.writeOffRepository = writeOffRepository;
        this.productServiceClient = productServiceClient;
    }

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setTransactionManager(
            org.springframework.transaction.PlatformTransactionManager manager) {
        this.transactions = manager == null ? null : new TransactionTemplate(manager);
    }

    private <T> T inTransaction(java.util.function.Supplier<T> work) {
        // TransactionTemplate uses the default propagation, so inside an active outer transaction
        // the work joins it.
        return transactions == null ? work.get() : transactions.execute(status -> work.get());
    }

    private static final org.slf4j.Logger log =
            org.slf4j.LoggerFactory.getLogger(InventoryService.class);

    /**
     * When present, each settlement call with a revision is recorded per sale,
     * so an older revision arriving after a newer one moves nothing. Without it
     * revisions are neither checked nor stored.
     */
    private SaleStockSettlementRepository settlements;

    /**
     * Namespace half of the per-sale lock key. The other half is the sale id's hashCode.
     */
    static final int SALE_DEDUCTION_LOCK_SPACE = 23070;

    /**
     * The note passed by deductSale, and listed in PUT_BACK_NOTES.
     */
    public static final String REMOVED_AFTER_INTERRUPTION =
            "Махнато от сметката след прекъснато приключване - върнато в наличност";

    public static final String CANCELLED_AFTER_INTERRUPTION =
            "Сметката е отказана след прекъснато приключване - върнато в наличност";

    public static final String PARKED_AFTER_INTERRUPTION =
            "Сметката е задържана след прекъснато приключване - върнато в наличност";

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setSaleStockSettlementRepository(SaleStockSettlementRepository settlements) {
        this.settlements = settlements;
    }

    /**
     * Order in which a sale draws from FEFO-ordered batches: reduced (markdown)
     * lots last when {@link ReducedLots} is available, otherwise plain FEFO.
     */
    private java.util.List<Batch> saleOrder(java.util.List<Batch> fefo) {
        return reducedLots == null ? fefo : reducedLots.last(fefo);
    }

    private ReducedLots reducedLots;

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setReducedLots(ReducedLots reducedLots) {
        this.reducedLots = reducedLots;
    }

    /**
     * Books a delivery line as a new batch. A source line that was already
     * booked is answered with its existing batch instead of a second one.
     */
    public BatchResponse recordDelivery(DeliveryIntakeRequest request, String performedBy) {
        try {
            return inTransaction(() -> book(request, performedBy));
        } catch (org.springframework.dao.DataIntegrityViolationException collision) {
            // A collision on the one-intake-per-line index is answered with the
            // batch already booked for that line; anything else propagates.
            if (request.sourceLineId() == null || !isDeliveryLineOnce(collision)) {
                throw collision;
            }
            // Re-read in a new transaction, because the failed one was rolled back. If the row
            // still cannot be found, the original collision is rethrown.
            return inTransaction(() -> batchRepository
                    .findFirstBySourceLineIdAndSourceTypeOrderByCreatedAtAsc(
                            request.sourceLineId(), BatchSourceType.DELIVERY)
                    .map(booked -> alreadyBooked(booked, request))
                    .orElseThrow(() -> collision));
        }
    }

    /**
     * Whether the failure, anywhere in its cause chain, is a violation of the
     * one-intake-per-line index - by constraint name or by message.
     */
    static boolean isDeliveryLineOnce(Throwable failure) {
        // Walks the cause chain and stops where a cause is its own cause.
        for (Throwable t = failure; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof org.hibernate.exception.ConstraintViolationException cve
                    && cve.getConstraintName() != null
                    && cve.getConstraintName().contains(DELIVERY_LINE_ONCE)) {
                return true;
            }
            // Matches on the message as well, for when the constraint name is not exposed through
            // Hibernate's exception.
            if (t.getMessage() != null && t.getMessage().contains(DELIVERY_LINE_ONCE)) {
                return true;
            }
        }
        return false;
    }

    private BatchResponse book(DeliveryIntakeRequest request, String performedBy) {
        // A repeated intake usually returns here, before product-service is called. The unique
        // index catches two intakes of one line that both pass this check at the same time.
        if (request.sourceLineId() != null) {
            Optional<Batch> booked = batchRepository
                    .findFirstBySourceLineIdAndSourceTypeOrderByCreatedAtAsc(
                            request.sourceLineId(), BatchSourceType.DELIVERY);
            if (booked.isPresent()) {
                return alreadyBooked(booked.get(), request);
            }
        }
        verifyArticleExists(request.articleId());
        java.util.UUID location = Locations.resolve(request.locationId());
        // Received and remaining start equal, and the delivery date defaults to now. The source is
        // DIRECT only when the request has neither a document id nor a non-blank document number.
        // The lookup above finds DELIVERY batches only.
        Batch batch = Batch.builder()
                .articleId(request.articleId())
                .locationId(location)
                .batchNumber(request.batchNumber())
                .supplierId(request.supplierId())
                .supplierBatchReference(request.supplierBatchReference())
                .producerName(request.producerName())
                .producerLocation(request.producerLocation())
                .countryOfOrigin(request.countryOfOrigin())
                .purchasePrice(request.purchasePrice())
                .receivedQuantity(request.quantity())
                .remainingQuantity(request.quantity())
                .deliveryDate(request.deliveryDate() != null
                        ? request.deliveryDate() : java.time.Instant.now())
                .expiryDate(request.expiryDate())
                .status(BatchStatus.ACTIVE)
                .sourceType(request.sourceDocumentId() == null
                        && !hasText(request.sourceDocumentNumber())
                        ? BatchSourceType.DIRECT : BatchSourceType.DELIVERY)
                .sourceDocumentId(request.sourceDocumentId())
                .sourceDocumentNumber(trimToNull(request.sourceDocumentNumber()))
                .sourceLineId(request.sourceLineId())
                .build();
        Batch saved = batchRepository.save(batch);
        // Flush so a unique-index violation surfaces before the movement is written.
        batchRepository.flush();
        // The movement reference is the trimmed document number, or "delivery" when there is none.
        recordMovement(saved.getArticleId(), saved.getId(), StockMovementType.DELIVERY,
                request.quantity(),
                hasText(request.sourceDocumentNumber()) ? request.sourceDocumentNumber().trim()
                        : "delivery", null, performedBy, location);
        return toResponse(saved);
    }

    /**
     * Answer for a source line that is already booked: the same article and
     * quantity re-acknowledge the existing batch, anything else is refused.
     */
    private BatchResponse alreadyBooked(Batch booked, DeliveryIntakeRequest request) {
        // compareTo ignores scale, so 5 and 5.000 count as the same quantity. A null quantity on
        // either side never matches.
        boolean same = booked.getArticleId().equals(request.articleId())
                && booked.getReceivedQuantity() != null && request.quantity() != null
                && booked.getReceivedQuantity().compareTo(request.quantity()) == 0;
        if (!same) {
            throw new IllegalStateException("Този ред на документ "
                    + (booked.getSourceDocumentNumber() == null ? ""
                            : "№ " + booked.getSourceDocumentNumber() + " ")
                    + "вече е заприходен (партида " + booked.getBatchNumber()
                    + ", количество "
                    + (booked.getReceivedQuantity() == null ? "?"
                            : booked.getReceivedQuantity().stripTrailingZeros().toPlainString())
                    + ") - с друга стока или друго количество не се заприходява втори път. "
                    + "Поправи реда така, както е заприходен, или коригирай наличността с инвентаризация.");
        }
        // Re-acknowledging writes no movement and changes no quantity.
        return toResponse(booked);
    }

    /**
     * Asks product-service whether the article exists; an unknown article is
     * reported as {@code NoSuchElementException}.
     */
    private void verifyArticleExists(java.util.UUID articleId) {
        try {
            // Only NotFound is turned into NoSuchElementException. Other Feign failures propagate
            // and the intake fails.
            productServiceClient.getById(articleId);
        } catch (FeignException.NotFound ex) {
            throw new java.util.NoSuchElementException(
                    "Артикул с ID " + articleId + " не съществува в product-service. "
                    + "Провери баркода/номера или създай нов артикул, преди да "
                    + "заприходиш доставка.");
        }
    }

    /**
     * The article's recipe from product-service; an article it does not know
     * reads as a recipe with no lines.
     */
    public List<ProductServiceClient.RecipeLineView> recipeOfArticle(java.util.UUID articleId) {
        return recipeOf(articleId);
    }

    public ProductServiceClient.ProductView requireArticle(java.util.UUID articleId) {
        try {
            // Only NotFound is translated. Other Feign failures propagate.
            return productServiceClient.getById(articleId);
        } catch (FeignException.NotFound ex) {
            throw new java.util.NoSuchElementException(
                    "Артикул с ID " + articleId + " не съществува в product-service.");
        }
    }

    @Transactional(readOnly = true)
    public StockLevelResponse getStockLevel(java.util.UUID articleId) {
        return stockLevel(articleId,
                batchRepository.findByArticleIdAndStatusOrderByExpiryDateAsc(
                        articleId, BatchStatus.ACTIVE));
    }

    /**
     * Stock of one location; a location without stock gives an empty answer,
     * not an error.
     */
    @Transactional(readOnly = true)
    public StockLevelResponse getStockLevel(java.util.UUID articleId, java.util.UUID locationId) {
        // Without a location, the stock of all locations.
        if (locationId == null) {
            return getStockLevel(articleId);
        }
        return stockLevel(articleId, batchRepository.findByArticleIdAndLocationIdAndStatusOrderByExpiryDateAsc(
                articleId, locationId, BatchStatus.ACTIVE));
    }

    private StockLevelResponse stockLevel(java.util.UUID articleId, List<Batch> activeBatches) {
        // ACTIVE batches include backorder batches with negative remaining. Example: a lot with 10
        // and a backorder of -3 give a total of 7.
        BigDecimal total = activeBatches.stream()
                .map(Batch::getRemainingQuantity)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Stock per location comes from the same batches as the total, so the
        // two always agree.
        Map<java.util.UUID, BigDecimal> perLocation = new java.util.LinkedHashMap<>();
        for (Batch batch : activeBatches) {
            perLocation.merge(batch.getLocationId(), batch.getRemainingQuantity(), BigDecimal::add);
        }
        List<StockLevelResponse.LocationLevel> byLocation = new java.util.ArrayList<>();
        for (Map.Entry<java.util.UUID, BigDecimal> e : perLocation.entrySet()) {
            byLocation.add(new StockLevelResponse.LocationLevel(e.getKey(), e.getValue()));
        }
        return new StockLevelResponse(articleId, total,
                activeBatches.stream().map(this::toResponse).collect(Collectors.toList()),
                byLocation);
    }

    /**
     * Deducts stock for a sale. When the article has a recipe, what its own
     * stock cannot cover is deducted from the recipe's ingredients.
     */
    @Transactional
    public Deduction deductStock(StockDeductionRequest request, String performedBy) {
        return deductStock(request, performedBy, recipeOf(request.articleId()));
    }

    /**
     * The deduction itself, with the recipe already supplied by the caller.
     */
    private Deduction deductStock(StockDeductionRequest request, String performedBy,
                                  List<ProductServiceClient.RecipeLineView> recipe) {
        java.util.UUID location = Locations.resolve(request.locationId());
        // A named lot is used only for articles without a recipe. With a recipe, batchId is not
        // read.
        if (recipe.isEmpty()) {
            // A named lot is sold only from that lot; what it cannot cover is
            // booked as a backorder rather than taken from other lots.
            if (request.batchId() != null) {
                return deductFromLot(request.articleId(), request.quantity(), request.batchId(),
                        request.reference(), performedBy, location);
            }
            return deductByFefo(request.articleId(), request.quantity(),
                    StockMovementType.SALE, request.reference(), performedBy, location);
        }
        // Stock of the article itself is sold first; only the rest is drawn
        // from the recipe's ingredients.
        java.util.List<Batch> produced = saleOrder(lockActiveBatches(request.articleId(), location));
        // Negative backorder batches are left out of on-hand, so they never reduce what the
        // article's own stock can cover. Example: batches of 4 and -2, sale of 6: 4 come from the
        // article itself and 2 from the recipe. Each ingredient line then deducts 2 × its
        // quantity.
        BigDecimal onHand = produced.stream().map(Batch::getRemainingQuantity)
                .filter(q -> q.signum() > 0)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Never more than the positive stock on hand, so this part does not normally create a
        // backorder.
        BigDecimal fromProduced = request.quantity().min(onHand);
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal backordered = BigDecimal.ZERO;
        if (fromProduced.signum() > 0) {
            Deduction d = deductFromLockedBatches(request.articleId(), fromProduced, produced,
                    StockMovementType.SALE, request.reference(), performedBy, location);
            cost = cost.add(d.costOfBatches());
            backordered = backordered.add(d.backordered());
        }
        BigDecimal fromRecipe = request.quantity().subtract(fromProduced);
        if (fromRecipe.signum() <= 0) {
            return new Deduction(cost, backordered);
        }
        for (ProductServiceClient.RecipeLineView line : recipe) {
            Deduction d = deductByFefo(line.ingredientArticleId(),
                    fromRecipe.multiply(line.quantity()),
                    StockMovementType.SALE, request.reference(), performedBy, location);
            cost = cost.add(d.costOfBatches());
            backordered = backordered.add(d.backordered());
        }
        return new Deduction(cost, backordered);
    }

    /**
     * Settles the stock of a whole sale. A repeated call for the same sale is
     * reconciled against what was already deducted instead of deducting again.
     */
    @Transactional
    public SaleDeductionResponse deductSale(SaleDeductionRequest request, String performedBy) {
        // Lines dropped from the sale since the last settlement are put back with this note.
        return settleSale(request.saleId(), request.locationId(), request.lines(),
                request.revision(), REMOVED_AFTER_INTERRUPTION, performedBy);
    }

    /**
     * Notes written on the movements that put back the stock of an interrupted sale.
     */
    public static final java.util.List<String> PUT_BACK_NOTES = java.util.List.of(
            REMOVED_AFTER_INTERRUPTION, CANCELLED_AFTER_INTERRUPTION, PARKED_AFTER_INTERRUPTION);

    /**
     * Puts back everything a sale deducted, for a sale that was cancelled or
     * parked: it is settled with no lines.
     */
    @Transactional
    public SaleDeductionResponse releaseSale(SaleReleaseRequest request, String performedBy) {
        // With no lines, a sale that never deducted anything moves nothing: the first-settlement
        // branch loops over zero lines. The note differs only by the parked flag.
        return settleSale(request.saleId(), request.locationId(), List.of(), request.revision(),
                request.parked() ? PARKED_AFTER_INTERRUPTION : CANCELLED_AFTER_INTERRUPTION,
                performedBy);
    }

    /**
     * How long a settled revision makes older calls for the same sale move nothing.
     */
    static final java.time.Duration SUPERSEDES_FOR = java.time.Duration.ofHours(1);

    /**
     * Settlements older than this are deleted.
     */
    static final java.time.Duration KEEP_SETTLEMENTS_FOR = java.time.Duration.ofDays(1);

    /**
     * Maximum number of old settlements deleted per call.
     */
    static final int SETTLEMENT_CLEANUP_BATCH = 100;

    public static final String MARKDOWN_OVER_LOT =
            "Продадено със стикер „Намаление“ над остатъка на партидата му - на минус, "
            + "не от другите партиди; проверете";

    private SaleDeductionResponse settleSale(java.util.UUID saleId, java.util.UUID locationId,
                                             List<SaleDeductionRequest.Line> lines, Long revision,
                                             String returnNote,
                                             String performedBy) {
        // The sale id string is the reference for every SALE and SALE_RETURN movement of this
        // sale. It is also the document id of the backorder and return batches made for it.
        String reference = saleId.toString();
        java.util.UUID location = Locations.resolve(locationId);
        // One settlement of a given sale at a time.
        stockMovementRepository.lockSaleDeduction(SALE_DEDUCTION_LOCK_SPACE, saleId.hashCode());
        if (revision != null && settlements != null) {
            java.time.Instant now = java.time.Instant.now();
            final SaleStockSettlement newest = settlements.findById(saleId).orElse(null);
            // An older call is dropped only while the newer revision is recent. Example: revision
            // 5 settled ten minutes ago makes a call with revision 4 move nothing. The same call
            // two hours later is settled normally. An equal revision is not older and goes on to
            // be reconciled.
            if (newest != null && revision < newest.getRevision()
                    && newest.getSettledAt() != null
                    && newest.getSettledAt().isAfter(now.minus(SUPERSEDES_FOR))) {
                // A recently settled newer revision wins over this older call.
                log.warn("Sale {}: a call with revision {} arrived after revision {} was "
                        + "settled ({}) - nothing moved", saleId, revision,
                        newest.getRevision(), newest.getSettledAt());
                // Answered with no line costs and the newer revision. No movement, lock on batches
                // or settlement record is written.
                return new SaleDeductionResponse(saleId, true, List.of(), true, newest.getRevision());
            }
            // Recorded before anything moves and inside the same transaction. A failure later in
            // the settlement therefore rolls this record back too. Revisions are stored only when
            // both the revision and the repository are present.
            settlements.record(saleId, revision, now);
            settlements.deleteSettledBefore(now.minus(KEEP_SETTLEMENTS_FOR),
                    saleId, SETTLEMENT_CLEANUP_BATCH);
        }
        // Recipes are fetched before any batch row is locked.
        Map<java.util.UUID, List<ProductServiceClient.RecipeLineView>> recipes = new java.util.LinkedHashMap<>();
        for (SaleDeductionRequest.Line line : lines) {
            recipes.computeIfAbsent(line.articleId(), this::recipeOf);
        }
        // Every batch row the settlement may touch is locked up front, in one order.
        lockInOneOrder(recipes, location);
        List<StockMovement> recorded = stockMovementRepository
                .findByReferenceAndMovementType(reference, StockMovementType.SALE);
        if (recorded == null || recorded.isEmpty()) {
            List<SaleDeductionResponse.LineCost> costs = new java.util.ArrayList<>();
            for (SaleDeductionRequest.Line line : lines) {
                Deduction d = deductStock(new StockDeductionRequest(line.articleId(), line.quantity(),
                        reference, location, line.batchId()), performedBy, recipes.get(line.articleId()));
                costs.add(new SaleDeductionResponse.LineCost(line.lineId(),
                        d.costOfBatches(), d.backordered()));
            }
            return new SaleDeductionResponse(saleId, false, costs);
        }
        // Quantities already returned for this sale, per article.
        Map<java.util.UUID, BigDecimal> putBack = new java.util.LinkedHashMap<>();
        // Every put-back writes a SALE_RETURN movement under this same reference. A later
        // settlement therefore sees earlier put-backs, and earlier returns, in this sum and does
        // not put the same goods back twice.
        List<StockMovement> returned = stockMovementRepository
                .findByReferenceAndMovementType(reference, StockMovementType.SALE_RETURN);
        for (StockMovement m : returned == null ? List.<StockMovement>of() : returned) {
            if (m.getArticleId() != null && m.getQuantity() != null) {
                putBack.merge(m.getArticleId(), m.getQuantity(), BigDecimal::add);
            }
        }
        // Costs and shortfalls are planned against what was already drawn and put back, so a
        // repeated call moves only the difference.
        SaleDeductionReplay.Plan plan = SaleDeductionReplay.plan(
                lines, recipes, drawsOf(recorded), putBack);
        List<SaleDeductionResponse.LineCost> costs = new java.util.ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            SaleDeductionRequest.Line line = lines.get(i);
            // plan.lines() is read by the same index as lines, so the plan must hold one entry per
            // request line, in the same order.
            SaleDeductionReplay.LinePlan linePlan = plan.lines().get(i);
            BigDecimal cost = linePlan.cost();
            BigDecimal backordered = linePlan.backordered();
            // A line with nothing recorded yet is deducted in full, with the recipe fetched
            // earlier.
            if (linePlan.untouched()) {
                Deduction d = deductStock(new StockDeductionRequest(line.articleId(), line.quantity(),
                        reference, location, line.batchId()), performedBy, recipes.get(line.articleId()));
                cost = cost.add(d.costOfBatches());
                backordered = backordered.add(d.backordered());
            } else {
                for (SaleDeductionReplay.Shortfall shortfall : linePlan.shortfalls()) {
                    Deduction d;
                    // A line sold from a named lot takes its own article's
                    // shortfall from that lot; everything else is drawn by FEFO.
                    if (line.batchId() != null && shortfall.articleId().equals(line.articleId())) {
                        d = deductFromLot(shortfall.articleId(), shortfall.quantity(), line.batchId(),
                                reference, performedBy, location);
                    } else {
                        d = deductByFefo(shortfall.articleId(), shortfall.quantity(),
                                StockMovementType.SALE, reference, performedBy, location);
                    }
                    cost = cost.add(d.costOfBatches());
                    backordered = backordered.add(d.backordered());
                }
            }
            costs.add(new SaleDeductionResponse.LineCost(line.lineId(), cost, backordered));
        }
        // Put-backs run after every line's deductions are booked.
        for (SaleDeductionReplay.PutBack part : plan.putBacks()) {
            putBack(part, reference, returnNote, performedBy, location);
        }
        return new SaleDeductionResponse(saleId, true, costs);
    }

    /** Returns one part of a sale to stock - see {@link SaleDeductionReplay.PutBack}. */
    private void putBack(SaleDeductionReplay.PutBack part, String reference, String note,
                         String performedBy, java.util.UUID location) {
        // A backorder draw, or one with no known lot, goes back as a plain return batch priced at
        // zero.
        if (part.backorder() || part.batchId() == null) {
            returnToStock(part.articleId(), part.quantity(), reference, note, performedBy, location);
            return;
        }
        // Goods sold from a stickered (reduced) lot go back into that same lot.
        if (reducedLots != null && reducedLots.stickered(part.batchId())) {
            // Locked for update, and reused only when it is the same article and ACTIVE or
            // DEPLETED. Otherwise a new return batch is created below.
            Batch stickered = batchRepository.findByIdForUpdate(part.batchId())
                    .filter(b -> part.articleId().equals(b.getArticleId()))
                    .filter(b -> b.getStatus() == BatchStatus.ACTIVE || b.getStatus() == BatchStatus.DEPLETED)
                    .orElse(null);
            if (stickered != null) {
                // addToBatch recomputes the status from the new quantity, so a DEPLETED stickered
                // lot becomes ACTIVE again.
                addToBatch(stickered, part.quantity(), StockMovementType.SALE_RETURN,
                        reference, note, performedBy);
                return;
            }
        }
        // Otherwise a new return batch carrying the sold lot's price and expiry.
        Batch returnBatch = Batch.builder()
                .articleId(part.articleId())
                .locationId(location)
                .batchNumber("SALE-RETURN-" + java.time.Instant.now().toEpochMilli())
                .purchasePrice(part.unitPrice() == null ? BigDecimal.ZERO : part.unitPrice())
                .expiryDate(part.expiry())
                .receivedQuantity(part.quantity())
                .remainingQuantity(part.quantity())
                .deliveryDate(java.time.Instant.now())
                .status(BatchStatus.ACTIVE)
                .sourceType(BatchSourceType.SALE_RETURN)
                .sourceDocumentId(uuidOrNull(reference))
                .originBatchId(part.batchId())
                .build();
        Batch saved = batchRepository.save(returnBatch);
        recordMovement(part.articleId(), saved.getId(), StockMovementType.SALE_RETURN,
                part.quantity(), reference, note, performedBy, location);
    }

    /**
     * Locks the active batches of every article and ingredient a settlement may
     * touch, in sorted article order, so concurrent settlements do not deadlock.
     */
    private void lockInOneOrder(Map<java.util.UUID, List<ProductServiceClient.RecipeLineView>> recipes,
                                java.util.UUID location) {
        // TreeSet orders by UUID.compareTo. Ingredient lines with a null article id are skipped.
        java.util.SortedSet<java.util.UUID> articles = new java.util.TreeSet<>();
        recipes.forEach((articleId, recipe) -> {
            articles.add(articleId);
            for (ProductServiceClient.RecipeLineView ingredient : recipe) {
                if (ingredient.ingredientArticleId() != null) {
                    articles.add(ingredient.ingredientArticleId());
                }
            }
        });
        for (java.util.UUID articleId : articles) {
            lockActiveBatches(articleId, location);
        }
    }

    /**
     * The recorded sale movements as draws, joined with the price, expiry and
     * delivery date of the batch each was taken from; a draw from a backorder
     * batch is marked as such.
     */
    private List<SaleDeductionReplay.Draw> drawsOf(List<StockMovement> recorded) {
        // All batches are fetched in one findAllById call. A movement without a batch id gets no
        // batch.
        List<java.util.UUID> batchIds = recorded.stream()
                .map(StockMovement::getBatchId).filter(java.util.Objects::nonNull)
                .distinct().toList();
        Map<java.util.UUID, Batch> batches = new java.util.LinkedHashMap<>();
        if (!batchIds.isEmpty()) {
            for (Batch batch : batchRepository.findAllById(batchIds)) {
                batches.put(batch.getId(), batch);
            }
        }
        List<SaleDeductionReplay.Draw> draws = new java.util.ArrayList<>();
        for (StockMovement m : recorded) {
            Batch batch = m.getBatchId() == null ? null : batches.get(m.getBatchId());
            // A backorder lot is recognised by its source type or by the "BACKORDER-" number
            // prefix. singleLotSoldFrom uses the same rule.
            boolean backorder = batch != null
                    && (batch.getSourceType() == BatchSourceType.BACKORDER
                            || batch.getBatchNumber() != null
                                    && batch.getBatchNumber().startsWith("BACKORDER-"));
            draws.add(new SaleDeductionReplay.Draw(m.getArticleId(), m.getQuantity(),
                    batch == null ? BigDecimal.ZERO : batch.getPurchasePrice(),
                    backorder,
                    batch == null ? null : batch.getExpiryDate(),
                    batch == null ? null : batch.getDeliveryDate(),
                    m.getBatchId()));
        }
        return draws;
    }

    /**
     * The article's recipe from product-service; empty when there is none or
     * the article is unknown.
     */
    private List<ProductServiceClient.RecipeLineView> recipeOf(java.util.UUID articleId) {
        try {
            List<ProductServiceClient.RecipeLineView> recipe = productServiceClient.getRecipe(
                    articleId);
            return recipe == null ? List.of() : recipe;
        } catch (FeignException.NotFound ex) {
            return List.of();
        }
    }

    private Deduction deductByFefo(java.util.UUID articleId, BigDecimal quantity,
                                   StockMovementType movementType, String reference,
                                   String performedBy, java.util.UUID locationId) {
        List<Batch> lots = lockActiveBatches(articleId, locationId);
        // The reduced-lot ordering applies only to SALE movements. Other movement types take the
        // locked order as given.
        return deductFromLockedBatches(articleId, quantity,
                movementType == StockMovementType.SALE ? saleOrder(lots) : lots,
                movementType, reference, performedBy, locationId);
    }

    /**
     * Deducts only from the named lot. What the lot does not cover is booked
     * as a backorder, not taken from other lots.
     */
    private Deduction deductFromLot(java.util.UUID articleId, BigDecimal quantity,
                                    java.util.UUID batchId, String reference, String performedBy,
                                    java.util.UUID location) {
        // locks every active batch of the article, even though at most one is
        // kept: the named lot must not change between this lookup and the
        // deduction - see PreferredLot
        List<Batch> lot = PreferredLot.only(lockActiveBatches(articleId, location), batchId);
        // A negative remaining on the named lot counts as zero. Example: the lot holds 3 and the
        // sale is 5. Then 3 come from the lot and 2 are booked as a backorder with the markdown
        // note.
        BigDecimal available = lot.isEmpty() ? BigDecimal.ZERO
                : lot.get(0).getRemainingQuantity().max(BigDecimal.ZERO);
        BigDecimal fromLot = quantity.min(available);
        BigDecimal cost = BigDecimal.ZERO;
        if (fromLot.signum() > 0) {
            cost = deductFromLockedBatches(articleId, fromLot, lot,
                    StockMovementType.SALE, reference, performedBy, location).costOfBatches();
        }
        BigDecimal excess = quantity.subtract(fromLot);
        if (excess.signum() > 0) {
            log.warn("Sale {}: {} of article {} over its markdown lot {} - on "
                            + "backorder, not from other lots",
                    reference, excess, articleId, batchId);
            recordBackorder(articleId, excess, StockMovementType.SALE, reference,
                    performedBy, Locations.resolve(location), MARKDOWN_OVER_LOT);
        }
        return new Deduction(cost, excess.signum() > 0 ? excess : BigDecimal.ZERO);
    }

    public java.util.List<Batch> lockActiveBatches(java.util.UUID articleId, java.util.UUID locationId) {
        return batchRepository.findByArticleIdAndLocationIdAndStatusForUpdate(
                articleId, Locations.resolve(locationId), BatchStatus.ACTIVE);
    }

    /**
     * Cost of the stock taken from batches, and the quantity booked as backorder.
     */
    public record Deduction(BigDecimal costOfBatches, BigDecimal backordered) {}

    public Deduction deductFromLockedBatches(java.util.UUID articleId, BigDecimal quantity,
                                        List<Batch> lockedActiveBatches, StockMovementType movementType,
                                        String reference, String performedBy, java.util.UUID locationId) {
        return deductFromLockedBatches(articleId, quantity, lockedActiveBatches, movementType,
                reference, null, performedBy, locationId);
    }

    /**
     * Takes up to {@code quantity} from {@code lockedActiveBatches} in the order
     * given; the batches must already be locked in the current transaction.
     */
    public Deduction deductFromLockedBatches(java.util.UUID articleId, BigDecimal quantity,
                                        List<Batch> lockedActiveBatches, StockMovementType movementType,
                                        String reference, String note, String performedBy, java.util.UUID locationId) {
        BigDecimal remainingToDeduct = quantity;
        BigDecimal cost = BigDecimal.ZERO;

        for (Batch batch : lockedActiveBatches) {
            if (remainingToDeduct.signum() <= 0) break;

            BigDecimal takeFromBatch = batch.getRemainingQuantity().min(remainingToDeduct);
            // Skips empty batches and backorder batches, whose negative remaining makes the
            // minimum negative.
            if (takeFromBatch.signum() <= 0) continue;

            batch.setRemainingQuantity(batch.getRemainingQuantity().subtract(takeFromBatch));
            // A batch that reaches zero is DEPLETED but stays in the list. Later passes skip it
            // through the signum check above.
            if (batch.getRemainingQuantity().signum() == 0) {
                batch.setStatus(BatchStatus.DEPLETED);
            }
            batchRepository.save(batch);

            // The movement is booked at the batch's own location.
            recordMovement(articleId, batch.getId(), movementType, takeFromBatch,
                    reference, note, performedBy, batch.getLocationId());

            // A null purchase price counts as zero cost.
            cost = cost.add(takeFromBatch.multiply(
                    batch.getPurchasePrice() == null ? BigDecimal.ZERO : batch.getPurchasePrice()));
            remainingToDeduct = remainingToDeduct.subtract(takeFromBatch);
        }

        // Whatever the batches could not cover is booked as a backorder.
        if (remainingToDeduct.signum() > 0) {
            // The shortfall is booked at the requested location. The draws above are booked at
            // each batch's own location.
            recordBackorder(articleId, remainingToDeduct, movementType, reference,
                    performedBy, Locations.resolve(locationId));
        }

        return new Deduction(cost, remainingToDeduct.signum() > 0
                ? remainingToDeduct : BigDecimal.ZERO);
    }

    private void recordBackorder(java.util.UUID articleId, BigDecimal shortfallQuantity,
                                 StockMovementType movementType, String reference,
                                 String performedBy, java.util.UUID locationId) {
        recordBackorder(articleId, shortfallQuantity, movementType, reference,
                performedBy, locationId,
                "Продадено на минус - стоката е получена, но все още не е заприходена"
                + " в системата");
    }

    /**
     * Books a shortfall as a backorder batch with negative remaining quantity,
     * together with its movement.
     */
    private void recordBackorder(java.util.UUID articleId, BigDecimal shortfallQuantity,
                                 StockMovementType movementType, String reference,
                                 String performedBy, java.util.UUID locationId, String note) {
        // A shortfall becomes an ACTIVE batch with negative remaining quantity, zero price and
        // zero received. For example, a sale 2 short gives remaining -2. Because it stays ACTIVE,
        // it is locked with the article's batches and lowers the stock level total.
        // sourceDocumentId is set only when the reference parses as a UUID, such as a sale id.
        Batch backorderBatch = Batch.builder()
                .articleId(articleId)
                .locationId(locationId)
                .batchNumber("BACKORDER-" + java.time.Instant.now().toEpochMilli())
                .purchasePrice(BigDecimal.ZERO)
                .receivedQuantity(BigDecimal.ZERO)
                .remainingQuantity(shortfallQuantity.negate())
                .deliveryDate(java.time.Instant.now())
                .status(BatchStatus.ACTIVE)
                .sourceType(BatchSourceType.BACKORDER)
                .sourceDocumentId(uuidOrNull(reference))
                .build();
        Batch saved = batchRepository.save(backorderBatch);
        recordMovement(articleId, saved.getId(), movementType, shortfallQuantity,
                reference, note, performedBy, locationId);
    }

    /**
     * Returns sold goods to stock. When the lot they were sold from is known,
     * they go back with that lot's price and expiry; otherwise into a new
     * return batch - of the recipe's ingredients when the article has a recipe
     * and no batches of its own at the location.
     */
    @Transactional
    public void recordSaleReturn(SaleReturnRequest request, String performedBy) {
        java.util.UUID location = Locations.resolve(request.locationId());
        // Read without a lock, and used only when the lot belongs to the returned article.
        Batch soldFrom = request.batchId() == null ? null
                : batchRepository.findById(request.batchId())
                        .filter(b -> request.articleId().equals(b.getArticleId()))
                        .orElse(null);
        if (soldFrom != null) {
            // The goods go back through putBack as a non-backorder part carrying the lot's price
            // and expiry. No return note is written.
            putBack(new SaleDeductionReplay.PutBack(request.articleId(), request.quantity(),
                    soldFrom.getId(), soldFrom.getPurchasePrice(), soldFrom.getExpiryDate(),
                    false), request.reference(), null, performedBy, location);
            return;
        }
        List<ProductServiceClient.RecipeLineView> recipe = recipeOf(request.articleId());
        // The ingredients are returned only when the article has a recipe and no batch of its own,
        // in any status, at the location.
        if (recipe.isEmpty() || batchRepository.existsByArticleIdAndLocationId(request.articleId(), location)) {
            returnToStock(request.articleId(), request.quantity(),
                    request.reference(), performedBy, location);
            return;
        }

        for (ProductServiceClient.RecipeLineView line : recipe) {
            // Example: returning 2 of an article whose recipe line is 0.5 returns 1.0 of that
            // ingredient.
            returnToStock(line.ingredientArticleId(), request.quantity().multiply(line.quantity()),
                    request.reference(), performedBy, location);
        }
    }

    /**
     * Returns a whole sale in one transaction. The sale is locked before the
     * check for an earlier return, so a second return of the same sale books
     * nothing.
     */
    @Transactional
    public SaleReturnSaleResponse returnSale(SaleReturnSaleRequest request, String performedBy) {
        stockMovementRepository.lockSaleDeduction(SALE_DEDUCTION_LOCK_SPACE,
                request.saleId().hashCode());
        // Checked only after the lock, so a concurrent second return of the same sale sees the
        // first one's movements.
        if (SaleReturnService.alreadyReturned(stockMovementRepository, request.saleId().toString())) {
            return SaleReturnService.answer(request, true);
        }
        for (SaleReturnSaleRequest.Line line : request.lines()) {
            recordSaleReturn(SaleReturnService.asLineReturn(request, line), performedBy);
        }
        return SaleReturnService.answer(request, false);
    }

    private void returnToStock(java.util.UUID articleId, BigDecimal quantity,
                               String reference, String performedBy, java.util.UUID locationId) {
        returnToStock(articleId, quantity, reference, null, performedBy, locationId);
    }

    private void returnToStock(java.util.UUID articleId, BigDecimal quantity, String reference,
                               String note, String performedBy, java.util.UUID locationId) {
        // Goods returned this way carry a zero purchase price.
        Batch returnBatch = Batch.builder()
                .articleId(articleId)
                .locationId(locationId)
                .batchNumber("SALE-RETURN-" + java.time.Instant.now().toEpochMilli())
                .purchasePrice(BigDecimal.ZERO)
                .receivedQuantity(quantity)
                .remainingQuantity(quantity)
                .deliveryDate(java.time.Instant.now())
                .status(BatchStatus.ACTIVE)
                .sourceType(BatchSourceType.SALE_RETURN)
                .sourceDocumentId(uuidOrNull(reference))
                // the lot the goods were sold from, when the sale used exactly one
                .originBatchId(singleLotSoldFrom(articleId, reference))
                .build();
        Batch saved = batchRepository.save(returnBatch);
        recordMovement(articleId, saved.getId(), StockMovementType.SALE_RETURN,
                quantity, reference, note, performedBy, locationId);
    }

    /**
     * Records a write-off and removes the quantity from one batch only. The
     * article's VAT rate is read before the transaction; the batch update, the
     * write-off record and the movement run in one transaction.
     */
    public void writeOff(WriteOffRequest request, String performedBy) {
        // When the category does not parse, the reason comes from the request instead.
        LossCategory category = LossCategory.parse(request.category());
        // Only categories that are write-off choices may take stock out.
        if (category != null && !category.writeOffChoice()) {
            throw new IllegalArgumentException("„" + category.label()
                    + "“ не е причина за брак.");
        }
        // The VAT rate is optional: when it cannot be read, the write-off is
        // recorded without it.
        WriteOffReason reason = category != null ? category.legacyReason() : request.reason();
        // Read before the transaction, so the remote call is not made while the batch row is
        // locked. Any runtime failure there just leaves the rate null.
        BigDecimal vatPercent = articleVatPercent(request.articleId());
        inTransaction(() -> {
            writeOffLocked(request, performedBy, category, reason, vatPercent);
            return null;
        });
    }

    private void writeOffLocked(WriteOffRequest request, String performedBy,
                                LossCategory category, WriteOffReason reason,
                                BigDecimal vatPercent) {
        Batch batch = resolveBatchForWriteOff(request);
        // A write-off never takes a batch below zero.
        if (batch.getRemainingQuantity().compareTo(request.quantity()) < 0) {
            throw new IllegalArgumentException("Партидата разполага само с "
                    + batch.getRemainingQuantity() + ", не може да се бракуват "
                    + request.quantity());
        }

        batch.setRemainingQuantity(batch.getRemainingQuantity().subtract(request.quantity()));
        if (batch.getRemainingQuantity().signum() == 0) {
            // Reaching zero marks the batch WRITTEN_OFF, not DEPLETED.
            batch.setStatus(BatchStatus.WRITTEN_OFF);
        }
        batchRepository.save(batch);

        writeOffRepository.save(WriteOff.builder()
                .articleId(request.articleId())
                .locationId(batch.getLocationId())
                .batchId(batch.getId())
                .quantity(request.quantity())
                .reason(reason)
                .notes(request.notes())
                .performedBy(performedBy)
                .reference(trimToNull(request.reference()))
                .disposalMethod(request.disposalMethod())
                // only a positive purchase price is a known unit cost
                .unitCost(batch.getPurchasePrice() != null && batch.getPurchasePrice().signum() > 0
                        ? batch.getPurchasePrice() : null)
                .vatPercent(vatPercent)
                .category(category == null ? null : category.name())
                .build());

        recordMovement(request.articleId(), batch.getId(), StockMovementType.WRITE_OFF,
                request.quantity(),
                trimToNull(request.reference()), "Брак: " + reason, performedBy, batch.getLocationId());
    }

    /**
     * The article's VAT percent, or null when product-service cannot answer.
     */
    private BigDecimal articleVatPercent(java.util.UUID articleId) {
        try {
            ProductServiceClient.ProductView article = productServiceClient.getById(articleId);
            return article == null ? null : article.vatPercent();
        } catch (RuntimeException unavailable) {
            log.warn("No VAT rate for the write-off of {}: {}", articleId, unavailable.toString());
            return null;
        }
    }

    /**
     * The batch to write off: the one named by the request, locked; without a
     * batch id, the first active batch of the article at the location.
     */
    private Batch resolveBatchForWriteOff(WriteOffRequest request) {
        if (request.batchId() != null) {
            return batchRepository.findByIdForUpdate(request.batchId())
                    .orElseThrow(() -> new java.util.NoSuchElementException(
                            "Партидата не е намерена: " + request.batchId()));
        }
        // Locks every active batch of the article at the location and writes off from the first
        // one the query returns.
        return lockActiveBatches(request.articleId(), request.locationId()).stream().findFirst()
                .orElseThrow(() -> new java.util.NoSuchElementException(
                        "Няма активна партида за бракуване на артикул: " + request.articleId()));
    }

    /**
     * Books a stock-take correction as a new batch with its movement.
     *
     * @return the saved correction batch
     */
    public Batch createCorrectionBatch(java.util.UUID articleId, BigDecimal quantity,
                            StockMovementType movementType, String reference, String note,
                            String performedBy, java.util.UUID locationId) {
        java.util.UUID location = Locations.resolve(locationId);
        // A stock-take correction carries a zero purchase price and is booked at the resolved
        // location.
        Batch adjustmentBatch = Batch.builder()
                .articleId(articleId)
                .locationId(location)
                .batchNumber("STOCKTAKE-ADJ-" + java.time.Instant.now().toEpochMilli())
                .purchasePrice(BigDecimal.ZERO)
                .receivedQuantity(quantity)
                .remainingQuantity(quantity)
                .deliveryDate(java.time.Instant.now())
                .status(BatchStatus.ACTIVE)
                .sourceType(BatchSourceType.STOCK_TAKE)
                .sourceDocumentId(uuidOrNull(reference))
                .build();
        Batch saved = batchRepository.save(adjustmentBatch);
        recordMovement(articleId, saved.getId(), movementType, quantity,
                reference, note, performedBy, location);
        return saved;
    }

    public void addToBatch(Batch batch, BigDecimal quantity,
                                StockMovementType movementType, String reference, String note,
                                String performedBy) {
        batch.setRemainingQuantity(batch.getRemainingQuantity().add(quantity));
        // Zero gives DEPLETED and any other value ACTIVE, so adding to a depleted batch
        // reactivates it.
        batch.setStatus(batch.getRemainingQuantity().signum() == 0
                ? BatchStatus.DEPLETED : BatchStatus.ACTIVE);
        batchRepository.save(batch);
        recordMovement(batch.getArticleId(), batch.getId(), movementType, quantity,
                reference, note, performedBy, batch.getLocationId());
    }

    public void recordMovement(java.util.UUID articleId, java.util.UUID batchId, StockMovementType type,
                               BigDecimal quantity, String reference, String note, String performedBy,
                               java.util.UUID locationId) {
        stockMovementRepository.save(StockMovement.builder()
                .articleId(articleId)
                .locationId(Locations.resolve(locationId))
                .batchId(batchId)
                .movementType(type)
                .quantity(quantity)
                .reference(reference)
                .note(note)
                .performedBy(performedBy)
                .build());
    }

    /**
     * The single lot this article was sold from under the given sale reference,
     * or null when there is not exactly one such lot or it is a backorder lot.
     */
    private java.util.UUID singleLotSoldFrom(java.util.UUID articleId, String saleReference) {
        if (!hasText(saleReference)) { return null; }
        List<java.util.UUID> lots = stockMovementRepository
                .findByReferenceAndArticleIdAndMovementType(
                        saleReference.trim(), articleId, StockMovementType.SALE)
                .stream().map(StockMovement::getBatchId)
                .filter(java.util.Objects::nonNull).distinct().toList();
        // No lot, or several different lots, gives no origin.
        if (lots.size() != 1) { return null; }
        return batchRepository.findById(lots.get(0))
                // a backorder lot is not a real origin
                .filter(lot -> lot.getSourceType() != BatchSourceType.BACKORDER
                        && (lot.getBatchNumber() == null
                                || !lot.getBatchNumber().startsWith("BACKORDER-")))
                .map(Batch::getId)
                .orElse(null);
    }

    /**
     * The reference as a UUID, or null when it is blank or not a UUID.
     */
    static java.util.UUID uuidOrNull(String reference) {
        if (reference == null || reference.isBlank()) { return null; }
        try {
            // Sale references are sale ids and parse. Document numbers or "delivery" give null.
            return java.util.UUID.fromString(reference.trim());
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    private static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }

    private static String trimToNull(String s) {
        return hasText(s) ? s.trim() : null;
    }

    private BatchResponse toResponse(Batch b) {
        return new BatchResponse(
                b.getId(), b.getArticleId(), b.getBatchNumber(), b.getSupplierId(),
                b.getPurchasePrice(), b.getReceivedQuantity(), b.getRemainingQuantity(),
                b.getDeliveryDate(), b.getExpiryDate(), b.getStatus(), b.getLocationId());
    }
}
