/*
 * Builds per-article daily demand reports for one location from the stock_movements and batches
 * tables. dailyDemand runs five SQL reads: netted daily SALE, PRODUCTION_CONSUMPTION and
 * SALE_RETURN totals; the days with sales; current on-hand stock per article; a per-day stock
 * timeline rebuilt backwards from that stock; and the net change since the period start. It then
 * passes them with the stock thresholds to combine, which builds one entry per article.
 * consumption runs only the first three reads, in the shop zone. Every query uses the zone string
 * from sqlZone and the half-open window [from 00:00, to+1 00:00), so SQL day buckets line up with
 * the day indexes combine derives from the from date.
 */
package bg.market.inventory.service;

import bg.market.inventory.domain.ArticleStockSettings;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.dto.DemandDtos;
import bg.market.inventory.repository.ArticleAutoMinimumRepository;
import bg.market.inventory.repository.ArticleStockSettingsRepository;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only demand and stock-timeline queries per location. Movements are
 * bucketed into calendar days with AT TIME ZONE in SQL.
 *
 * SALE_RETURN movements carrying one of the known return notes are netted
 * against the sale with the same reference and article, so an undone sale
 * does not count as demand.
 */
@Service
public class DemandQueryService {

    // Longest period dailyDemand accepts, in days.
    static final int MAX_DAYS = 1100;

    /**
     * Every read binds its parameters positionally, in the order the placeholders appear in the
     * SQL text.
     */
    private final JdbcTemplate jdbc;
    private final ArticleStockSettingsRepository settings;
    /**
     * Not final and may stay null: only the optional setter assigns it, and dailyDemand then uses
     * an empty list of auto minimums.
     */
    private ArticleAutoMinimumRepository autoMinimums;

    public DemandQueryService(JdbcTemplate jdbc, ArticleStockSettingsRepository settings) {
        this.jdbc = jdbc;
        this.settings = settings;
    }

    /**
     * required = false lets the service start without an ArticleAutoMinimumRepository bean, in
     * which case this setter is never called.
     */
    @Autowired(required = false)
    public void setAutoMinimums(ArticleAutoMinimumRepository autoMinimums) {
        this.autoMinimums = autoMinimums;
    }

    // Signed stock change of a movement: inbound stock-affecting types add,
    // types that do not affect stock count as zero, all others subtract.
    // Generated from StockMovementType so every type is covered.
    static final String INBOUND = java.util.Arrays.stream(StockMovementType.values())
            .filter(t -> t.inbound() && t.affectsStock())
            .map(t -> "'" + t.name() + "'")
            .collect(java.util.stream.Collectors.joining(", "));
    /**
     * The CASE tests the inbound list first, then each type that does not affect stock. INBOUND
     * holds only stock-affecting types, so the two groups never overlap. A quantity of 4 gives +4
     * for an inbound stock type and 0 for a non-stock type. Any other movement_type, including
     * values not in the enum, gives -4.
     */
    static final String DELTA = "CASE WHEN movement_type IN (" + INBOUND + ") THEN quantity "
            + java.util.Arrays.stream(StockMovementType.values())
                    .filter(t -> !t.affectsStock())
                    .map(t -> "WHEN movement_type = '" + t.name() + "' THEN 0 ")
                    .collect(java.util.stream.Collectors.joining())
            + "ELSE -quantity END";

