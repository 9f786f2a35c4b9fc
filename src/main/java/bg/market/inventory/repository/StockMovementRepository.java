package bg.market.inventory.repository;

import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Time windows in this repository are half-open, from inclusive and to exclusive. The advisory
 * locks are held only until the surrounding transaction ends, so they must be taken inside the
 * transaction they protect.
 */
public interface StockMovementRepository extends JpaRepository<StockMovement, UUID> {

    /**
     * Sorting by id after occurredAt gives movements with the same timestamp a fixed order, so
     * pages neither repeat nor skip rows between requests.
     */
    Page<StockMovement> findByBatchIdOrderByOccurredAtAscIdAsc(UUID batchId, Pageable pageable);

    /**
     * Sorting is by occurredAt alone, so movements with the same timestamp come back in no defined
     * order.
     */
    List<StockMovement> findByReferenceInOrderByOccurredAtAsc(Collection<String> references);

    /** Движения по документ, артикул и тип. */
    List<StockMovement> findByReferenceAndArticleIdAndMovementType(
            String reference, UUID articleId, StockMovementType movementType);

    /** Движения от даден тип по документ. */
    List<StockMovement> findByReferenceAndMovementType(String reference, StockMovementType movementType);

    /**
     * Транзакционен advisory lock ({@code pg_advisory_xact_lock(space, key)}) за издаване по артикул;
     * освобождава се сам в края на транзакцията.
     */
    @Query(value = "select 1 from (select pg_advisory_xact_lock(:space, :key)) as locked", nativeQuery = true)
    Integer lockSaleDeduction(@Param("space") int space, @Param("key") int key);

    /** Сумарно движение по партида и тип за един артикул (само движения с партида). */
    @Query("select m.batchId as batchId, m.movementType as movementType, "
            + "sum(m.quantity) as quantity, count(m) as movements, "
            + "min(m.occurredAt) as firstAt, max(m.occurredAt) as lastAt "
            + "from StockMovement m where m.articleId = :articleId and m.batchId is not null "
            + "group by m.batchId, m.movementType")
    List<LotMovementSumProjection> sumPerLotAndType(@Param("articleId") UUID articleId);

    /** Сумарно движение по партида и тип за дадени партиди. */
    @Query("select m.batchId as batchId, m.movementType as movementType, "
            + "sum(m.quantity) as quantity, count(m) as movements, "
            + "min(m.occurredAt) as firstAt, max(m.occurredAt) as lastAt "
            + "from StockMovement m where m.batchId in :batchIds "
            + "group by m.batchId, m.movementType")
    List<LotMovementSumProjection> sumPerLotAndTypeOf(@Param("batchIds") Collection<UUID> batchIds);

    /** Входящи движения на дадени партиди, подредени по време. */
    @Query("select m from StockMovement m where m.batchId in :batchIds "
            + "and m.movementType in (bg.market.inventory.domain.StockMovementType.DELIVERY, "
            + "bg.market.inventory.domain.StockMovementType.TRANSFER_IN, "
            + "bg.market.inventory.domain.StockMovementType.PRODUCTION, "
            + "bg.market.inventory.domain.StockMovementType.SALE_RETURN, "
            + "bg.market.inventory.domain.StockMovementType.STOCK_TAKE_SURPLUS) "
            + "order by m.occurredAt asc")
    List<StockMovement> findInboundOf(@Param("batchIds") Collection<UUID> batchIds);

    /**
     * The since bound is inclusive and there is no upper bound.
     */
    List<StockMovement> findByArticleIdAndOccurredAtGreaterThanEqual(UUID articleId, Instant since);

    /** Движения по артикул и локация от дадена дата. */
    List<StockMovement> findByArticleIdAndLocationIdAndOccurredAtGreaterThanEqual(
            UUID articleId, UUID locationId, Instant since);

