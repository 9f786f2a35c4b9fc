package bg.market.inventory.client;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Клиент към product-service: каталог на артикулите, рецепти, история на цените, промоции и
 * артикулни сливания.
 */
@FeignClient(name = "product-service")
public interface ProductServiceClient {

    /** Сливанията на артикули със статус SETTLED. */
    @GetMapping("/api/products/merges/settled")
    List<SettledMergeView> settledMerges();

    /** Докладва закъснял merge: кои таблици и колко реда са прехвърлени към целевия артикул. */
    @PostMapping("/api/products/merges/{id}/late")
    void reportLateMerge(@PathVariable("id") UUID mergeId, @RequestBody LateMergeReport report);

    // --- Читателни методи (каталог). ---

    /** Артикул по id. */
    @GetMapping("/api/products/{id}")
    ProductView getById(@PathVariable("id") UUID id);

    /** Всички артикули от групата {@code groupId}. */
    @GetMapping("/api/products/by-group/{groupId}")
    List<ProductView> getArticlesByGroup(@PathVariable("groupId") UUID groupId);

    /**
     * Like every GET in this client, this call gets the service Bearer token from
     * FeignServiceTokenInterceptor whatever the calling context. The POST above gets it only
     * outside an HTTP request.
     */
    @GetMapping("/api/products/active")
    List<ProductView> getAllActive();

    @GetMapping("/api/products/by-barcode/{code}")
    ProductView getByBarcode(@PathVariable("code") String code);

    @GetMapping("/api/products/by-plu/{pluCode}")
    ProductView getByPlu(@PathVariable("pluCode") Integer pluCode);

    /** Рецепта: съставките (артикули) на съставния артикул {@code contentProductId} и количеството
     *  на всяка. */
    @GetMapping("/api/products/{id}/recipe")
    List<RecipeLineView> getRecipe(@PathVariable("id") UUID contentProductId);

    /** История на промените на цената на артикула. */
    @GetMapping("/api/products/{id}/price-history")
    List<PriceChangeView> priceHistory(@PathVariable("id") UUID productId);

    /** Групите на подадените артикули. */
    @GetMapping("/api/products/storage")
    List<StorageView> storage(@RequestParam("ids") List<UUID> ids);

    /** Промоции върху групи артикули. */
    @GetMapping("/api/promotions")
    List<PromotionView> promotions();

    /** Уредено сливане: {@code mergedArticleId} е слят в {@code targetArticleId}. */
    record SettledMergeView(UUID id, UUID targetArticleId, UUID mergedArticleId) {}

    /** Payload за закъснял merge: таблици с прехвърлени редове ({@code name -> rows}) и
     *  service = кой сервиз докладва. */
    record LateMergeReport(String service, Map<String, Integer> moved) {}