    /** Stock timeline per article and day: the ledger is walked backwards
     *  from the article's on-hand stock to rebuild the level before/after
     *  each movement. $1 location, $2 window start, $3 location again,
     *  $4 zone, $5 last day. */
    static final String STOCK_DAYS_SQL =
            "WITH m AS (SELECT id, article_id, occurred_at, movement_type, "
            + DELTA + " AS delta"
            + " FROM stock_movements WHERE location_id = ? AND occurred_at >= ?),"
            + " totals AS (SELECT article_id, SUM(delta) AS total FROM m GROUP BY article_id),"
            + " stock AS (SELECT article_id, SUM(remaining_quantity) AS on_hand FROM batches"
            + " WHERE location_id = ? GROUP BY article_id),"
            + " levels AS (SELECT m.id, m.article_id, m.occurred_at, m.movement_type, m.delta,"
            + " (m.occurred_at AT TIME ZONE ?)::date AS day,"
            + " COALESCE(s.on_hand, 0) - t.total"
            + " + SUM(m.delta) OVER (PARTITION BY m.article_id ORDER BY m.occurred_at, m.id"
            + " ROWS UNBOUNDED PRECEDING) AS level"
            + " FROM m JOIN totals t ON t.article_id = m.article_id"
            + " LEFT JOIN stock s ON s.article_id = m.article_id),"
            + " runs AS (SELECT l.*, SUM(CASE WHEN level > 0 THEN 1 ELSE 0 END) OVER"
            + " (PARTITION BY article_id, day ORDER BY occurred_at, id"
            + " ROWS BETWEEN CURRENT ROW AND UNBOUNDED FOLLOWING) AS stock_later FROM levels l)"
            + " SELECT article_id, day,"
            + " (ARRAY_AGG(level - delta ORDER BY occurred_at, id))[1] AS open_level,"
            + " (ARRAY_AGG(level ORDER BY occurred_at DESC, id DESC))[1] AS close_level,"
            + " MIN(level) AS low_level,"
            + " MIN(occurred_at) FILTER (WHERE level <= 0) AS out_at,"
            + " MAX(occurred_at) FILTER (WHERE movement_type = 'SALE') AS last_sale_at,"
            + " MIN(occurred_at) FILTER (WHERE level <= 0 AND stock_later = 0) AS last_out_at"
            + " FROM runs WHERE day <= ? GROUP BY article_id, day";

    /**
     * One STOCK_DAYS_SQL row per article and day. Open is the level before the day's first
     * movement, close the level after its last, and low the lowest level after any movement. outAt
     * is the first movement that left the level at or below zero. lastOutAt is the first movement
     * of the final run at or below zero lasting to day's end, and is null if the day ends with
     * stock. The level before the window is on_hand minus the net change since then: on_hand 10
     * after +5 and -3 means the article began at 8.
     */
    record StockDayRow(UUID articleId, LocalDate day,
                       BigDecimal open, BigDecimal close, BigDecimal low,
                       Instant outAt, Instant lastSaleAt, Instant lastOutAt) {}

    /** Net stock change per article since a given instant. $1 location, $2 instant. */
    static final String MOVED_SINCE_SQL =
            "SELECT article_id, SUM(" + DELTA + ") AS total FROM stock_movements"
            + " WHERE location_id = ? AND occurred_at >= ? GROUP BY article_id";

