/*
 * Splits an available quantity of one article among order lines. allocate serves priority groups
 * from the lowest number up: a group whose total request fits is filled completely, otherwise its
 * lines get one step each in a fixed turn order until no step fits. allocateAbove first grants
 * each store a floor over its lines, then passes the remaining quantity and the reduced requests
 * to allocate and adds the floors back.
 */
package bg.market.inventory.wms;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class WmsAllocation {

    public record Line(UUID lineId, UUID storeId, int priority, String storeCode,
                       BigDecimal requested, BigDecimal multipleOf) {
    }

    /**
     * Turn order for shortage rounds is store code with nulls last, then store id text with a null
     * id as empty text, then line id text, so repeated runs give the same split.
     */
    private static final Comparator<Line> TURN = Comparator
            .comparing(Line::storeCode, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(line -> line.storeId() == null ? "" : line.storeId().toString())
            .thenComparing(line -> line.lineId().toString());

    private WmsAllocation() {
    }

    public static Map<UUID, BigDecimal> allocate(BigDecimal available, List<Line> lines) {
        // A null or negative available amount counts as zero; every line still receives an entry
        // of zero.
        BigDecimal left = available == null || available.signum() < 0 ? BigDecimal.ZERO : available;
        Map<UUID, BigDecimal> given = new HashMap<>();
        TreeMap<Integer, List<Line>> byPriority = new TreeMap<>();
        for (Line line : lines) {
            given.put(line.lineId(), BigDecimal.ZERO);
            byPriority.computeIfAbsent(line.priority(), p -> new ArrayList<>()).add(line);
        }

        for (List<Line> group : byPriority.values()) {
            BigDecimal asked = group.stream().map(WmsAllocation::asked)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            if (asked.compareTo(left) <= 0) {
                group.forEach(line -> given.put(line.lineId(), asked(line)));
                left = left.subtract(asked);
                continue;
            }
            // Not enough for the whole group: hand out one step per line in turn until nothing moves.
            List<Line> turns = new ArrayList<>(group);
            turns.sort(TURN);
            // Example: with 10 left and two lines asking 6 each with step 4, the first pass gives
            // 4 and 4. The second pass fits neither, since 4 exceeds the 2 left, so both end at 4
            // and 2 carries on to the next priority group.
            boolean moved = true;
            while (moved) {
                moved = false;
                for (Line line : turns) {
                    BigDecimal step = step(line);
                    BigDecimal next = given.get(line.lineId()).add(step);
                    // A step is skipped when it exceeds what is left or would push the line past
                    // its request, so in a shortage a line gets only whole steps and never more
                    // than it asked.
                    if (step.compareTo(left) <= 0 && next.compareTo(asked(line)) <= 0) {
                        given.put(line.lineId(), next);
                        left = left.subtract(step);
                        moved = true;
                    }
                }
            }
        }
        return given;
    }

    public static Map<UUID, BigDecimal> allocateAbove(BigDecimal available, List<Line> lines,
                                                       Map<UUID, BigDecimal> floorByStore) {
        BigDecimal left = available == null || available.signum() < 0 ? BigDecimal.ZERO : available;
        Map<UUID, BigDecimal> floorLeft = new HashMap<>();
        floorByStore.forEach((store, floor) -> {
            if (floor != null && floor.signum() > 0) {
                floorLeft.put(store, floor);
            }
        });

        // Each store's floor is given first, spread over its lines in line id order.
        List<Line> inOrder = new ArrayList<>(lines);
        inOrder.sort(Comparator.comparing(line -> line.lineId().toString()));

        Map<UUID, BigDecimal> floorGiven = new HashMap<>();
        Map<UUID, Line> lastOfStore = new HashMap<>();
        for (Line line : inOrder) {
            lastOfStore.put(line.storeId(), line);
            BigDecimal floor = floorLeft.getOrDefault(line.storeId(), BigDecimal.ZERO);
            // Example: a floor of 5 for a store whose lines ask 3 and 1 gives them 3 and 1. The 1
            // of floor still left goes to the store's last line in id order, which then holds 2,
            // above its request.
            BigDecimal give = floor.min(asked(line));
            floorGiven.put(line.lineId(), give);
            floorLeft.put(line.storeId(), floor.subtract(give));
        }
        floorLeft.forEach((store, rest) -> {
            Line last = lastOfStore.get(store);
            if (rest.signum() > 0 && last != null) {
                floorGiven.merge(last.lineId(), rest, BigDecimal::add);
            }
        });

        // Floors are granted in full even when they exceed the available amount; left then stops
        // at zero. Floors of stores with no lines are never granted.
        BigDecimal floors = floorGiven.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        left = left.subtract(floors).max(BigDecimal.ZERO);

        List<Line> rest = new ArrayList<>();
        for (Line line : lines) {
            // Each line now asks only for what its floor did not already cover, never below zero.
            BigDecimal still = asked(line).subtract(floorGiven.get(line.lineId())).max(BigDecimal.ZERO);
            rest.add(new Line(line.lineId(), line.storeId(), line.priority(), line.storeCode(),
                    still, line.multipleOf()));
        }
        Map<UUID, BigDecimal> given = allocate(left, rest);
        given.replaceAll((lineId, quantity) -> quantity.add(floorGiven.get(lineId)));
        return given;
    }

    private static BigDecimal asked(Line line) {
        return line.requested() == null || line.requested().signum() < 0 ? BigDecimal.ZERO : line.requested();
    }

    private static BigDecimal step(Line line) {
        return line.multipleOf() == null || line.multipleOf().signum() <= 0
                ? BigDecimal.ONE : line.multipleOf();
    }
}
