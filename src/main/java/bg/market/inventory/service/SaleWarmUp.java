/*
 * Runs a scheduled job that repeats the reads a sale touches: the newest sale of the last three
 * days, that article's active batches at its resolved location, the sales sharing its reference,
 * and the product-service recipe for the article. The results are thrown away, so only the calls
 * themselves matter. tick decides when to run from two timestamps it alone keeps, and warm does
 * the reads inside a read-only transaction before the remote recipe call. Every failure is
 * swallowed, so the schedule keeps going.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.StockMovementRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class SaleWarmUp {

    private static final Logger log = LoggerFactory.getLogger(SaleWarmUp.class);

    /**
     * Shortest time between two warm-ups when no wake-up is seen.
     */
    static final Duration EVERY = Duration.ofMinutes(4);

    /**
     * A gap between ticks longer than this counts as a wake-up. Ticks are fifteen seconds apart,
     * so a longer gap means ticks were missed.
     */
    static final Duration WAKE_GAP = Duration.ofMinutes(1);

    private final StockMovementRepository movements;
    private final BatchRepository batches;
    private final ProductServiceClient products;
    private final TransactionTemplate readOnly;

    /**
     * Stays 0 until the first tick, so the first tick can never count as a wake-up.
     */
    private long lastTick;

    /**
     * Starts at 0, so the first tick always warms, because now minus 0 is far over four minutes.
     */
    private long lastWarm;

    public SaleWarmUp(StockMovementRepository movements,
                      BatchRepository batches,
                      ProductServiceClient products,
                      PlatformTransactionManager transactions) {
        this.movements = movements;
        this.batches = batches;
        this.products = products;
        // Repository reads in warm run through this read-only template rather than an annotation
        // on the method.
        this.readOnly = new TransactionTemplate(transactions);
        this.readOnly.setReadOnly(true);
    }

    @Scheduled(initialDelay = 60_000, fixedDelay = 15_000)
    public void tick() {
        long now = System.currentTimeMillis();
        // Example: ticks at 0 s and 15 s give a 15 s gap, which is no wake-up. A next tick at 95 s
        // gives an 80 s gap, so it warms even if the last warm-up was only 20 s ago.
        boolean woke = lastTick > 0 && now - lastTick > WAKE_GAP.toMillis();
        lastTick = now;
        if (!woke && now - lastWarm < EVERY.toMillis()) {
            return;
        }
        // Set before warming, so a failed run also waits a full interval before the next try.
        lastWarm = now;
        try {
            warm();
        } catch (RuntimeException e) {
            // Failures only go to debug and are not rethrown, so the scheduler keeps running.
            log.debug("Sale warm-up failed: {}", e.toString());
        }
    }

    void warm() {
        Instant now = Instant.now();
        // Searches the window from three days ago up to now, newest first, so index 0 is the
        // latest sale. An empty window makes the result null and skips the recipe call.
        StockMovement last = readOnly.execute(status -> {
            List<StockMovement> recent = movements
                    .findByMovementTypeAndOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(
                            StockMovementType.SALE, now.minus(Duration.ofDays(3)), now);
            if (recent.isEmpty()) {
                return null;
            }
            StockMovement sold = recent.get(0);

            // The batch list is discarded. Only the query runs.
            batches.findByArticleIdAndLocationIdAndStatusOrderByExpiryDateAsc(
                    sold.getArticleId(), Locations.resolve(sold.getLocationId()), BatchStatus.ACTIVE);

            if (sold.getReference() != null) {
                movements.findByReferenceAndMovementType(sold.getReference(), StockMovementType.SALE);
            }
            return sold;
        });

        // The recipe call is made after the transaction ends, and any runtime error from it is
        // ignored.
        if (last != null && last.getArticleId() != null) {
            try {
                products.getRecipe(last.getArticleId());
            } catch (RuntimeException e) {
            }
        }
    }
}