    /** Daily SALE, PRODUCTION_CONSUMPTION and SALE_RETURN totals, with returns carrying one of the
     *  three notes netted against the sale they undo. $1 zone, $2 location, $3 from, $4 to-excl,
     *  then the three return notes. */
    static final String DAY_TOTALS_SQL =
            "WITH m AS ("
            + " SELECT article_id, reference, (occurred_at AT TIME ZONE ?)::date AS day, movement_type, note, quantity"
            + " FROM stock_movements WHERE location_id = ? AND occurred_at >= ? AND occurred_at < ?"
            + " AND movement_type IN ('SALE', 'PRODUCTION_CONSUMPTION', 'SALE_RETURN')),"
            + " p AS (SELECT reference, article_id, day, SUM(quantity) AS q FROM m"
            + " WHERE movement_type = 'SALE_RETURN' AND note IN (?, ?, ?) GROUP BY reference, article_id, day),"
            + " s AS (SELECT reference, article_id, day, SUM(quantity) AS q FROM m"
            + " WHERE movement_type = 'SALE' GROUP BY reference, article_id, day),"
            + " undone AS (SELECT pt.reference, pt.article_id, LEAST(pt.q, st.q) AS q FROM"
            + " (SELECT reference, article_id, SUM(q) AS q FROM p GROUP BY reference, article_id) pt"
            + " JOIN (SELECT reference, article_id, SUM(q) AS q FROM s GROUP BY reference, article_id) st"
            + " ON st.reference = pt.reference AND st.article_id = pt.article_id),"
            + " s_off AS (SELECT s.article_id, s.day, GREATEST(0, LEAST(s.q,"
            + " u.q - COALESCE(SUM(s.q) OVER (PARTITION BY s.reference, s.article_id ORDER BY s.day"
            + " ROWS BETWEEN UNBOUNDED PRECEDING AND 1 PRECEDING), 0))) AS q"
            + " FROM s JOIN undone u ON u.reference = s.reference AND u.article_id = s.article_id),"
            + " p_off AS (SELECT p.article_id, p.day, GREATEST(0, LEAST(p.q,"
            + " u.q - COALESCE(SUM(p.q) OVER (PARTITION BY p.reference, p.article_id ORDER BY p.day"
            + " ROWS BETWEEN UNBOUNDED PRECEDING AND 1 PRECEDING), 0))) AS q"
            + " FROM p JOIN undone u ON u.reference = p.reference AND u.article_id = p.article_id)"
            + " SELECT article_id, day, movement_type, SUM(quantity) AS quantity FROM ("
            + " SELECT article_id, day, movement_type, quantity FROM m"
            + " UNION ALL SELECT article_id, day, 'SALE', -q FROM s_off"
            + " UNION ALL SELECT article_id, day, 'SALE_RETURN', -q FROM p_off"
            + ") moved GROUP BY article_id, day, movement_type";

    /**
     * One DAY_TOTALS_SQL row after netting. The undone quantity per reference and article is the
     * smaller of its noted returns and its sales inside the window, taken from the earliest days
     * first. Sales of 3 on day 1 and 2 on day 2 with a noted return of 4 on day 2 give undone 4,
     * so SALE becomes 0 and 1 and the return becomes 0. Returns without one of the three notes
     * stay as they are.
     */
    record DayTotal(UUID articleId, LocalDate day, StockMovementType type, BigDecimal quantity) {}
    /**
     * firstSeen is the earliest of delivery_date and created_at over the article's batches, as a
     * date in the query zone, or null when the article has no such timestamp.
     */
    record StockRow(UUID articleId, BigDecimal onHand, LocalDate firstSeen) {}