    /** Сумарно движение по артикул и тип за локация в периода ({@code to} изключено). */
    @Query("select m.articleId as articleId, m.movementType as movementType, sum(m.quantity) as quantity "
            + "from StockMovement m where m.locationId = :locationId "
            + "and m.occurredAt >= :from and m.occurredAt < :to "
            + "group by m.articleId, m.movementType")
    List<ArticleMovementSumProjection> sumPerArticleAndTypeAt(
            @Param("locationId") UUID locationId, @Param("from") Instant from, @Param("to") Instant to);

    /** Последна продажба по артикул за локация — max(occurredAt) на SALE движенията. */
    @Query("select m.articleId as articleId, max(m.occurredAt) as lastSaleAt "
            + "from StockMovement m where m.locationId = :locationId "
            + "and m.movementType = bg.market.inventory.domain.StockMovementType.SALE "
            + "group by m.articleId")
    List<ArticleLastSaleProjection> lastSalePerArticleAt(@Param("locationId") UUID locationId);

    /** Последна доставка по артикул за локация — max(occurredAt) на DELIVERY и TRANSFER_IN движенията. */
    @Query("select m.articleId as articleId, max(m.occurredAt) as lastSaleAt "
            + "from StockMovement m where m.locationId = :locationId "
            + "and m.movementType in (bg.market.inventory.domain.StockMovementType.DELIVERY, "
            + "bg.market.inventory.domain.StockMovementType.TRANSFER_IN) "
            + "group by m.articleId")
    List<ArticleLastSaleProjection> lastDeliveryPerArticleAt(@Param("locationId") UUID locationId);

    /* Варианти без филтър по локация. */

    /** Сумарно движение по артикул и тип за всички локации в периода ({@code to} изключено). */
    @Query("select m.articleId as articleId, m.movementType as movementType, sum(m.quantity) as quantity "
            + "from StockMovement m where m.occurredAt >= :from and m.occurredAt < :to "
            + "group by m.articleId, m.movementType")
    List<ArticleMovementSumProjection> sumPerArticleAndType(
            @Param("from") Instant from, @Param("to") Instant to);

    /**
     * Върнати количества (SALE_RETURN с някоя от дадените бележки), покрити от продажби със същия
     * документ и артикул в периода; за всеки документ се брои най-много продаденото количество.
     */
    @Query(value = "SELECT p.article_id AS \"articleId\", "
            + "SUM(LEAST(p.quantity, s.quantity)) AS \"quantity\" "
            + "FROM (SELECT reference, article_id, SUM(quantity) AS quantity "
            + "FROM stock_movements "
            + "WHERE movement_type = 'SALE_RETURN' AND note IN (:notes) "
            + "AND occurred_at >= :from AND occurred_at < :to "
            + "GROUP BY reference, article_id) p "
            + "JOIN (SELECT reference, article_id, SUM(quantity) AS quantity "
            + "FROM stock_movements "
            + "WHERE movement_type = 'SALE' AND occurred_at >= :from AND occurred_at < :to "
            + "GROUP BY reference, article_id) s "
            + "ON s.reference = p.reference AND s.article_id = p.article_id "
            + "GROUP BY p.article_id", nativeQuery = true)
    List<ArticleQuantityProjection> sumPutBacksOfSalesInPeriod(
            @Param("notes") Collection<String> notes, @Param("from") Instant from, @Param("to") Instant to);

