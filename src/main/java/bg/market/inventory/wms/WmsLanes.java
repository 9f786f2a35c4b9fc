/*
 * Manages lanes and their per-date assignment to stores on top of the two lane repositories. Lane
 * edits are partial: only fields reported as sent are applied. Giving, retaking and releasing a
 * lane-day all key on WmsLaneDay.idFor, so a lane and date share one row that is reopened rather
 * than duplicated, and releasing stamps the time from the injectable clock. Store ownership is
 * checked through WmsStoreAccess only in give.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.DocumentCodes;
import bg.market.replication.SentFields;

import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WmsLanes {

    private final WmsLaneRepository lanes;
    private final WmsLaneDayRepository laneDays;
    private final WmsStoreAccess access;

    /**
     * Defaults to the system clock in the shop zone; setClock replaces it, which fixes the
     * timestamps written by release.
     */
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);

    public WmsLanes(WmsLaneRepository lanes, WmsLaneDayRepository laneDays, WmsStoreAccess access) {
        this.lanes = lanes;
        this.laneDays = laneDays;
        this.access = access;
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    @Transactional(readOnly = true)
    public List<WmsSortingDtos.LaneResponse> list() {
        return lanes.findAllByOrderByCodeAscIdAsc().stream().map(WmsLanes::toResponse).toList();
    }

    @Transactional
    public WmsSortingDtos.LaneResponse create(WmsSortingDtos.LaneRequest request) {
        WmsLane lane = new WmsLane();
        lane.setCode(code(request.code()));
        lane.setName(blankToNull(request.name()));
        // A missing active flag means a new lane starts active; only an explicit false creates it
        // stopped.
        lane.setActive(request.active() == null || request.active());
        return toResponse(lanes.save(lane));
    }

    @Transactional
    public WmsSortingDtos.LaneResponse update(UUID id, WmsSortingDtos.LaneRequest request,
                                              Set<String> sent) {
        WmsLane lane = lane(id);
        // Sent fields are applied even when null: a sent null or blank code fails in code(), while
        // a sent null or blank name clears the name.
        if (SentFields.sent(sent, "code")) {
            lane.setCode(code(request.code()));
        }
        if (SentFields.sent(sent, "name")) {
            lane.setName(blankToNull(request.name()));
        }
        // A sent null active is ignored, so activity only changes through an explicit boolean.
        if (SentFields.sent(sent, "active") && request.active() != null) {
            lane.setActive(request.active());
        }
        return toResponse(lanes.save(lane));
    }

    // Дава лентата на магазин за датата. Повторение към същия магазин връща
    // съществуващия ред; към друг магазин е конфликт.
    @Transactional
    public WmsSortingDtos.LaneDayResponse give(LocalDate date, UUID laneId,
                                               WmsSortingDtos.LaneDayRequest request, Set<String> sent,
                                               AuthenticatedUser user) {
        // storeId is used only when SentFields reports it as sent; otherwise it is treated like an
        // explicit null and rejected.
        UUID storeId = SentFields.sent(sent, "storeId") ? request.storeId() : null;
        if (storeId == null) {
            throw new IllegalArgumentException("Липсва магазинът (storeId).");
        }
        // Ownership is checked before the lane is loaded, so a store the user may not act for
        // fails before any lane lookup.
        access.checkOwn(storeId, user);
        WmsLane lane = lane(laneId);
        if (!lane.isActive()) {
            throw new IllegalArgumentException("Лента " + lane.getCode() + " е спряна.");
        }

        // Lookup by the computed id finds this lane's row for the date in any state, live or
        // released.
        UUID id = WmsLaneDay.idFor(laneId, date);
        WmsLaneDay day = laneDays.findById(id).orElse(null);

        // Вече дадена и неосвободена лента: повторение към същия магазин е no-op,
        // към друг магазин - конфликт.
        if (day != null && day.getReleasedAt() == null) {
            if (day.getStoreId().equals(storeId)) {
                return toResponse(day);
            }
            throw new WmsConflictException("Лента " + lane.getCode()
                    + " е дадена на друг магазин за " + date + ".");
        }

        // Магазинът вече държи друга лента за датата - един магазин, една лента.
        for (WmsLaneDay held : laneDays.findByStoreIdAndDeliveryDateAndReleasedAtIsNull(storeId, date)) {
            if (!held.getLaneId().equals(laneId)) {
                throw new WmsConflictException("Магазинът вече има лента за " + date
                        + " - един магазин, една лента.");
            }
        }

        // A released row is reused rather than replaced: it takes the new store and its releasedAt
        // is cleared, keeping one row per lane and date.
        if (day == null) {
            day = new WmsLaneDay();
            day.setId(id);
            day.setLaneId(laneId);
            day.setDeliveryDate(date);
        }
        day.setStoreId(storeId);
        day.setReleasedAt(null);
        return toResponse(laneDays.save(day));
    }

    // Живата лента на магазин за дата; при няколко - тази с най-малкия id.
    @Transactional(readOnly = true)
    public WmsLaneDay current(UUID storeId, LocalDate date) {
        // With several live rows the one whose id string sorts first wins, so the result is
        // deterministic; with none it returns null.
        return laneDays.findByStoreIdAndDeliveryDateAndReleasedAtIsNull(storeId, date)
                .stream()
                .min((a, b) -> a.getId().toString().compareTo(b.getId().toString()))
                .orElse(null);
    }

    // Взема отново лентата за магазина; конфликт, ако тя е жива при друг магазин.
    // Без ред за лентата и датата връща null.
    @Transactional
    public WmsLaneDay retake(UUID storeId, LocalDate date, UUID laneId) {
        // Example: a row released by store A can be retaken by store B; a live row of A retaken by
        // B conflicts; a live row of A retaken by A is saved with the same store and releasedAt
        // still null.
        WmsLaneDay day = laneDays.findById(WmsLaneDay.idFor(laneId, date)).orElse(null);
        if (day == null) {
            return null;
        }
        if (day.getReleasedAt() == null && !day.getStoreId().equals(storeId)) {
            throw new WmsConflictException("Лентата вече е дадена на друг магазин - избери друга.");
        }
        day.setStoreId(storeId);
        day.setReleasedAt(null);
        return laneDays.save(day);
    }

    // Живите (неосвободени) лентодни за датата.
    @Transactional(readOnly = true)
    public List<WmsLaneDay> held(LocalDate date) {
        // Loads every row of the date and filters live ones in memory, unlike the store-scoped
        // query, which filters on releasedAt in the database.
        return laneDays.findByDeliveryDate(date).stream().filter(d -> d.getReleasedAt() == null).toList();
    }

    // Освобождава всички живи лентодни на магазина за датата.
    @Transactional
    public void release(UUID storeId, LocalDate date) {
        // Each row gets its own clock reading; with no live rows nothing is saved. Released rows
        // stay in the table and can be reopened by give or retake.
        for (WmsLaneDay day : laneDays.findByStoreIdAndDeliveryDateAndReleasedAtIsNull(storeId, date)) {
            day.setReleasedAt(clock.instant());
            laneDays.save(day);
        }
    }

    /**
     * Package-private lookup; an unknown id raises NoSuchElementException naming the id.
     */
    WmsLane lane(UUID id) {
        return lanes.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такава лента: " + id));
    }

    private static String code(String code) {
        // Null or blank codes are rejected; surrounding spaces are trimmed, e.g. " A1 " is stored
        // as "A1".
        if (code == null || code.isBlank()) {
            throw new IllegalArgumentException("Лентата трябва да има код.");
        }
        return code.trim();
    }

    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }

    static WmsSortingDtos.LaneResponse toResponse(WmsLane lane) {
        // Accepts null and returns null, unlike the lane-day mapper below, which expects a
        // non-null day.
        return lane == null ? null
                : new WmsSortingDtos.LaneResponse(lane.getId(), lane.getCode(), lane.getName(), lane.isActive());
    }

    private static WmsSortingDtos.LaneDayResponse toResponse(WmsLaneDay day) {
        return new WmsSortingDtos.LaneDayResponse(day.getId(), day.getLaneId(), day.getDeliveryDate(),
                day.getStoreId(), day.getReleasedAt());
    }
}
