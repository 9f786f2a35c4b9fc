package bg.market.inventory.service;

import bg.market.inventory.domain.ArticleAutoMinimum;
import bg.market.inventory.domain.ArticleStockSettings;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.InternalOrderLine;
import bg.market.inventory.domain.StockMinChange;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockTakeLine;
import bg.market.inventory.domain.StockTakeStatus;
import bg.market.inventory.domain.StockTransferLine;
import bg.market.inventory.domain.WriteOff;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The inventory side of an ARTICLE MERGE.
 *
 * Moves the inventory record of the merged article to the SURVIVING article:
 *   - batches                           -> Batch.articleId
 *   - movements and write-offs          -> StockMovement / WriteOff
 *   - stock-take lines                  -> StockTakeLine.articleId
 *   - transfer lines                    -> StockTransferLine.articleId
 *   - internal order lines              -> InternalOrderLine.articleId
 *   - min/max settings and their change history
 * The merged article's automatic minimum is removed.
 *
 * If both articles are on the same stock take that is not completed, the
 * merge stops with a message that names the stock takes.
 *
 * Everything runs in one transaction, so a stop changes nothing; a repeat
 * finds no rows left on the merged article and moves nothing.
 */
@Service
public class ArticleMergeService {

    @PersistenceContext
    private EntityManager em;

    /** Moves everything that follows the merged article to the surviving one.
     *  Returns how many records moved, per kind. */
    @Transactional
    public Map<String, Integer> merge(UUID keepId, UUID mergedId) {
        // With one id, moveSettings and moveMinimumChanges would find the article's own rows as
        // the survivor's and delete them, and its automatic minimum would be dropped, so a
        // self-merge is refused.
        if (keepId.equals(mergedId)) {
            throw new IllegalArgumentException(
                    "Артикулът не може да се слее сам със себе си.");
        }

        // stop if both articles are on the same stock take that is not completed
        List<String> both = em.createQuery(
                        "select distinct t.orderNumber from StockTakeLine a"
                                + " join a.stockTake t"
                                + " where a.articleId = :merged and t.status <> :done"
                                + " and exists (select b.id from StockTakeLine b"
                                + "  where b.stockTake = t and b.articleId = :keep)",
                        String.class)
                .setParameter("merged", mergedId)
                .setParameter("keep", keepId)
                .setParameter("done", StockTakeStatus.COMPLETED)
                .getResultList();
        // Moving the lines would give the survivor two lines on one open stock take. The check
        // runs before any change, so nothing has been touched when it throws.
        if (!both.isEmpty()) {
            // orderNumber may be null. Unnumbered stock takes are left out of the list, and if
            // none has a number the parentheses are left out too.
            List<String> numbers = both.stream().filter(Objects::nonNull).toList();
            throw new IllegalStateException(
                    "Двата артикула са в инвентаризация, която не е приключена"
                            + (numbers.isEmpty() ? "" : " (" + String.join(", ", numbers) + ")")
                            + " - приключете я, после натиснете „Довърши“.");
        }

        // Insertion order keeps the report in the order of the calls below. count() skips kinds
        // with nothing moved, so an empty map means a repeat that found nothing.
        Map<String, Integer> moved = new LinkedHashMap<>();
        count(moved, "партиди",       repoint(Batch.class, mergedId, keepId, Batch::setArticleId));
        count(moved, "движения",      repoint(StockMovement.class, mergedId, keepId, StockMovement::setArticleId));
        count(moved, "бракувания",    repoint(WriteOff.class, mergedId, keepId, WriteOff::setArticleId));
        count(moved, "редове на инвентаризации", repoint(StockTakeLine.class, mergedId, keepId, StockTakeLine::setArticleId));
        count(moved, "редове на прехвърляния",   repoint(StockTransferLine.class, mergedId, keepId, StockTransferLine::setArticleId));
        count(moved, "редове на вътрешни заявки",   repoint(InternalOrderLine.class, mergedId, keepId, InternalOrderLine::setArticleId));
        count(moved, "настройки за минимум",     moveSettings(keepId, mergedId));
        count(moved, "промени на минимума",      moveMinimumChanges(keepId, mergedId));
        // The automatic minimum is dropped, not moved, and the survivor's own is left as it is.
        dropAutoMinimum(mergedId);
        return moved;
    }

    /** Re-points every row of the given entity that carries the merged article. */
    private <T> int repoint(Class<T> type, UUID from, UUID to, BiConsumer<T, UUID> set) {
        // The entity name is taken from the simple class name, so each type passed here needs an
        // articleId field. The rows are managed, so the setter changes are written at commit
        // without a persist.
        List<T> rows = em.createQuery(
                "select e from " + type.getSimpleName() + " e where e.articleId = :from", type)
                .setParameter("from", from)
                .getResultList();
        rows.forEach(row -> set.accept(row, to));
        return rows.size();
    }

    /** The merged article's min/max settings are copied to the surviving
     *  article if it has none of its own; the merged article's settings are
     *  removed either way. */
    private int moveSettings(UUID keepId, UUID mergedId) {
        // Settings are keyed by article id. A primary key cannot be changed, so a new row is
        // persisted for the survivor and the old one is removed.
        ArticleStockSettings theirs = em.find(ArticleStockSettings.class, mergedId);
        if (theirs == null) {
            return 0;
        }
        int kept = 0;
        // The survivor's own settings win. Only a copy counts as moved, so the result is 0 or 1.
        if (em.find(ArticleStockSettings.class, keepId) == null) {
            em.persist(ArticleStockSettings.builder()
                    .articleId(keepId)
                    .minQuantity(theirs.getMinQuantity())
                    .maxQuantity(theirs.getMaxQuantity())
                    .minChangedAt(theirs.getMinChangedAt())
                    .minChangedBy(theirs.getMinChangedBy())
                    .manualOverAutoAt(theirs.getManualOverAutoAt())
                    .build());
            kept = 1;
        }
        em.remove(theirs);
        return kept;
    }

    /** The audit trail travels too: a minimum's story shows BOTH histories
     *  instead of ending abruptly at the merge. */
    private int moveMinimumChanges(UUID keepId, UUID mergedId) {
        List<StockMinChange> theirs = em.createQuery(
                "select c from StockMinChange c where c.articleId = :from", StockMinChange.class)
                .setParameter("from", mergedId)
                .getResultList();
        int moved = 0;
        for (StockMinChange change : theirs) {
            StockMinChange mine = StockMinChange.of(keepId, change.getChangedAt(), change.getKind());
            // The id comes from of(...), so this finds an entry the survivor already holds with
            // that id. Only copies are counted, not removals.
            if (em.find(StockMinChange.class, mine.getId()) == null) {
                mine.setOldMin(change.getOldMin());
                mine.setOldMax(change.getOldMax());
                mine.setNewMin(change.getNewMin());
                mine.setNewMax(change.getNewMax());
                mine.setChangedBy(change.getChangedBy());
                mine.setNote(change.getNote());
                em.persist(mine);
                moved++;
            }
            // on a clash with an entry of the same id the survivor's own entry is kept
            em.remove(change);
        }
        return moved;
    }

    /** Removes the merged article's automatic minimum, if it has one. */
    private void dropAutoMinimum(UUID mergedId) {
        ArticleAutoMinimum theirs = em.find(ArticleAutoMinimum.class,
                ArticleAutoMinimum.idFor(mergedId));
        if (theirs != null) {
            em.remove(theirs);
        }
    }

    private static void count(Map<String, Integer> moved, String what, int count) {
        if (count > 0) {
            moved.put(what, count);
        }
    }
}
