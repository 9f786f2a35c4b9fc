/*
 * Produces a quantity of a composite article by consuming its recipe ingredients. It also lists
 * past production runs. `produce` first saves a PRODUCTION batch at zero price. It then deducts
 * each ingredient from locked active batches at the same location, referencing the new batch, and
 * sums the cost. Last, it writes cost per unit onto the batch and records a PRODUCTION movement.
 * Because the whole run is one transaction, an exception part-way rolls back the batch, the
 * deductions and the movement together. `history` reads PRODUCTION movements in a day range and
 * joins them with their batches and with the names of active products.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchSourceType;
import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.dto.ProductionRecordResponse;
import bg.market.inventory.dto.ProductionRequest;
import bg.market.inventory.dto.ProductionResponse;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.StockMovementRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Производство - собствен артикул: разход на суровините по рецептата и приход на партидата,
 * с която се получава. Себестойността е консумираното, разделено на произведеното.
 */
@Service
public class ProductionService {

    /** Стампът в партидния номер: дата и час в българско време. */
    private static final DateTimeFormatter BATCH_STAMP =
            DateTimeFormatter.ofPattern("ddMMyy-HHmm").withZone(ZoneId.of("Europe/Sofia"));

    private final InventoryService inventory;
    private final BatchRepository batchRepository;
    private final StockMovementRepository stockMovementRepository;
    private final ProductServiceClient productServiceClient;

    public ProductionService(InventoryService inventory,
                             BatchRepository batchRepository,
                             StockMovementRepository stockMovementRepository,
                             ProductServiceClient productServiceClient) {
        this.inventory = inventory;
        this.batchRepository = batchRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.productServiceClient = productServiceClient;
    }

    /**
     * An article with an empty recipe is rejected with IllegalArgumentException before anything is
     * saved.
     */
    @Transactional
    public ProductionResponse produce(ProductionRequest request, String producedBy) {
        ProductServiceClient.ProductView article = inventory.requireArticle(request.articleId());
        List<ProductServiceClient.RecipeLineView> recipe =
                inventory.recipeOfArticle(request.articleId());
        if (recipe.isEmpty()) {
            throw new IllegalArgumentException("„" + article.name()
                    + "“ не е съставен артикул - няма рецепта, от която да се произведе. "
                    + "Задай му рецепта в Артикули.");
        }
        // A null or blank requested number falls back to "PROD-" plus the current Sofia time in
        // ddMMyy-HHmm form, which is precise only to the minute. The chosen number also becomes
        // the batch's source document number and part of the movement reference.
        String batchNumber = request.batchNumber() != null && !request.batchNumber().isBlank()
                ? request.batchNumber().trim()
                : "PROD-" + BATCH_STAMP.format(Instant.now());
        String reference = "production " + batchNumber;
        // The one resolved location is used for the new batch, for every ingredient deduction and
        // for the final movement.
        UUID location = Locations.resolve(request.locationId());

        // Партидата на готовата продукция се отваря на нулева цена; себестойността ѝ се
        // записва след разхода на съставките.
        Batch batch = batchRepository.save(Batch.builder()
                .articleId(request.articleId())
                .locationId(location)
                .batchNumber(batchNumber)
                .purchasePrice(BigDecimal.ZERO)
                .receivedQuantity(request.quantity())
                .remainingQuantity(request.quantity())
                .deliveryDate(Instant.now())
                .expiryDate(request.expiryDate())
                .status(BatchStatus.ACTIVE)
                .sourceType(BatchSourceType.PRODUCTION)
                .sourceDocumentNumber(batchNumber)
                .build());

        // The batch id exists only after the first save, which is why the batch is saved before
        // the loop. Every consumption movement carries this id as its reference, tying it to the
        // produced batch.
        String consumedInto = batch.getId().toString();
        String consumedNote = "За партида " + batchNumber + " на „" + article.name() + "“";
        List<ProductionResponse.ConsumedIngredient> consumed = new ArrayList<>();
        BigDecimal totalCost = BigDecimal.ZERO;
        for (ProductServiceClient.RecipeLineView line : recipe) {
            ProductServiceClient.ProductView ingredient =
                    inventory.requireArticle(line.ingredientArticleId());
            // The needed amount is the produced quantity times the recipe quantity per unit,
            // rounded half-up to 3 decimals. For example, 2.5 × 0.125 = 0.3125 becomes 0.313.
            BigDecimal needed = request.quantity().multiply(line.quantity())
                    .setScale(3, RoundingMode.HALF_UP);
            // An ingredient needing zero or less is skipped. It is not deducted, adds no cost and
            // does not appear in the consumed list.
            if (needed.signum() <= 0) continue;
            // The batches are locked and then deducted inside the same transaction, so the
            // deduction works on the rows this call holds.
            List<Batch> locked = inventory.lockActiveBatches(line.ingredientArticleId(), location);
            InventoryService.Deduction deduction = inventory.deductFromLockedBatches(
                    line.ingredientArticleId(), needed, locked,
                    StockMovementType.PRODUCTION_CONSUMPTION, consumedInto, consumedNote,
                    producedBy, location);
            // Липсата се оценява по покупната цена на съставката.
            BigDecimal fallbackPrice = ingredient.purchasePrice() == null
                    ? BigDecimal.ZERO : ingredient.purchasePrice();
            // The cost is the batch cost of what was deducted plus the backordered part at the
            // fallback price. For example, 4.00 from batches plus 0.2 backordered at 5.00 gives
            // 5.00.
            BigDecimal cost = deduction.costOfBatches()
                    .add(deduction.backordered().multiply(fallbackPrice));
            // The running total stays unrounded. Only each ingredient's reported cost is rounded
            // to 2 decimals.
            totalCost = totalCost.add(cost);
            consumed.add(new ProductionResponse.ConsumedIngredient(
                    line.ingredientArticleId(), ingredient.name(), needed,
                    cost.setScale(2, RoundingMode.HALF_UP)));
        }

        // Себестойността на единица - до 4 знака.
        BigDecimal unitCost = totalCost.divide(request.quantity(), 4, RoundingMode.HALF_UP);
        // The unit cost is the total divided by the produced quantity. For example, a total of
        // 10.00 over 3 units gives 3.3333. A zero quantity makes the division throw
        // ArithmeticException.
        batch.setPurchasePrice(unitCost);
        // A second save stores the computed price on the batch that was opened at zero.
        batch = batchRepository.save(batch);

        // The movement's note is the trimmed request note, or "Произведено" when the note is null
        // or blank.
        inventory.recordMovement(request.articleId(), batch.getId(),
                StockMovementType.PRODUCTION, request.quantity(), reference,
                request.note() != null && !request.note().isBlank()
                        ? request.note().trim() : "Произведено",
                producedBy, location);

        // The total cost is rounded to 2 decimals here. The unit cost keeps its 4 decimals.
        return new ProductionResponse(batch.getId(), request.articleId(), article.name(),
                batchNumber, request.quantity(), request.expiryDate(), unitCost,
                totalCost.setScale(2, RoundingMode.HALF_UP), producedBy, batch.getDeliveryDate(),
                consumed);
    }