    /**
     * Артикул от каталога. {@code groupNames} = имената на групите на артикула; празен списък = без групи.
     * {@code weighted} = теглен артикул (кг.), иначе на бройка; {@code purchasePrice} = закупната цена;
     * {@code composite} = съставен артикул с рецепта; {@code salePrice} = продажна цена;
     * {@code unitOfMeasure} = мерна единица; {@code displayName} = име за показване;
     * {@code vatPercent} = ДДС процент. {@code expiryDateType} = правилото за срок на годност на артикула,
     * {@code expiryDateTypeInEffect} = правилото, което е в сила. {@code scaleBarcodeFormat}, {@code pricePerKg} =
     * формат на баркода за везна и цена за кг, null ако няма такива. {@code shelfLifeDays} = срок на годност в дни.
     */
    record ProductView(UUID id, String name, Integer pluCode, List<String> barcodes, boolean weighted,
                       BigDecimal purchasePrice, boolean composite, List<String> groupNames,
                       BigDecimal salePrice, String unitOfMeasure, String displayName, BigDecimal vatPercent,
                       String expiryDateType, String expiryDateTypeInEffect, String scaleBarcodeFormat, BigDecimal pricePerKg,
                       Integer shelfLifeDays) {

        // Съкратени конструктори: липсващите полета получават стойности по подразбиране.
        public ProductView(UUID id, String name, Integer pluCode, List<String> barcodes, boolean weighted,
                           BigDecimal purchasePrice, boolean composite, List<String> groupNames,
                           BigDecimal salePrice, String unitOfMeasure, String displayName, BigDecimal vatPercent,
                           String expiryDateType, String expiryDateTypeInEffect, String scaleBarcodeFormat, BigDecimal pricePerKg) {
            // The shorter constructors all end up here, and shelfLifeDays is then left null.
            this(id, name, pluCode, barcodes, weighted, purchasePrice, composite, groupNames, salePrice, unitOfMeasure,
                    displayName, vatPercent, expiryDateType, expiryDateTypeInEffect, scaleBarcodeFormat, pricePerKg,
                    null);
        }

        public ProductView(UUID id, String name, Integer pluCode, List<String> barcodes, boolean weighted,
                           BigDecimal purchasePrice, boolean composite, List<String> groupNames,
                           BigDecimal salePrice, String unitOfMeasure, String displayName, BigDecimal vatPercent) {
            // Expiry rules, scale barcode format and price per kg stay null.
            this(id, name, pluCode, barcodes, weighted, purchasePrice, composite, groupNames, salePrice, unitOfMeasure,
                    displayName, vatPercent, null, null, null, null);
        }

        public ProductView(UUID id, String name, Integer pluCode, List<String> barcodes, boolean weighted,
                           BigDecimal purchasePrice, boolean composite, List<String> groupNames,
                           BigDecimal salePrice, String unitOfMeasure, String displayName) {
            this(id, name, pluCode, barcodes, weighted, purchasePrice, composite, groupNames, salePrice, unitOfMeasure,
                    displayName, null);
        }

        public ProductView(UUID id, String name, Integer pluCode, List<String> barcodes, boolean weighted,
                           BigDecimal purchasePrice, boolean composite, List<String> groupNames,
                           BigDecimal salePrice, String unitOfMeasure) {
            this(id, name, pluCode, barcodes, weighted, purchasePrice, composite, groupNames, salePrice, unitOfMeasure,
                    null);
        }

        /**
         * Shortest form: not composite, an empty immutable group list (no groups), and no sale
         * price or unit of measure, so unitLabel() gives бр. unless the article is weighted.
         */
        public ProductView(UUID id, String name, Integer pluCode, List<String> barcodes, boolean weighted,
                           BigDecimal purchasePrice) {
            this(id, name, pluCode, barcodes, weighted, purchasePrice, false, List.of(), null, null);
        }

        public ProductView(UUID id, String name, Integer pluCode, List<String> barcodes, boolean weighted,
                           BigDecimal purchasePrice, boolean composite) {
            // Same defaults as the shortest form, but composite is taken as given.
            this(id, name, pluCode, barcodes, weighted, purchasePrice, composite, List.of(), null, null);
        }

        public ProductView(UUID id, String name, Integer pluCode, List<String> barcodes, boolean weighted,
                           BigDecimal purchasePrice, boolean composite, List<String> groupNames) {
            // groupNames is passed through as given, so a null list stays null; firstGroupName()
            // handles both null and empty.
            this(id, name, pluCode, barcodes, weighted, purchasePrice, composite, groupNames, null, null);
        }

        /** Закупната цена с ДДС, закръглена до 2 знака; null ако няма закупна цена. */
        public BigDecimal purchasePriceWithVat() {
            if (purchasePrice == null) return null;
            // A missing VAT percent counts as 0, so the result is then just the purchase price
            // rounded to 2 places.
            java.math.BigDecimal vat = vatPercent == null ? java.math.BigDecimal.ZERO : vatPercent;
            // vatPercent is a whole percentage, and movePointLeft(2) turns 20 into 0.20. Example:
            // 10.00 at 20 gives 10.00 × 1.20 = 12.0000, set to 12.00. HALF_UP rounds 1.005 to
            // 1.01.
            return purchasePrice.multiply(java.math.BigDecimal.ONE.add(vat.movePointLeft(2))).setScale(2, java.math.RoundingMode.HALF_UP);
        }

        /** Името за показване, ако е зададено, иначе основното име. */
        public String name() {
            // This replaces the record's own accessor, so every caller of name() gets the trimmed
            // display name when it is not blank. Otherwise the raw name is returned untrimmed, and
            // it may be null.
            return (displayName != null && !displayName.isBlank()) ? displayName.trim() : name;
        }

        /** Мерна единица за показване: „кг.“ за теглени артикули, иначе {@code unitOfMeasure},
         *  а при празна – „бр.“. */
        public String unitLabel() {
            // Weighted articles always show кг., whatever unitOfMeasure holds.
            if (weighted) return "кг.";
            return (unitOfMeasure == null || unitOfMeasure.isBlank()) ? "бр." : unitOfMeasure;
        }

        /**
         * Returns null for both a null and an empty list. With several groups only the first in
         * list order is returned.
         */
        public String firstGroupName() { return groupNames == null || groupNames.isEmpty() ? null : groupNames.get(0); }

        /** Първият баркод на артикула или null. */
        public String firstBarcode() { return barcodes == null || barcodes.isEmpty() ? null : barcodes.get(0); }
    }

    /** Ред от рецептата: съставка (артикул) + количество. */
    record RecipeLineView(UUID ingredientArticleId, java.math.BigDecimal quantity) {}

    /** Ред от историята на цената: артикул, стара -> нова цена, кога. */
    record PriceChangeView(UUID articleId, java.math.BigDecimal oldPrice, java.math.BigDecimal newPrice, Instant changedAt) {}

    /** Групите, в които е артикулът. */
    record StorageView(UUID id, List<UUID> groupIds) {}

    /** Промоция върху група артикули: отстъпка, период и дали е активна. */
    record PromotionView(UUID id, UUID articleGroupId, java.math.BigDecimal discountPercent,
                         java.time.LocalDate startDate, java.time.LocalDate endDate, boolean active) {}
}
