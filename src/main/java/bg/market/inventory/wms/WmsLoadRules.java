/*
 * Static comparison of a pallet's net stock movement against its target per article, producing one
 * row per article and at most one summary message, plus a helper that keeps the first recorded
 * temperature.
 */
package bg.market.inventory.wms;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public final class WmsLoadRules {

    private WmsLoadRules() {}

    public static WmsRunDtos.LoadCheck check(UUID palletId,
                                             Map<UUID, BigDecimal> net,
                                             Map<UUID, BigDecimal> target) {
        // Sorting by the UUID string fixes the row order, and the union covers articles present on
        // only one side.
        TreeSet<UUID> articles = new TreeSet<>(Comparator.comparing(UUID::toString));
        articles.addAll(net.keySet());
        articles.addAll(target.keySet());

        List<WmsRunDtos.ArticleCheck> rows = new ArrayList<>();
        BigDecimal more = BigDecimal.ZERO;
        BigDecimal less = BigDecimal.ZERO;
        for (UUID article : articles) {
            // Negative targets are clamped to zero and a missing side counts as zero. Example:
            // target A=10, B=5 and net A=12, B=5, C=-1 give differences 2, 0 and -1, so more is 2
            // and less is 1.
            BigDecimal t = target.getOrDefault(article, BigDecimal.ZERO).max(BigDecimal.ZERO);
            BigDecimal n = net.getOrDefault(article, BigDecimal.ZERO);
            BigDecimal difference = n.subtract(t);
            if (difference.signum() > 0) {
                more = more.add(difference);
            } else if (difference.signum() < 0) {
                less = less.add(difference.negate());
            }
            rows.add(new WmsRunDtos.ArticleCheck(article, t, n, difference));
        }

        String message = null;
        // When both an excess and a shortfall exist only the excess total is reported, so the
        // example above yields a flagged message with 2.
        if (more.signum() > 0) {
            message = "Товарен два пъти - наличността е намалена с " + plain(more)
                    + " в повече.";
        } else if (less.signum() > 0) {
            message = "Товарен два пъти - наличността е намалена с " + plain(less) + " по-малко.";
        }
        return new WmsRunDtos.LoadCheck(palletId, message != null, message, rows);
    }

    public static BigDecimal firstTemperature(BigDecimal stored, BigDecimal given) {
        // The stored value wins; the given one is used only when nothing is stored.
        return stored != null ? stored : given;
    }

    private static String plain(BigDecimal value) {
        // Example: 2.500 prints as 2.5 and 1E+1 as 10.
        return value.stripTrailingZeros().toPlainString();
    }
}
