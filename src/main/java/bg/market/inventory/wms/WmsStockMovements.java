package bg.market.inventory.wms;

import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.dto.SaleReturnRequest;
import bg.market.inventory.dto.StockDeductionRequest;
import bg.market.inventory.dto.WriteOffRequest;
import bg.market.inventory.repository.StockMovementRepository;
import bg.market.inventory.service.InventoryService;
import bg.market.inventory.service.Locations;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Складовите движения на натоварените палети.
 * <ul>
 *   <li>{@code WMS-LOAD:&lt;палет&gt;} - продажбите (SALE) при натоварване на палета;</li>
 *   <li>{@code WMS-LOAD-FIX:&lt;палет&gt;} - поправки след това (SALE или SALE_RETURN);</li>
 *   <li>{@code WMS-RET:&lt;несъответствие&gt;} - връщане на неприето количество.</li>
 * </ul>
 */
@Component
public class WmsStockMovements {

    static final String LOAD = "WMS-LOAD:";
    static final String FIX  = "WMS-LOAD-FIX:";
    static final String RETURN = "WMS-RET:";   // по несъответствие

    private final InventoryService inventory;
    private final StockMovementRepository movements;

    public WmsStockMovements(InventoryService inventory, StockMovementRepository movements) {
        this.inventory = inventory;
        this.movements = movements;
    }

    /**
     * Изписва натоварения палет като продажба. Идемпотентно - ако вече има SALE с
     * {@code WMS-LOAD:<палет>}, нищо не се прави.
     */
    public void loaded(UUID palletId, Map<UUID, BigDecimal> target, String performedBy) {
        String reference = LOAD + palletId;
        // Any existing SALE under WMS-LOAD for this pallet counts as the whole pallet already
        // written, and the method returns without any changes.
        if (!movements.findByReferenceAndMovementType(reference, StockMovementType.SALE).isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, BigDecimal> line : target.entrySet()) {
            // Zero and negative target lines are skipped; only positive amounts are deducted.
            if (line.getValue().signum() > 0) {
                inventory.deductStock(new StockDeductionRequest(
                        line.getKey(), line.getValue(), reference,
                        Locations.DEFAULT, null), performedBy);
            }
        }
    }

    /** нетото по движенията {@code WMS-LOAD:<палет>} и {@code WMS-LOAD-FIX:<палет>} */
    public Map<UUID, BigDecimal> net(UUID palletId) {
        Map<UUID, BigDecimal> net = new HashMap<>();
        for (StockMovement m : movements.findByReferenceInOrderByOccurredAtAsc(
                List.of(LOAD + palletId, FIX + palletId))) {
            // SALE adds under both references, while SALE_RETURN subtracts only under
            // WMS-LOAD-FIX. For example, LOAD sale 10, FIX return 3 and FIX sale 1 give a net of
            // 8.
            if (m.getMovementType() == StockMovementType.SALE) {
                net.merge(m.getArticleId(), m.getQuantity(), BigDecimal::add);
            } else if (m.getMovementType() == StockMovementType.SALE_RETURN
                    && (FIX + palletId).equals(m.getReference())) {
                net.merge(m.getArticleId(), m.getQuantity().negate(), BigDecimal::add);
            }
        }
        return net;
    }

    /**
     * Връща в склада неприетото количество по несъответствие - срещу продажбите на палета,
     * най-новите първо; при {@code writeOff} върнатото се и бракува. Идемпотентно по
     * {@code WMS-RET:<несъответствие>}.
     */
    public void notAccepted(UUID discrepancyId, UUID palletId, UUID articleId, BigDecimal quantity,
                            boolean writeOff, String category, String note, String performedBy) {
        String reference = RETURN + discrepancyId;
        // Any movement at all under WMS-RET for this discrepancy marks it as already processed.
        if (!movements.findByReferenceInOrderByOccurredAtAsc(List.of(reference)).isEmpty()) {
            return;   // вече е обработено
        }
        List<StockMovement> sales = new ArrayList<>(movements.findByReferenceAndArticleIdAndMovementType(
                LOAD + palletId, articleId, StockMovementType.SALE));
        // Newest first, with ties broken by the id string. For sales of 5 (older) and 3 (newer)
        // and a quantity of 6, 3 goes back against the newer sale's batch and 3 against the older
        // one.
        sales.sort(Comparator.comparing(StockMovement::getOccurredAt)
                .thenComparing(m -> m.getId().toString())
                .reversed());
        BigDecimal left = quantity;
        for (StockMovement sale : sales) {
            if (left.signum() <= 0) {
                break;
            }
            BigDecimal take = left.min(sale.getQuantity());
            back(articleId, take, sale.getBatchId(), reference, writeOff, category, note, performedBy);
            left = left.subtract(take);
        }
        // непокритото от продажбите - без партида
        if (left.signum() > 0) {
            // When the quantity exceeds the pallet's sales, the rest is returned without a batch.
            back(articleId, left, null, reference, writeOff, category, note, performedBy);
        }
    }

    /**
     * Записва връщане; при {@code writeOff} бракува върнатото в партидата, в която е влязло.
     */
    private void back(UUID articleId, BigDecimal quantity, UUID soldFrom, String reference,
                      boolean writeOff, String category, String note, String performedBy) {
        // връщанията отпреди, за да се открие новото
        Set<UUID> before = new HashSet<>();
        // The ids known before the return are collected so that the return recorded next can be
        // picked out afterwards.
        movements.findByReferenceAndArticleIdAndMovementType(reference, articleId,
                StockMovementType.SALE_RETURN).forEach(m -> before.add(m.getId()));
        inventory.recordSaleReturn(new SaleReturnRequest(
                articleId, quantity, reference, Locations.DEFAULT, soldFrom), performedBy);
        if (!writeOff) {
            return;
        }
        // The write-off targets the batch the new return landed in. If no new return is found,
        // this throws after the return has already been recorded.
        UUID landedIn = movements.findByReferenceAndArticleIdAndMovementType(reference, articleId,
                        StockMovementType.SALE_RETURN).stream()
                .filter(m -> !before.contains(m.getId()))
                .map(StockMovement::getBatchId)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Върнатото не се намери в партида - бракът не е записан."));
        inventory.writeOff(new WriteOffRequest(articleId, landedIn, quantity, null, note,
                Locations.DEFAULT, reference, null, category), performedBy);
    }

