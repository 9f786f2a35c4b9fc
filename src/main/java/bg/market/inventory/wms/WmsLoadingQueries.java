/*
 * Aggregate JPQL queries for loading that return interface projections instead of entities. Two
 * queries total the given articles across other upcoming delivery dates, one from allocated store
 * orders and one from loaded pallets, each grouped by store, date and article; the third totals a
 * single pallet's lines per article.
 */
package bg.market.inventory.wms;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

// Агрегатни проекции за товаренето; Spring Data свързва getter-ите с псевдонимите на колоните.
public interface WmsLoadingQueries extends Repository<WmsPallet, UUID> {

    /**
     * One grouped row per store, delivery date and article.
     */
    interface Day {
        UUID getStoreId();
        LocalDate getDeliveryDate();
        UUID getArticleId();
        BigDecimal getQuantity();
    }

    /**
     * Per-article total returned by palletTarget.
     */
    interface Article {
        UUID getArticleId();
        BigDecimal getQuantity();
    }

    // Разпределените количества по магазин, дата и артикул за други предстоящи дати.
    @Query("""
            select o.storeId as storeId, o.deliveryDate as deliveryDate, l.articleId as articleId,
                   sum(l.allocatedQuantity) as quantity
              from WmsStoreOrderLine l, WmsStoreOrder o
             where o.id = l.orderId
               and o.status = 'ALLOCATED'
               and o.deliveryDate <> :date and o.deliveryDate >= :today
               and l.articleId in :articles
               and l.allocatedQuantity is not null
             group by o.storeId, o.deliveryDate, l.articleId
            """)
    List<Day> allocatedOfOtherDates(@Param("date") LocalDate date,
                                    @Param("today") LocalDate today,
                                    @Param("articles") Collection<UUID> articles);

    /**
     * Same grouping and date window as the allocation query but over pallet lines of LOADED
     * pallets. For date D and today T it keeps dates from T onward except D, e.g. with D = T+2 it
     * covers T, T+1 and T+3 onward.
     */
    @Query("""
            select p.storeId as storeId, p.deliveryDate as deliveryDate, l.articleId as articleId,
                   sum(l.quantity) as quantity
              from WmsPalletLine l, WmsPallet p
             where l.palletId = p.id
               and p.status = 'LOADED'
               and p.deliveryDate <> :date and p.deliveryDate >= :today
               and l.articleId in :articles
             group by p.storeId, p.deliveryDate, l.articleId
            """)
    List<Day> loadedOfOtherDates(@Param("date") LocalDate date,
                                 @Param("today") LocalDate today,
                                 @Param("articles") Collection<UUID> articles);

    /**
     * Sums the lines of one pallet whatever its status; WmsLoadCheck uses the result as that
     * pallet's target.
     */
    @Query("""
            select l.articleId as articleId, sum(l.quantity) as quantity
              from WmsPalletLine l where l.palletId = :palletId
             group by l.articleId
            """)
    List<Article> palletTarget(@Param("palletId") UUID palletId);
}
