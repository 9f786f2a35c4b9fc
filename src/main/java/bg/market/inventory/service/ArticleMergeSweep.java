package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.config.ServiceCallToken;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Catches up on article merges after the fact.
 *
 * Every settled merge from product-service is run again here; whatever has
 * reached the merged article in the meantime is moved to the surviving
 * article, and product-service gets a report only when something was moved.
 *
 * A merge that fails (for example both articles on one open stock take) is
 * logged and waits for the next run; the other merges go on.
 */
@Component
public class ArticleMergeSweep {

    private static final Logger log = LoggerFactory.getLogger(ArticleMergeSweep.class);

    /**
     * Names this service in the report sent to product-service.
     */
    static final String SERVICE = "inventory";

    private final ProductServiceClient products;
    private final ArticleMergeService merges;

    public ArticleMergeSweep(ProductServiceClient products, ArticleMergeService merges) {
        this.products = products;
        this.merges = merges;
    }

    /** Nightly, by default at 03:45. */
    @Scheduled(cron = "${article-merge.sweep-cron:0 45 3 * * *}")
    public void nightly() {
        run();
    }

    /** Once after start (by default after 25 minutes); the fixed delay is long
     *  enough that it does not repeat in practice. */
    @Scheduled(initialDelayString = "${article-merge.sweep-after-start:PT25M}",
            fixedDelayString = "P3650D")
    public void afterStart() {
        run();
    }

    void run() {
        try {
            // Failures in fetching the settled merges end up here. They are logged, and the
            // scheduled method returns normally.
            int merges = ServiceCallToken.asService(this::sweep);
            if (merges > 0) {
                log.info("Article merge sweep: rows that came late moved for {} merge(s)", merges);
            }
        } catch (RuntimeException e) {
            log.warn("Article merge sweep failed - tried again next time: {}", e.getMessage());
        }
    }

    int sweep() {
        int moves = 0;
        for (ProductServiceClient.SettledMergeView merge : products.settledMerges()) {
            // Each merges.merge call goes through the Spring proxy and runs in its own
            // transaction, so a failing merge rolls back only itself.
            try {
                // keep/merged: the target is the SURVIVOR - rows follow it
                Map<String, Integer> moved = merges.merge(
                        merge.targetArticleId(), merge.mergedArticleId());
                // A merge that finds nothing left returns an empty map and sends no report. The
                // counter counts merges with moves, not rows.
                if (!moved.isEmpty()) {
                    products.reportLateMerge(merge.id(),
                            new ProductServiceClient.LateMergeReport(SERVICE, moved));
                    moves++;
                }
            } catch (RuntimeException e) {
                // a failing merge stays for the next round, the rest are not stuck
                log.warn("Article merge sweep: merge {} waits - {}", merge.id(), e.getMessage());
            }
        }
        return moves;
    }
}