    @Transactional(readOnly = true)
    public DemandDtos.DailyDemand dailyDemand(UUID locationId, LocalDate from, LocalDate to) {
        // A null location falls back to Locations.DEFAULT; the resolved id is also returned in the
        // result.
        var where = locationId != null ? locationId : Locations.DEFAULT;
        // Both dates are required; from may equal to, which gives a one-day period.
        if (from == null || to == null || to.isBefore(from)) {
            throw new IllegalArgumentException("Периодът трябва да има начало и край, началото не след края.");
        }
        // Both ends count: the 1st to the 10th of a month is 9 days apart plus 1, so 10 days.
        // Anything above MAX_DAYS is rejected before any query runs.
        if (java.time.temporal.ChronoUnit.DAYS.between(from, to) + 1 > MAX_DAYS) {
            throw new IllegalArgumentException("Периодът е най-много " + MAX_DAYS + " дни.");
        }
        // Days are bucketed in the JVM default zone here, whereas consumption uses the shop zone.
        ZoneId zone = ZoneId.systemDefault();
        // The same string goes to every AT TIME ZONE parameter, so the SQL dates match the Java
        // dates built from this zone.
        String sqlZone = sqlZone(zone);
        OffsetDateTime start = from.atStartOfDay(zone).toOffsetDateTime();
        // The exclusive end is the midnight after the last day, so the filter occurred_at >= start
        // AND occurred_at < end includes the whole last day.
        OffsetDateTime end = to.plusDays(1).atStartOfDay(zone).toOffsetDateTime();

        // Parameters follow placeholder order: zone, location, start, end, then the three return
        // notes, compared by exact text against the note column.
        List<DayTotal> totals = jdbc.query(DAY_TOTALS_SQL,
                (rs, n) -> new DayTotal(
                        rs.getObject("article_id", UUID.class),
                        rs.getObject("day", LocalDate.class),
                        StockMovementType.valueOf(rs.getString("movement_type")),
                        rs.getBigDecimal("quantity")),
                sqlZone, where, start, end,
                "Махнато от сметката след прекъснато приключване - върнато в наличност",
                "Сметката е отказана след прекъснато приключване - върнато в наличност",
                "Сметката е задържана след прекъснато приключване - върнато в наличност");

        // Days with at least one sale.
        List<LocalDate> openDays = jdbc.query(
                "SELECT DISTINCT (occurred_at AT TIME ZONE ?)::date AS day FROM stock_movements"
                        + " WHERE location_id = ? AND movement_type = 'SALE'"
                        + " AND occurred_at >= ? AND occurred_at < ? ORDER BY day",
                (rs, n) -> rs.getObject("day", LocalDate.class),
                sqlZone, where, start, end);

        // Batches are read without a time filter, so on_hand is the current remaining quantity,
        // not a value at the period end.
        List<StockRow> stock = jdbc.query(
                "SELECT article_id, SUM(remaining_quantity) AS on_hand,"
                        + " MIN(LEAST(delivery_date, created_at)) AS first_at FROM batches"
                        + " WHERE location_id = ? GROUP BY article_id",
                (rs, n) -> {
                    // getTimestamp keeps a null first_at as null, which becomes a null firstSeen.
                    Timestamp first = rs.getTimestamp("first_at");
                    return new StockRow(rs.getObject("article_id", UUID.class),
                            rs.getBigDecimal("on_hand"),
                            first == null ? null : first.toInstant().atZone(zone).toLocalDate());
                }, where);

        // Binds location, start, location, zone and last day. Days after to are cut in SQL, and
        // the timeline starts at the period start.
        List<StockDayRow> stockDays = jdbc.query(STOCK_DAYS_SQL,
                (rs, n) -> {
                    // FILTER aggregates are null when the day had no out-of-stock level or no
                    // sale, and stay null here.
                    Timestamp outAt = rs.getTimestamp("out_at");
                    Timestamp lastSale = rs.getTimestamp("last_sale_at");
                    Timestamp lastOut = rs.getTimestamp("last_out_at");
                    return new StockDayRow(rs.getObject("article_id", UUID.class),
                            rs.getObject("day", LocalDate.class),
                            rs.getBigDecimal("open_level"), rs.getBigDecimal("close_level"),
                            rs.getBigDecimal("low_level"),
                            outAt == null ? null : outAt.toInstant(),
                            lastSale == null ? null : lastSale.toInstant(),
                            lastOut == null ? null : lastOut.toInstant());
                },
                where, start, where, sqlZone, to);

        // Net change per article since the period start; combine subtracts it from on-hand to get
        // the stock at the start. Articles with no movements are absent and count as zero.
        Map<UUID, BigDecimal> movedSince = new HashMap<>();
        // This query form returns nothing; each row is collected into the map as a side effect.
        jdbc.query(MOVED_SINCE_SQL, rs -> {
            movedSince.put(rs.getObject("article_id", UUID.class), rs.getBigDecimal("total"));
        }, where, start);

        // Thresholds are resolved from every stored settings row and auto minimum, then looked up
        // per article in combine; an article without an entry reports mode MANUAL and null limits.
        Map<UUID, StockThresholds.Effective> thresholds =
                StockThresholds.all(settings.findAll(), autoMinimums == null ? List.of() : autoMinimums.findAll());
        // zone.getId() tells the caller which zone the day indexes and stock-day minutes refer to.
        return new DemandDtos.DailyDemand(where, from, to, zone.getId(), openDays,
                combine(from, to, totals, stock, thresholds, stockDays, movedSince, zone));
    }

