package bg.market.inventory.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Прогноза за разпределението на очакваните продажби по партиди. Продажбата
 * не казва от коя партида взима, затова наблюдаваните темпове се разпределят
 * по партидите в реда на изтичане на сроковете им.
 */
public final class ExpiryForecast {

    private ExpiryForecast() {
    }

    /** Партида: идентификатор, срок на годност и още непродаденото количество. */
    public record Lot(UUID id, LocalDate expiry, double remaining) {
    }

    /** Средна продажба по дни от седмицата, общата средна за ден и броят на отчетените дни. */
    public record Rates(double[] byWeekday, double perDay, int openDays) {

        public double on(LocalDate day) {
            // ISO weekday 1..7 maps to index 0 (Monday) through 6 (Sunday).
            return byWeekday[day.getDayOfWeek().getValue() - 1];
        }
    }

    /**
     * Темповете се учат от дневните продажби в consumed (по един елемент на ден,
     * започвайки от from). Броят се само дните от openDays, в които магазинът е
     * работил, и то не преди firstSeen. Ден от седмицата с поне две наблюдения
     * получава своята средна; ден от седмицата, в който магазинът изобщо не е
     * работил, получава нула; останалите - общата средна за ден.
     */
    public static Rates rates(LocalDate from, List<BigDecimal> consumed, Collection<LocalDate> openDays,
                              LocalDate firstSeen) {
        // With no open days given, no day is counted, so every rate comes out as zero.
        Set<LocalDate> open = openDays == null ? Set.of() : Set.copyOf(openDays);
        double[] sum = new double[7];
        int[] count = new int[7];
        boolean[] shopOpened = new boolean[7];
        double total = 0;
        int days = 0;
        List<BigDecimal> values = consumed == null ? List.of() : consumed;
        for (int i = 0; i < values.size(); i++) {
            // Element i of consumed is the sale for from + i.
            LocalDate day = from.plusDays(i);
            if (!open.contains(day)) {
                continue;
            }
            int w = day.getDayOfWeek().getValue() - 1;
            // The weekday is marked as open before the firstSeen check. Days before firstSeen
            // therefore still prevent a zero rate for that weekday, though they are not averaged.
            shopOpened[w] = true;
            if (firstSeen != null && day.isBefore(firstSeen)) {
                continue;
            }
            // Null and negative values count as zero sales.
            double value = values.get(i) == null ? 0 : Math.max(0, values.get(i).doubleValue());
            sum[w] += value;
            count[w]++;
            total += value;
            days++;
        }
        double perDay = days == 0 ? 0 : total / days;
        double[] byWeekday = new double[7];
        for (int w = 0; w < 7; w++) {
            // Example: two Mondays with 4 and 6 give a Monday rate of 5. A single Monday falls
            // back to perDay.
            if (count[w] >= 2) {
                byWeekday[w] = sum[w] / count[w];
            } else if (shopOpened[w] || open.isEmpty()) {
                byWeekday[w] = perDay;
            } else {
                // в този ден от седмицата магазинът не е работил през периода
                byWeekday[w] = 0;
            }
        }
        return new Rates(byWeekday, perDay, days);
    }

    /**
     * Очакваните продажби по партиди: всеки ден търсенето се взима първо от
     * партидата с най-ранен срок, докато тя не изтече или не свърши; за днес
     * се брои само делът todayShare от дневното търсене.
     */
    public static Map<UUID, Double> expectedSales(List<Lot> lots, Rates rates, LocalDate today, double todayShare) {
        // Lots with no expiry or nothing remaining are excluded and do not appear in the result.
        // The sort is stable, so lots with equal expiry keep their input order.
        List<Lot> dated = lots.stream()
                .filter(l -> l.expiry() != null && l.remaining() > 0)
                .sorted((a, b) -> a.expiry().compareTo(b.expiry()))
                .collect(Collectors.toList());
        // Every included lot appears in the result, with 0.0 if nothing is expected to sell.
        Map<UUID, Double> sold = new LinkedHashMap<>();
        double[] left = new double[dated.size()];
        for (int i = 0; i < dated.size(); i++) {
            left[i] = dated.get(i).remaining();
            sold.put(dated.get(i).id(), 0.0);
        }
        if (dated.isEmpty()) {
            return sold;
        }
        LocalDate last = dated.get(dated.size() - 1).expiry();
        // todayShare is clamped to 0..1.
        double share = Math.max(0, Math.min(1, todayShare));
        // The horizon runs through the latest expiry inclusive. If every lot has already expired,
        // the loop does not run.
        long horizon = ChronoUnit.DAYS.between(today, last);
        for (long d = 0; d <= horizon; d++) {
            LocalDate day = today.plusDays(d);
            double demand = rates.on(day) * (d == 0 ? share : 1);
            // Demand goes to the earliest lot still within its expiry day. Demand no lot can cover
            // is dropped and not carried over. Example: rate 3, share 0.5, lot A has 4 left
            // expiring tomorrow, B has 10. Today A gets 1.5. Tomorrow A gets 2.5 and B gets 0.5.
            for (int i = 0; i < dated.size() && demand > 1e-9; i++) {
                if (dated.get(i).expiry().isBefore(day) || left[i] <= 0) {
                    continue;
                }
                double take = Math.min(left[i], demand);
                left[i] -= take;
                demand -= take;
                sold.merge(dated.get(i).id(), take, Double::sum);
            }
        }
        return sold;
    }

}