    /** Вариант на {@link #sumPutBacksOfSalesInPeriod} за една локация. */
    @Query(value = "SELECT p.article_id AS \"articleId\", "
            + "SUM(LEAST(p.quantity, s.quantity)) AS \"quantity\" "
            + "FROM (SELECT reference, article_id, SUM(quantity) AS quantity "
            + "FROM stock_movements "
            + "WHERE movement_type = 'SALE_RETURN' AND location_id = :locationId AND note IN (:notes) "
            + "AND occurred_at >= :from AND occurred_at < :to "
            + "GROUP BY reference, article_id) p "
            + "JOIN (SELECT reference, article_id, SUM(quantity) AS quantity "
            + "FROM stock_movements "
            + "WHERE movement_type = 'SALE' AND location_id = :locationId "
            + "AND occurred_at >= :from AND occurred_at < :to "
            + "GROUP BY reference, article_id) s "
            + "ON s.reference = p.reference AND s.article_id = p.article_id "
            + "GROUP BY p.article_id", nativeQuery = true)
    List<ArticleQuantityProjection> sumPutBacksOfSalesInPeriodAt(
            @Param("locationId") UUID locationId, @Param("notes") Collection<String> notes,
            @Param("from") Instant from, @Param("to") Instant to);

    /** Последна продажба по артикул за всички локации. */
    @Query("select m.articleId as articleId, max(m.occurredAt) as lastSaleAt "
            + "from StockMovement m where m.movementType = bg.market.inventory.domain.StockMovementType.SALE "
            + "group by m.articleId")
    List<ArticleLastSaleProjection> lastSalePerArticle();

    /** Последна доставка (DELIVERY) по артикул за всички локации. */
    @Query("select m.articleId as articleId, max(m.occurredAt) as lastSaleAt "
            + "from StockMovement m where m.movementType = bg.market.inventory.domain.StockMovementType.DELIVERY "
            + "group by m.articleId")
    List<ArticleLastSaleProjection> lastDeliveryPerArticle();

    /** Движения от даден тип в периода ({@code to} изключено), най-новите първи. */
    List<StockMovement> findByMovementTypeAndOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(
            StockMovementType movementType, Instant from, Instant to);

    /** Стойност на продажбите по артикул. */
    interface ArticleSalesValueProjection {
        /**
         * Filled by sumSalesValueSince, which inner-joins Batch, so SALE movements without a batch
         * add nothing. For example, 3 units at 2.50 plus 1 at 4.00 gives 11.50.
         */
        UUID getArticleId();
        BigDecimal getSalesValue();
    }

    /** Сумарно количество по артикул и тип движение. */
    interface ArticleMovementSumProjection {
        /**
         * Getter names must match the query aliases articleId, movementType and quantity. A
         * renamed getter is not filled from the query.
         */
        UUID getArticleId();
        StockMovementType getMovementType();
        BigDecimal getQuantity();
    }

    /** Сумарно количество по артикул. */
    interface ArticleQuantityProjection {
        /**
         * The native put-back queries quote their aliases so that PostgreSQL keeps the camel case
         * the getters expect. Each receipt and article counts at most the quantity sold on it: 5
         * returned against 3 sold counts 3.
         */
        UUID getArticleId();
        BigDecimal getQuantity();
    }

    /** Последно движение (продажба или доставка) по артикул. */
    interface ArticleLastSaleProjection {
        /**
         * Getter names must match the query aliases articleId and lastSaleAt; the delivery queries
         * reuse the lastSaleAt alias.
         */
        UUID getArticleId();
        Instant getLastSaleAt();
    }

    /** Сумарно движение по партида и тип. */
    interface LotMovementSumProjection {
        /**
         * One row per batch and movement type. Movements without a batch are excluded in the
         * per-article variant.
         */
        UUID getBatchId();
        StockMovementType getMovementType();
        BigDecimal getQuantity();
        /**
         * Long because JPQL count returns a Long.
         */
        Long getMovements();
        Instant getFirstAt();
        Instant getLastAt();
    }

    /** Стойност на SALE движенията по артикул от дадена дата, по покупната цена на партидата. */
    @Query("select m.articleId as articleId, sum(m.quantity * b.purchasePrice) as salesValue "
            + "from StockMovement m, Batch b "
            + "where b.id = m.batchId and m.movementType = bg.market.inventory.domain.StockMovementType.SALE "
            + "and m.occurredAt >= :since group by m.articleId")
    List<ArticleSalesValueProjection> sumSalesValueSince(@Param("since") Instant since);
}