    /**
     * Consumption for a calendar period in the shop zone, without thresholds,
     * stock timeline or activity since the period start.
     */
    @Transactional(readOnly = true)
    public DemandDtos.DailyDemand consumption(UUID locationId, LocalDate from, LocalDate to) {
        var where = locationId != null ? locationId : Locations.DEFAULT;
        // Unlike dailyDemand, days here are bucketed in the shop zone, not the JVM default zone.
        ZoneId zone = DocumentCodes.SHOP_ZONE;
        String sqlZone = sqlZone(zone);
        java.time.OffsetDateTime start = from.atStartOfDay(zone).toOffsetDateTime();
        java.time.OffsetDateTime end = to.plusDays(1).atStartOfDay(zone).toOffsetDateTime();
        // Same netted totals query and parameter order as in dailyDemand, so for the same zone the
        // sold, produced and returned figures match between the two reports.
        List<DayTotal> totals = jdbc.query(DAY_TOTALS_SQL,
                (rs, n) -> new DayTotal(
                        rs.getObject("article_id", UUID.class),
                        rs.getObject("day", LocalDate.class),
                        StockMovementType.valueOf(rs.getString("movement_type")),
                        rs.getBigDecimal("quantity")),
                sqlZone, where, start, end,
                "Махнато от сметката след прекъснато приключване - върнато в наличност",
                "Сметката е отказана след прекъснато приключване - върнато в наличност",
                "Сметката е задържана след прекъснато приключване - върнато в наличност");
        List<LocalDate> openDays = jdbc.query(
                "SELECT DISTINCT (occurred_at AT TIME ZONE ?)::date AS day FROM stock_movements"
                        + " WHERE location_id = ? AND movement_type = 'SALE'"
                        + " AND occurred_at >= ? AND occurred_at < ? ORDER BY day",
                (rs, n) -> rs.getObject("day", LocalDate.class),
                sqlZone, where, start, end);
        List<StockRow> stock = jdbc.query(
                "SELECT article_id, SUM(remaining_quantity) AS on_hand,"
                        + " MIN(LEAST(delivery_date, created_at)) AS first_at FROM batches"
                        + " WHERE location_id = ? GROUP BY article_id",
                (rs, n) -> {
                    Timestamp first = rs.getTimestamp("first_at");
                    return new StockRow(rs.getObject("article_id", UUID.class),
                            rs.getBigDecimal("on_hand"),
                            first == null ? null : first.toInstant().atZone(zone).toLocalDate());
                }, where);
        // With empty thresholds, timeline and moved-since map, every entry reports mode MANUAL,
        // null min and max, no stock days, and a start stock equal to current on-hand.
        return new DemandDtos.DailyDemand(where, from, to, zone.getId(), openDays,
                combine(from, to, totals, stock, Map.of(), List.of(), Map.of(), zone));
    }

    /** Overload taking raw stock settings: no stock timeline, no activity since the period start. */
    static List<DemandDtos.ArticleDemand> combine(LocalDate from, LocalDate to,
                                                  List<DayTotal> totals,
                                                  List<StockRow> stock,
                                                  Map<UUID, ArticleStockSettings> thresholds) {
        Map<UUID, StockThresholds.Effective> effective = new HashMap<>();
        // Each settings row is converted with a null third argument before delegating.
        thresholds.forEach((id, row) -> effective.put(id, StockThresholds.effective(id, row, null)));
        // The zone only affects the timeline, which is empty here, so the JVM default is passed.
        return combine(from, to, totals, stock, effective, List.of(), Map.of(), ZoneId.systemDefault());
    }

