package bg.market.inventory.service;

import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.dto.SaleReturnRequest;
import bg.market.inventory.dto.SaleReturnSaleRequest;
import bg.market.inventory.dto.SaleReturnSaleResponse;
import bg.market.inventory.repository.StockMovementRepository;

import java.util.List;

/**
 * Помощни функции за връщане на цяла продажба.
 */
final class SaleReturnService {

    private SaleReturnService() {
    }

    /**
     * Дали по продажбата вече има връщане.
     *
     * Движенията, с които складът сам е върнал излишък (с бележка от
     * {@code InventoryService.PUT_BACK_NOTES}), не се броят за връщане.
     *
     * @return {@code true}, ако има поне едно истинско връщане по продажбата
     */
    static boolean alreadyReturned(StockMovementRepository movements, String reference) {
        // The reference is the sale's reference string. A null result counts as no return.
        List<StockMovement> returned = movements.findByReferenceAndMovementType(
                reference, StockMovementType.SALE_RETURN);
        if (returned == null) {
            return false;
        }
        // A return movement with no note counts as a real return.
        return returned.stream().anyMatch(m -> m.getNote() == null
                || !InventoryService.PUT_BACK_NOTES.contains(m.getNote()));
    }

    /** Връщането на един ред от продажбата, с продажбата за основание. */
    static SaleReturnRequest asLineReturn(SaleReturnSaleRequest request,
                                          SaleReturnSaleRequest.Line line) {
        // The sale id as a string is the reference. heldBy uses the same value for matching.
        return new SaleReturnRequest(line.articleId(), line.quantity(),
                request.saleId().toString(), request.locationId(), line.markdownBatchId());
    }

    /** Отговорът за продажбата и дали връщането е било повторено. */
    static SaleReturnSaleResponse answer(SaleReturnSaleRequest request, boolean replayed) {
        // The replayed flag is passed through unchanged.
        return new SaleReturnSaleResponse(request.saleId(), replayed);
    }
}
