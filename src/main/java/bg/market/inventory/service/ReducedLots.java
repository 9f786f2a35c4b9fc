package bg.market.inventory.service;

import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchMarkdown;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.repository.BatchMarkdownRepository;
import bg.market.inventory.repository.StockMovementRepository;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Партидите с намалена цена (със стикер): подреждането им след останалите при разхода
 * и колко от тях държи дадена продажба.
 */
@Component
public class ReducedLots {

    private final BatchMarkdownRepository markdowns;
    private final StockMovementRepository movements;

    public ReducedLots(BatchMarkdownRepository markdowns, StockMovementRepository movements) {
        this.markdowns = markdowns;
        this.movements = movements;
    }

    /**
     * A null list, or one with fewer than two lots that still hold stock, is returned as is
     * without querying markdowns.
     */
    public List<Batch> last(List<Batch> fefo) {
        if (fefo == null || fefo.stream().filter(ReducedLots::hasStock).count() < 2) {
            return fefo;
        }
        List<UUID> ids = fefo.stream().map(Batch::getId)
                .filter(Objects::nonNull).toList();
        // A markdown valid until today still counts. Only one whose last day is before today in
        // the shop zone is dropped.
        LocalDate today = LocalDate.now(clock);
        Set<UUID> reduced = new HashSet<>();
        for (BatchMarkdown m : markdowns.findByStatusAndBatchIdIn(
                "ACTIVE", ids)) {
            // Намаление с изтекъл срок вече не се брои.
            if (m.getValidUntil() != null && m.getValidUntil().isBefore(today)) {
                continue;
            }
            reduced.add(m.getBatchId());
        }
        // Only markdowns with status "ACTIVE" end up in the reduced set.
        return order(fefo, reduced);
    }

    /** Часовникът, по който се определя днешният ден, в часовата зона на магазина. */
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    /** Подменя часовника, например в тестове. */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Първо обикновените партиди, после намалените, като всяка група запазва реда си от
     * списъка.
     */
    static List<Batch> order(List<Batch> fefo, Collection<UUID> reduced) {
        // With nothing reduced, the same list instance is returned. Otherwise a new list is built.
        if (reduced == null || reduced.isEmpty()) {
            return fefo;
        }
        List<Batch> regular = new ArrayList<>();
        List<Batch> stickered = new ArrayList<>();
        for (Batch lot : fefo) {
            (reduced.contains(lot.getId()) ? stickered : regular).add(lot);
        }
        // This is a stable partition. For example, [A, B*, C, D*] becomes [A, C, B*, D*].
        regular.addAll(stickered);
        return regular;
    }

    /** Дали партидата има поне едно намаление. */
    public boolean stickered(UUID batchId) {
        // Any markdown counts here, whatever its status or validity date, unlike last().
        return batchId != null
                && !markdowns.findByBatchIdOrderByCreatedAtAsc(batchId).isEmpty();
    }

    /**
     * Колко от партидата държи продажбата: продаденото от нея минус върнатото, но не под нула.
     */
    public BigDecimal heldBy(UUID saleId, UUID batchId) {
        if (saleId == null || batchId == null) {
            return BigDecimal.ZERO;
        }
        String reference = saleId.toString();
        // This is SALE minus SALE_RETURN for this batch under the sale id as reference. For
        // example, sold 5 and returned 2 leaves 3; returned 7 leaves 0.
        BigDecimal held = sum(movements.findByReferenceAndMovementType(
                reference, StockMovementType.SALE), batchId)
                .subtract(sum(movements.findByReferenceAndMovementType(
                        reference, StockMovementType.SALE_RETURN), batchId));
        return held.signum() > 0 ? held : BigDecimal.ZERO;
    }

    private static BigDecimal sum(List<StockMovement> rows, UUID batchId) {
        BigDecimal total = BigDecimal.ZERO;
        for (StockMovement m : rows == null ? List.<StockMovement>of() : rows) {
            // Rows for other batches and rows with a null quantity add nothing.
            if (batchId.equals(m.getBatchId()) && m.getQuantity() != null) {
                total = total.add(m.getQuantity());
            }
        }
        return total;
    }

    private static boolean hasStock(Batch lot) {
        return lot.getRemainingQuantity() != null && lot.getRemainingQuantity().signum() > 0;
    }
}
