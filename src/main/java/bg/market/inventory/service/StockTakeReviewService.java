/*
 * Builds read-only review views of stock takes that are waiting for approval. inReview summarises
 * every IN_REVIEW stock take, while review loads one stock take, refuses any other status, and
 * adds its detail lines to the summary. Both paths build their difference lines through
 * differences and derive the summary totals from that same list, so the counts and values agree
 * with the lines shown. Each money value is set to two decimals by money.
 */
package bg.market.inventory.service;

import bg.market.inventory.domain.StockTake;
import bg.market.inventory.domain.StockTakeCode;
import bg.market.inventory.domain.StockTakeLine;
import bg.market.inventory.domain.StockTakeStatus;
import bg.market.inventory.dto.StockTakeReviewResponse;
import bg.market.inventory.dto.StockTakeReviewSummary;
import bg.market.inventory.repository.StockTakeRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StockTakeReviewService {

    private final StockTakeRepository stockTakes;

    public StockTakeReviewService(StockTakeRepository stockTakes) {
        this.stockTakes = stockTakes;
    }

    /* ========= преглед ========= */

    @Transactional(readOnly = true)
    public List<StockTakeReviewSummary> inReview() {
        // The repository query returns the oldest submission first. The difference lines are
        // rebuilt for each stock take to compute its totals.
        return stockTakes.findByStatusOrderBySubmittedAtAsc(StockTakeStatus.IN_REVIEW).stream()
                .map(s -> summary(s, differences(s)))
                .toList();
    }

    @Transactional(readOnly = true)
    public StockTakeReviewResponse review(UUID stockTakeId) {
        // An unknown id ends here with NoSuchElementException, before any status check.
        StockTake s = stockTakes.findById(stockTakeId)
                .orElseThrow(() -> new NoSuchElementException("Инвентаризацията не е намерена: " + stockTakeId));
        if (s.getStatus() != StockTakeStatus.IN_REVIEW) {
            // COMPLETED gets the "already approved" message. Every other non-review status is
            // reported as still being counted.
            throw new NotInReviewException(s.getStatus() == StockTakeStatus.COMPLETED
                    ? "Инвентаризация " + StockTakeCode.of(s) + " вече е одобрена."
                    : "Инвентаризация " + StockTakeCode.of(s) + " не е предадена за преглед - още се брои.");
        }
        List<StockTakeReviewResponse.Line> differences = differences(s);
        StockTakeReviewSummary sum = summary(s, differences);
        // Редовете с разлика, следвани от преброените отново след връщането редове без разлика
        List<StockTakeReviewResponse.Line> lines = new ArrayList<>(differences);
        // The two lists cannot overlap, because differences keeps only non-zero differences and
        // this call keeps only zero ones.
        lines.addAll(recountedWithoutDifference(s));
        return new StockTakeReviewResponse(
                sum.id(), sum.code(), sum.notes(), sum.locationId(),
                sum.startedBy(), sum.startedAt(), sum.submittedBy(), sum.submittedAt(),
                sum.counters(), sum.totalLines(), sum.linesWithDifference(),
                sum.shortageValue(), sum.surplusValue(), sum.netValue(),
                s.getOrderNumber(), s.getCommissionChairman(), s.getCommissionMembers(), s.getReturnReason(),
                s.getReturnedBy(), s.getReturnedAt(), lines);
    }

    // Разликите в низходящ ред по стойност (по-големият проблем - по-нагоре).
    static List<StockTakeReviewResponse.Line> differences(StockTake s) {
        // Lines still pending recount, or missing either quantity, are skipped. They do not count
        // in linesWithDifference, although totalLines in the summary still counts them. For
        // example, values of -30.00 and +12.50 sort as -30.00 first. Ties fall to the larger
        // absolute quantity, then to the name compared case-insensitively, with a null name as
        // empty.
        return s.getLines().stream()
                .filter(l -> !l.isRecountPending() && l.getCountedQuantity() != null && l.getSystemQuantity() != null)
                .map(l -> line(s, l))
                .filter(l -> l.difference().signum() != 0)
                .sorted(Comparator.comparing((StockTakeReviewResponse.Line l) -> l.differenceValue().abs()).reversed()
                        .thenComparing(l -> l.difference().abs(), Comparator.reverseOrder())
                        .thenComparing(l -> l.articleName() == null ? "" : l.articleName(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    // Редовете, преброени отново след връщането и вече без разлика, подредени по име на артикула.
    static List<StockTakeReviewResponse.Line> recountedWithoutDifference(StockTake s) {
        // recountPending is not checked here. Only a recount after the return, with both
        // quantities present and a zero difference, qualifies.
        return s.getLines().stream()
                .filter(l -> recountedAfterReturn(s, l) && l.getCountedQuantity() != null
                        && l.getSystemQuantity() != null)
                .map(l -> line(s, l))
                .filter(l -> l.difference().signum() == 0)
                .sorted(Comparator.comparing(l -> l.articleName() == null ? "" : l.articleName(),
                        String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    // Преброяването е "след връщането", ако е станало в момента на връщането или след него.
    static boolean recountedAfterReturn(StockTake s, StockTakeLine l) {
        Instant returnedAt = s.getReturnedAt();
        // With no return time the result is false. If the return was at 10:00, a recount at 10:00
        // qualifies and one at 09:59 does not.
        return returnedAt != null && l.isRecountRequired()
                && l.getRecountedAt() != null && !l.getRecountedAt().isBefore(returnedAt);
    }

    private static StockTakeReviewResponse.Line line(StockTake s, StockTakeLine l) {
        // Counted minus system, so a negative difference is a shortage. For example, counted 8
        // against system 10 gives -2.
        BigDecimal difference = l.getCountedQuantity().subtract(l.getSystemQuantity());
        // The first count and its counter are exposed only for lines that required a recount, and
        // are null otherwise.
        return new StockTakeReviewResponse.Line(
                l.getArticleId(), l.getArticleName(), StockTakeService.unitOf(l),
                l.getSystemQuantity(), l.getCountedQuantity(), difference,
                money(StockTakeService.differenceValue(l, difference)),
                l.isRecountRequired() ? l.getFirstCountedQuantity() : null,
                l.isRecountRequired() ? l.getFirstCountedBy() : null,
                l.getCountedBy(),
                l.getReasonCode() == null ? null : l.getReasonCode().label(),
                l.getNote(),
                recountedAfterReturn(s, l));
    }

    private static StockTakeReviewSummary summary(StockTake s,
                                                  List<StockTakeReviewResponse.Line> differences) {
        BigDecimal shortage = BigDecimal.ZERO;
        BigDecimal surplus = BigDecimal.ZERO;
        for (StockTakeReviewResponse.Line l : differences) {
            // A value of exactly zero lands in surplus, which leaves the total unchanged. Shortage
            // stays negative, so net is a plain sum. For example, -30.00 and +12.50 give a net of
            // -17.50.
            if (l.differenceValue().signum() < 0) shortage = shortage.add(l.differenceValue());
            else surplus = surplus.add(l.differenceValue());
        }
        // Counters are gathered from all lines, including those with no difference, and are
        // de-duplicated and sorted in natural string order.
        List<String> counters = s.getLines().stream()
                .map(StockTakeLine::getCountedBy)
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .toList();
        return new StockTakeReviewSummary(
                s.getId(), StockTakeCode.of(s), s.getNotes(), s.getLocationId(),
                s.getStartedBy(), s.getStartedAt(), s.getSubmittedBy(), s.getSubmittedAt(),
                counters, s.getLines().size(), differences.size(),
                money(shortage), money(surplus), money(shortage.add(surplus)));
    }

    private static BigDecimal money(BigDecimal v) {
        // HALF_UP rounds a halfway digit away from zero, so 2.345 becomes 2.35 and -2.345 becomes
        // -2.35.
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    /** Опит да се отвори прегледът за инвентаризация, която не е в преглед. */
    public static class NotInReviewException extends IllegalStateException {
        /**
         * Because it extends IllegalStateException, handlers for that type also catch this
         * refusal.
         */
        public NotInReviewException(String message) {
            super(message);
        }
    }

}