	/** нетото по движенията WMS-LOAD и WMS-LOAD-FIX на всички дадени палети */
	public Map<UUID, BigDecimal> netLoaded(Collection<UUID> palletIds) {
		Map<UUID, BigDecimal> net = new HashMap<>();
		// An empty collection returns an empty map without querying.
		if (palletIds.isEmpty()) return net;
		List<String> loads = new ArrayList<>();
		Set<String> fixes = new HashSet<>();
		// Both references are loaded for each pallet. Only the FIX references go into the set that
		// decides which returns are subtracted.
		for (UUID id : palletIds) { loads.add(LOAD + id); loads.add(FIX + id); fixes.add(FIX + id); }
		for (StockMovement m : movements.findByReferenceInOrderByOccurredAtAsc(loads)) {
			if (m.getMovementType() == StockMovementType.SALE) {
				net.merge(m.getArticleId(), m.getQuantity(), BigDecimal::add);
			} else if (m.getMovementType() == StockMovementType.SALE_RETURN
					&& fixes.contains(m.getReference())) {
				net.merge(m.getArticleId(), m.getQuantity().negate(), BigDecimal::add);
			}
		}
		return net;
	}

    /**
     * Довежда нетото по палета до {@code target}: излишъкът се връща в склада, липсата
     * се изписва - и двете с {@code WMS-LOAD-FIX:<палет>}.
     */
    public void fix(UUID palletId, Map<UUID, BigDecimal> target, String performedBy) {
        String reference = FIX + palletId;
        Map<UUID, BigDecimal> net = net(palletId);
        Set<UUID> articles = new HashSet<>(net.keySet());
        articles.addAll(target.keySet());
        for (UUID article : articles) {
            // Difference means net minus target. For example, net 10 with target 7 gives back 3,
            // and net 4 with target 6 deducts 2 more. Articles present on only one side count the
            // other side as 0.
            BigDecimal difference = net.getOrDefault(article, BigDecimal.ZERO)
                    .subtract(target.getOrDefault(article, BigDecimal.ZERO));
            if (difference.signum() > 0) {
                giveBack(palletId, article, difference, reference, performedBy);
            } else if (difference.signum() < 0) {
                inventory.deductStock(new StockDeductionRequest(article, difference.negate(), reference,
                        Locations.DEFAULT, null), performedBy);
            }
        }
    }

    /**
     * Връща количество в склада срещу още невърнатото от продажбите на палета (най-новите първо);
     * непокритото от тях се връща без партида.
     */
    private void giveBack(UUID palletId, UUID article, BigDecimal quantity, String reference, String performedBy) {
        List<StockMovement> sales = new ArrayList<>();
        // Sales under both WMS-LOAD and WMS-LOAD-FIX can be reversed, newest first.
        for (String ref : List.of(LOAD + palletId, FIX + palletId)) {
            sales.addAll(movements.findByReferenceAndArticleIdAndMovementType(ref, article, StockMovementType.SALE));
        }
        sales.sort(Comparator.comparing(StockMovement::getOccurredAt)
                .thenComparing(m -> m.getId().toString())
                .reversed());
        Map<UUID, BigDecimal> unreturned = unreturned(sales,
                movements.findByReferenceAndArticleIdAndMovementType(reference, article, StockMovementType.SALE_RETURN));
        BigDecimal left = quantity;
        for (StockMovement sale : sales) {
            if (left.signum() <= 0) {
                break;
            }
            // Each sale covers at most what earlier fixes have not yet given back. Whatever the
            // sales cannot cover is returned at the end without a batch.
            BigDecimal take = left.min(unreturned.get(sale.getId()));
            if (take.signum() <= 0) {
                continue;
            }
            inventory.recordSaleReturn(new SaleReturnRequest(article, take, reference,
                    Locations.DEFAULT, sale.getBatchId()), performedBy);
            left = left.subtract(take);
        }
        if (left.signum() > 0) {
            inventory.recordSaleReturn(new SaleReturnRequest(article, left, reference,
                    Locations.DEFAULT, null), performedBy);
        }
    }

    /**
     * Колко от всяка продажба още не е върнато: предишните връщания, по реда им, са взели от
     * най-новите продажби преди тях.
     */
    private static Map<UUID, BigDecimal> unreturned(List<StockMovement> newestFirst, List<StockMovement> returns) {
        Map<UUID, BigDecimal> left = new HashMap<>();
        newestFirst.forEach(sale -> left.put(sale.getId(), sale.getQuantity()));
        List<StockMovement> ordered = new ArrayList<>(returns);
        ordered.sort(Comparator.comparing(StockMovement::getOccurredAt));
        for (StockMovement back : ordered) {
            BigDecimal rest = back.getQuantity();
            for (StockMovement sale : newestFirst) {
                // A sale booked after this return was not there to be given back.
                if (rest.signum() <= 0 || sale.getOccurredAt().isAfter(back.getOccurredAt())) {
                    continue;
                }
                BigDecimal take = rest.min(left.get(sale.getId()));
                left.merge(sale.getId(), take.negate(), BigDecimal::add);
                rest = rest.subtract(take);
            }
        }
        return left;
    }
}
