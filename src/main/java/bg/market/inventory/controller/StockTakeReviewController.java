/*
 * Offers two read-only, ADMIN-only endpoints that delegate to StockTakeReviewService: the list of
 * stock-take sessions awaiting review, and the comparison for one session.
 */
package bg.market.inventory.controller;

import bg.market.inventory.dto.StockTakeReviewResponse;
import bg.market.inventory.dto.StockTakeReviewSummary;
import bg.market.inventory.service.StockTakeReviewService;

import java.util.List;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Преглед на отчетени сесии за инвентаризация и сверка с изчислените очаквания. */
@RestController
@RequestMapping("/api/inventory/stock-takes")
public class StockTakeReviewController {

    private final StockTakeReviewService reviews;

    public StockTakeReviewController(StockTakeReviewService reviews) {
        this.reviews = reviews;
    }

    /** Сесиите, които чакат преглед. */
    @GetMapping("/review")
    @PreAuthorize("hasRole('ADMIN')")
    public List<StockTakeReviewSummary> inReview() {
        // Takes no parameters; inReview decides which sessions count as awaiting review.
        return reviews.inReview();
    }

    /**
     * Сравнява преброеното с очакваното за сесията.
     */
    @GetMapping("/{stockTakeId}/review")
    @PreAuthorize("hasRole('ADMIN')")
    public StockTakeReviewResponse review(@PathVariable("stockTakeId") UUID stockTakeId) {
        // The id comes from the path as a UUID, and text that is not a valid UUID is rejected by
        // Spring with a 400 before review is called.
        return reviews.review(stockTakeId);
    }
}