    /** Pure aggregation of already-loaded rows into one demand entry per article. */
    static List<DemandDtos.ArticleDemand> combine(LocalDate from, LocalDate to,
                                                  List<DayTotal> totals,
                                                  List<StockRow> stock,
                                                  Map<UUID, StockThresholds.Effective> thresholds,
                                                  List<StockDayRow> stockDays,
                                                  Map<UUID, BigDecimal> movedSince,
                                                  ZoneId zone) {
        // Inclusive day count: the 1st to the 3rd gives 3 slots, indexed 0 to 2.
        int days = (int) java.time.temporal.ChronoUnit.DAYS.between(from, to) + 1;
        // TreeMaps and the TreeSet keep articles in UUID order, so the result order is the same on
        // every call.
        Map<UUID, BigDecimal[]> sold = new TreeMap<>();
        Map<UUID, BigDecimal[]> produced = new TreeMap<>();
        Map<UUID, BigDecimal[]> returned = new TreeMap<>();
        TreeSet<UUID> articles = new TreeSet<>();
        for (DayTotal t : totals) {
            int index = (int) java.time.temporal.ChronoUnit.DAYS.between(from, t.day());
            // Rows outside the range or with a null quantity are skipped rather than rejected.
            if (index < 0 || index >= days || t.quantity() == null) continue;
            Map<UUID, BigDecimal[]> target = switch (t.type()) {
                case SALE -> sold;
                case PRODUCTION_CONSUMPTION -> produced;
                case SALE_RETURN -> returned;
                // Any other movement type is ignored; the totals query returns only these three
                // types.
                default -> null;
            };
            if (target == null) continue;
            // On an article's first row, computeIfAbsent creates a zero-filled array and get
            // returns that same array, so repeated rows for one day and type add up.
            target.computeIfAbsent(t.articleId(), id -> zeros(days))[index] =
                    target.get(t.articleId())[index].add(t.quantity());
            articles.add(t.articleId());
        }
        Map<UUID, StockRow> stockByArticle = new HashMap<>();
        for (StockRow s : stock) {
            stockByArticle.put(s.articleId(), s);
            // Articles with stock but no movements in the period are still reported, with all-zero
            // consumption.
            articles.add(s.articleId());
        }
        // Timeline rows are grouped per article; an article that has only timeline rows, with no
        // totals or stock, is not reported.
        Map<UUID, List<StockDayRow>> stockDaysByArticle = new HashMap<>();
        for (StockDayRow row : stockDays) {
            stockDaysByArticle.computeIfAbsent(row.articleId(), id -> new ArrayList<>()).add(row);
        }
        // Daily consumption (sold + produced - returned) is floored at zero;
        // the sold, produced and returned totals are reported separately.
        List<DemandDtos.ArticleDemand> result = new ArrayList<>();
        for (UUID articleId : articles) {
            // A missing series becomes a fresh zero array, so the day loop needs no null checks.
            BigDecimal[] s = sold.getOrDefault(articleId, zeros(days));
            BigDecimal[] p = produced.getOrDefault(articleId, zeros(days));
            BigDecimal[] r = returned.getOrDefault(articleId, zeros(days));
            List<BigDecimal> consumption = new ArrayList<>(days);
            BigDecimal totalConsumed = BigDecimal.ZERO;
            BigDecimal totalProduced = BigDecimal.ZERO;
            BigDecimal totalReturned = BigDecimal.ZERO;
            for (int i = 0; i < days; i++) {
                // Sold 2, produced 1 and returned 5 on one day gives -2, reported as 0, while the
                // period totals still add 2, 1 and 5.
                BigDecimal consumed = s[i].add(p[i]).subtract(r[i]);
                consumption.add(consumed.signum() < 0 ? BigDecimal.ZERO : consumed);
                // totalConsumed sums only the sold series, unfloored; production and returns have
                // their own totals.
                totalConsumed = totalConsumed.add(s[i]);
                totalProduced = totalProduced.add(p[i]);
                totalReturned = totalReturned.add(r[i]);
            }
            StockRow sr = stockByArticle.get(articleId);
            StockThresholds.Effective et = thresholds.get(articleId);
            // A missing stock row and a null sum both count as zero on hand.
            BigDecimal onHand = sr == null || sr.onHand() == null ? BigDecimal.ZERO : sr.onHand();
            // The start stock is on-hand minus this: on-hand 12 with a net +4 since the period
            // start reports 8.
            BigDecimal moved = movedSince.getOrDefault(articleId, BigDecimal.ZERO);
            result.add(new DemandDtos.ArticleDemand(articleId,
                    sr == null ? null : sr.firstSeen(), onHand,
                    et == null ? null : et.min(), et == null ? null : et.max(),
                    consumption, totalConsumed, totalProduced, totalReturned,
                    onHand.subtract(moved),
                    stockDaysOf(stockDaysByArticle.getOrDefault(articleId, List.of()), from, days, zone),
                    et == null ? "MANUAL" : et.mode()));
        }
        return result;
    }

