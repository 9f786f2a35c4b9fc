package bg.market.inventory.wms;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Společná pravidla pro kopírování řádků do objednávky: přeskočení
 * neobjednatelných a nekladných řádků a zaokrouhlení na násobek.
 */
public final class WmsCopyRules {

    /**
     * Reason used for lines whose quantity is null, zero or negative.
     */
    public static final String NOT_POSITIVE = "Количеството не е по-голямо от нула.";

    private WmsCopyRules() {
    }

    /** Jeden zdrojový řádek. */
    public record Source(UUID articleId, BigDecimal quantity) {
    }

    /** Zkopírované řádky sečtené podle artiklu + přeskočené + zaokrouhlené. */
    public record Result(
            Map<UUID, BigDecimal> lines,
            List<WmsTemplateDtos.SkippedLine> skipped,
            List<WmsTemplateDtos.AdjustedLine> adjusted) {
    }

    /**
     * {@code notOrderable} mapuje neobjednatelné artikly na důvod,
     * {@code multiples} artikly na násobek objednávky.
     */
    public static Result copy(List<Source> sources, Map<UUID, String> notOrderable,
                              Map<UUID, BigDecimal> multiples) {
        // LinkedHashMap keeps articles in the order they first appear in the sources.
        Map<UUID, BigDecimal> lines = new LinkedHashMap<>();
        List<WmsTemplateDtos.SkippedLine> skipped = new ArrayList<>();
        List<WmsTemplateDtos.AdjustedLine> adjusted = new ArrayList<>();
        for (Source s : sources) {
            // Quantity is checked before orderability, so a non-positive line of an inactive
            // article is reported only with NOT_POSITIVE.
            if (s.quantity() == null || s.quantity().signum() <= 0) {
                skipped.add(new WmsTemplateDtos.SkippedLine(
                        s.articleId(), s.quantity(), NOT_POSITIVE));
                continue;
            }
            String reason = notOrderable.get(s.articleId());
            if (reason != null) {
                skipped.add(new WmsTemplateDtos.SkippedLine(s.articleId(), s.quantity(), reason));
                continue;
            }
            // Each source line is rounded on its own before summing: two lines of 2 with multiple
            // 3 give 3 + 3 = 6, not 3.
            BigDecimal rounded = roundUp(s.quantity(), multiples.get(s.articleId()));
            // compareTo, not equals, so 5 rounded with multiple 0.5 (giving 5.0) does not count as
            // adjusted.
            if (rounded.compareTo(s.quantity()) != 0) {
                adjusted.add(new WmsTemplateDtos.AdjustedLine(s.articleId(), s.quantity(), rounded));
            }
            // Více zdrojových řádků téhož artiklu se sečte do jednoho.
            lines.merge(s.articleId(), rounded, BigDecimal::add);
        }
        return new Result(lines, skipped, adjusted);
    }

    /** Zaokrouhlení nahoru na násobek; bez kladného násobku vrací množství beze změny. */
    public static BigDecimal roundUp(BigDecimal quantity, BigDecimal multiple) {
        if (multiple == null || multiple.signum() <= 0) {
            return quantity;
        }
        // Example: 7 with multiple 3 gives ceil(7 / 3) = 3, so 9. A quantity of 6 stays 6.
        BigDecimal times = quantity.divide(multiple, 0, RoundingMode.CEILING);
        return multiple.multiply(times);
    }
}