    /**
     * Списъкът на производството: какво е произведено, от коя партида,
     * на каква себестойност, кой го е направил, колко е останало от нея и до кога е годна.
     */
    @Transactional(readOnly = true)
    public List<ProductionRecordResponse> history(LocalDate from, LocalDate to) {
        // Day bounds are computed in the JVM default zone, not in the Sofia zone used for batch
        // numbers.
        ZoneId zone = ZoneId.systemDefault();
        // Missing bounds default to the last 30 days up to today.
        LocalDate first = from != null ? from : LocalDate.now().minusDays(30);
        LocalDate last = to != null ? to : LocalDate.now();
        // The upper bound is the start of the day after `last`, exclusive, so the whole last day
        // is included. Results come newest first.
        List<StockMovement> movements = stockMovementRepository
                .findByMovementTypeAndOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(
                        StockMovementType.PRODUCTION,
                        first.atStartOfDay(zone).toInstant(),
                        last.plusDays(1).atStartOfDay(zone).toInstant());

        // The batches are loaded in one query by the distinct non-null batch ids of the movements.
        Map<UUID, Batch> batches = new HashMap<>();
        for (Batch batch : batchRepository.findAllById(movements.stream()
                .map(StockMovement::getBatchId).filter(id -> id != null)
                .collect(Collectors.toSet()))) {
            batches.put(batch.getId(), batch);
        }
        // Only active products are named. Any other article shows "-".
        Map<UUID, String> names = new HashMap<>();
        for (ProductServiceClient.ProductView view : productServiceClient.getAllActive()) {
            names.put(view.id(), view.name());
        }

        return movements.stream().map(m -> {
            // A movement with no batch, or whose batch was not found, yields nulls for the batch
            // number, remaining quantity, price and expiry.
            Batch batch = m.getBatchId() == null ? null : batches.get(m.getBatchId());
            return new ProductionRecordResponse(
                    m.getBatchId(), m.getArticleId(),
                    names.getOrDefault(m.getArticleId(), "-"),
                    batch == null ? null : batch.getBatchNumber(),
                    m.getQuantity(),
                    batch == null ? null : batch.getRemainingQuantity(),
                    batch == null ? null : batch.getPurchasePrice(),
                    batch == null ? null : batch.getExpiryDate(),
                    m.getPerformedBy(), m.getOccurredAt());
        }).collect(Collectors.toList());
    }

}