    /** Stock days inside the calendar range, with times as minutes after
     *  midnight in the given zone; chronological. */
    static List<DemandDtos.StockDay> stockDaysOf(List<StockDayRow> rows, LocalDate from, int days, ZoneId zone) {
        List<DemandDtos.StockDay> result = new ArrayList<>();
        for (StockDayRow row : rows) {
            // Index relative to from, the same indexing as the consumption slots.
            int day = (int) java.time.temporal.ChronoUnit.DAYS.between(from, row.day());
            if (day < 0 || day >= days) continue;
            // The SQL low covers only levels after movements, so it is lowered to the opening
            // level when that is smaller: open 2 with one movement to 5 gives low 2. If either
            // value is null, the other is used.
            BigDecimal low = row.low() == null ? row.open()
                    : row.open() == null ? row.low() : row.low().min(row.open());
            result.add(new DemandDtos.StockDay(day, row.open(), row.close(), low,
                    minute(row.outAt(), zone), minute(row.lastSaleAt(), zone),
                    minute(row.lastOutAt(), zone)));
        }
        // The SQL has no ORDER BY, so sorting by day index makes the list chronological.
        result.sort(java.util.Comparator.comparingInt(DemandDtos.StockDay::day));
        return result;
    }

    private static Integer minute(Instant at, ZoneId zone) {
        if (at == null) return null;
        LocalTime local = at.atZone(zone).toLocalTime();
        // Wall-clock minute of the day in the zone: 14:37 gives 877; seconds are dropped.
        return local.getHour() * 60 + local.getMinute();
    }

    /**
     * A zone name usable in SQL AT TIME ZONE. Fixed offsets are converted to
     * the equivalent Etc/GMT-n name (POSIX sign, flipped), since PostgreSQL
     * would read a GMT+n style name with the reversed sign; offsets that are
     * not whole hours go as a POSIX spec, flipped the same way.
     */
    static String sqlZone(ZoneId zone) {
        // Fixed offsets are mapped here; other zone ids are handled below.
        if (zone instanceof ZoneOffset off) {
            int seconds = off.getTotalSeconds();
            // A zero offset, including a resolved GMT or UTC id, maps to UTC.
            if (seconds == 0) return "UTC";
            // Etc/GMT names exist only for whole-hour offsets, so +05:30 becomes <+05:30>-05:30.
            if (seconds % 3600 != 0) {
                // -03:30 gives <-03:30>+03:30.
                return "<" + off.getId() + ">" + (seconds > 0 ? "-" : "+") + off.getId().substring(1);
            }
            int hours = seconds / 3600;
            // +02:00 gives Etc/GMT-2, and -05:00 gives Etc/GMT+5.
            return "Etc/GMT" + (hours > 0 ? "-" + hours : "+" + -hours);
        }
        String id = zone.getId();
        // GMT/UTC/UT-prefixed ids are resolved to their current offset.
        if (id.startsWith("GMT") || id.startsWith("UTC") || id.startsWith("UT")) {
            // Ids such as UTC+02:00 are taken at their offset now and converted as a ZoneOffset.
            return sqlZone(zone.getRules().getOffset(Instant.now()));
        }
        // Region ids such as Europe/Sofia pass through unchanged, so PostgreSQL applies their
        // rules, including daylight saving time, to each timestamp.
        return id;
    }

    /**
     * Each call returns a new array, so writing into one article's series never affects another's.
     */
    private static BigDecimal[] zeros(int days) {
        BigDecimal[] row = new BigDecimal[days];
        Arrays.fill(row, BigDecimal.ZERO);
        return row;
    }
}
