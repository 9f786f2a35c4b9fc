package bg.market.inventory.wms;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/** The read side of sorting: sorted and allocated quantities per store, article and delivery date. */
public interface WmsSortingQueries extends Repository<WmsPalletLine, UUID> {

    /** What was sorted of an article toward a store on a day. */
    @Query("select coalesce(sum(l.quantity), 0) from WmsPalletLine l, WmsPallet p"
            + " where l.palletId = p.id and p.storeId = :storeId and p.deliveryDate = :date"
            + " and l.articleId = :articleId")
    BigDecimal sorted(
            @Param("storeId") UUID storeId,
            @Param("date") LocalDate date,
            @Param("articleId") UUID articleId);

    /** What was allocated of an article to a store on a day, across its orders. */
    @Query("select coalesce(sum(l.allocatedQuantity), 0) from WmsStoreOrderLine l, WmsStoreOrder o"
            + " where l.orderId = o.id and o.storeId = :storeId and o.deliveryDate = :date"
            + " and l.articleId = :articleId")
    BigDecimal allocated(
            @Param("storeId") UUID storeId,
            @Param("date") LocalDate date,
            @Param("articleId") UUID articleId);

    /** The sum of the quantity signs of the lines with an SSCC on a day. */
    @Query(value = "select coalesce(sum(sign(l.quantity)), 0)"
            + " from wms_pallet_line l join wms_pallet p on p.id = l.pallet_id"
            + " where p.delivery_date = :date and l.sscc = :sscc", nativeQuery = true)
    int ssccSigns(@Param("date") LocalDate date, @Param("sscc") String sscc);

    /** What the whole day sorted, by store and article. */
    @Query("select p.storeId as storeId, l.articleId as articleId, sum(l.quantity) as quantity"
            + " from WmsPalletLine l, WmsPallet p where l.palletId = p.id and p.deliveryDate = :date"
            + " group by p.storeId, l.articleId")
    List<StoreArticle> sortedOfDay(@Param("date") LocalDate date);

    /** What the whole day allocated, by store and article. */
    @Query("select o.storeId as storeId, l.articleId as articleId, sum(l.allocatedQuantity) as quantity"
            + " from WmsStoreOrderLine l, WmsStoreOrder o where l.orderId = o.id"
            + " and o.deliveryDate = :date and l.allocatedQuantity is not null"
            + " group by o.storeId, l.articleId")
    List<StoreArticle> allocatedOfDay(@Param("date") LocalDate date);

    /** The sorted totals for just these articles, for the day. */
    @Query("select p.storeId as storeId, l.articleId as articleId, sum(l.quantity) as quantity"
            + " from WmsPalletLine l, WmsPallet p where l.palletId = p.id and p.deliveryDate = :date"
            + " and l.articleId in :articles group by p.storeId, l.articleId")
    List<StoreArticle> sortedOfDay(
            @Param("date") LocalDate date, @Param("articles") Collection<UUID> articles);

    /** Takes a transaction-scoped advisory lock on the given key. */
    @Query(value = "select 1 from (select pg_advisory_xact_lock(:space, :key)) as locked", nativeQuery = true)
    Integer lock(@Param("space") int space, @Param("key") int key);

    /** One row of a day's totals: a store, an article and a quantity. */
    interface StoreArticle {
        /**
         * Getter names must match the select aliases storeId, articleId and quantity, since rows
         * bind to this projection by alias; renaming one side breaks the mapping.
         */
        UUID getStoreId();

        /**
         * Every query returning this type groups by store and article, so each pair appears at
         * most once per result.
         */
        UUID getArticleId();

        /**
         * allocatedOfDay drops null allocated quantities before summing, so each of its groups
         * sums at least one value. Sorted sums may be negative, as pallet lines may carry negative
         * quantities.
         */
        BigDecimal getQuantity();
    }
}
