/*
 * Handles price markdowns on stock batches: it quotes a markdown for the store screen, creates one
 * with a unique sticker code, ends one, lists those in force, and turns a scanned sticker into a
 * sell-or-refuse decision. Quoting and creating both start from plan(), which loads the batch, its
 * article from the product service, the current rules, the batch's active markdown and the
 * previous price worked out by MarkdownPricing. The markdowns of one batch form a chain linked by
 * firstMarkdownId, and creating a new one ends the active one. All dates come from the injectable
 * clock and sticker codes come from the injectable generator.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchMarkdown;
import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.dto.MarkdownDtos;
import bg.market.inventory.repository.BatchMarkdownRepository;
import bg.market.inventory.repository.BatchRepository;

import feign.FeignException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.random.RandomGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring builds the service through its single constructor. ReducedLots arrives separately through
 * its optional setter, so it can stay null for the whole lifetime of the bean.
 */
@Service
public class MarkdownService {

    private final BatchRepository batchRepository;
    private final BatchMarkdownRepository markdownRepository;
    private final ProductServiceClient productServiceClient;
    private final MarkdownSettingsService settings;
    /**
     * Used only to generate sticker codes in create(). setRandom can replace it.
     */
    private RandomGenerator random = new SecureRandom();
    /**
     * Every "today" and "now" in this class comes from this clock. Its zone also sets the day
     * boundaries used in daysOnMarket and in the liveCodes cutoff.
     */
    private Clock clock = Clock.system(DocumentCodes.SHOP_ZONE);
    /* По избор - без него резервираните от продажба количества не се отчитат. */
    private bg.market.inventory.service.ReducedLots reducedLots;

    /** Колко дни назад създадените стикери остават в списъка с живи кодове. */
    public static final int LIVE_DAYS = 62;

    public MarkdownService(BatchRepository batchRepository,
                           BatchMarkdownRepository markdownRepository,
                           ProductServiceClient productServiceClient,
                           MarkdownSettingsService settings) {
        this.batchRepository = batchRepository;
        this.markdownRepository = markdownRepository;
        this.productServiceClient = productServiceClient;
        this.settings = settings;
    }

    /**
     * Package-private, so only code in this package can swap the sticker-code generator.
     */
    void setRandom(RandomGenerator random) {
        this.random = random;
    }

    /**
     * Package-private replacement of the time source; it affects every date comparison in the
     * class.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    // ----- котировка за екрана ----------------------------------------------------------------

    /** Всичко, което екранът на магазина пита за партида. */
    @Transactional(readOnly = true)
    public MarkdownDtos.Quote quote(UUID batchId, Integer percent, BigDecimal newPrice,
                                    LocalDate validUntil) {
        // plan() throws when the batch is missing, has no stock, or its article is gone. Those
        // failures reach the caller as exceptions, not as a refusal inside the quote.
        Plan plan = plan(batchId);
        MarkdownRules.Category category = plan.rules.categoryFor(
                plan.article.groupNames(), plan.dateType);

        Integer suggested = suggestedFor(plan, category);
        // With neither a percent nor a price given, the suggested percent is priced. For example,
        // a suggestion of 30 with both inputs null prices 30%. If a newPrice is given, percent is
        // passed as it came, possibly null.
        Integer asked = percent == null && newPrice == null ? suggested : percent;

        MarkdownPricing.Quote quote = null;
        String refusal = null;
        LocalDate until = null;
        // The validity date is resolved before pricing. If it is refused, no price is computed and
        // until stays null.
        try {
            until = MarkdownPricing.validUntil(plan.today, plan.batch.getExpiryDate(),
                    plan.dateType, validUntil, plan.rules, plan.perishable);
            // Pricing is skipped when there is nothing to price, meaning no input and no
            // suggestion for the category. In that case the quote's price fields stay null.
            if (asked != null || newPrice != null) {
                quote = MarkdownPricing.quote(plan.previous.price(), asked, newPrice,
                        plan.currentReduced());
            }
        } catch (MarkdownPricing.Refused refused) {
            // отказът се връща в котировката, а не като грешка
            refusal = refused.getMessage();
        }

        // warnings() receives until, which may be null. A null until simply leaves out the "valid
        // only today" warning.
        return new MarkdownDtos.Quote(
                batchId, plan.article.name(), plan.batch.getBatchNumber(), plan.dateType,
                plan.batch.getExpiryDate(), plan.article.salePrice(), plan.previous.price(),
                plan.previous.rule(), plan.previous.windowDays(), plan.perishable, suggested,
                quote == null ? null : quote.newPrice(),
                quote == null ? null : quote.percent(),
                quote == null ? null : quote.realPercent(),
                until, plan.currentReduced(), refusal, warnings(plan, until));
    }

    // ----- създаване -------------------------------------------------------------------------

    /** Пуска намаление. Една активна верига на партида - при ново намаление старото приключва. */
    @Transactional
    public MarkdownDtos.Created create(MarkdownDtos.CreateMarkdownRequest request,
                                       String performedBy) {
        // Rejected before anything is loaded or locked.
        if (request == null || request.batchId() == null) {
            throw new IllegalArgumentException("Посочете партидата.");
        }
        // This first plan is built without a lock. The lock below decides whether it can still be
        // used.
        Plan plan = plan(request.batchId());

        // заключва партидата; ако активното намаление междувременно се е сменило, планът се преизчислява
        batchRepository.findByIdForUpdate(request.batchId());
        // The active markdown is re-read after the row lock. A markdown created concurrently in
        // the meantime then shows up here.
        BatchMarkdown activeNow = activeOf(markdownRepository.findByBatchIdOrderByCreatedAtAsc(
                request.batchId()));
        // Null-safe comparison of the active markdown's id before and after the lock. Both null
        // means there was no active markdown either time. Any difference rebuilds the plan under
        // the lock, so the previous price and the chain come from current data.
        if (!Objects.equals(activeNow == null ? null : activeNow.getId(),
                plan.active == null ? null : plan.active.getId())) {
            plan = plan(request.batchId());
        }

        // 1) валидност на намалението
        LocalDate until = MarkdownPricing.validUntil(plan.today, plan.batch.getExpiryDate(),
                plan.dateType, request.validUntil(), plan.rules, plan.perishable);

        // 2) новата цена и процентът
        MarkdownPricing.Quote quote = MarkdownPricing.quote(plan.previous.price(),
                request.percent(), request.newPrice(), plan.currentReduced());

        // 3) уникален код на стикера, който не съвпада с артикулен баркод
        Map<Integer, String> formats = new HashMap<>();
        // The predicate treats a candidate as taken if another sticker already uses it or if it is
        // an existing article barcode. The map caches each PLU's scale format for this one call,
        // so the product service is asked at most once per PLU.
        String code = StickerCodes.generate(random,
                c -> markdownRepository.existsByStickerCode(c) || isArticleBarcode(c),
                plu -> formats.computeIfAbsent(plu, this::scaleFormatOfPlu));

        // One instant serves both ending the old markdown and creating the new one, so the
        // handover has no gap and no overlap.
        Instant now = Instant.now(clock);

        // 4) активното намаление се приключва, новото продължава неговата верига
        UUID first = null;
        // Chain id: the active markdown's firstMarkdownId, or its own id if it opened the chain.
        // Starting from A, a new B gets first=A, and a later C also gets A. So only the opening
        // markdown keeps a null firstMarkdownId.
        if (plan.active != null) {
            first = plan.active.getFirstMarkdownId() != null
                    ? plan.active.getFirstMarkdownId() : plan.active.getId();
            // The old markdown is ended before the new one is saved. This keeps at most one ACTIVE
            // markdown per batch.
            plan.active.setStatus("ENDED");
            plan.active.setEndedAt(now);
            plan.active.setEndedBy(performedBy);
            markdownRepository.save(plan.active);
        }

        // The stored rule text is cut to 300 characters. The percent is stored as a BigDecimal of
        // the integer percent, and validity starts on the plan's today.
        BatchMarkdown saved = markdownRepository.save(BatchMarkdown.builder()
                .batchId(plan.batch.getId())
                .articleId(plan.batch.getArticleId())
                .locationId(Locations.resolve(plan.batch.getLocationId()))
                .regularPrice(plan.article.salePrice())
                .previousPrice(plan.previous.price())
                .previousPriceRule(truncate(plan.previous.rule(), 300))
                .newPrice(quote.newPrice())
                .percent(BigDecimal.valueOf(quote.percent()))
                .validFrom(plan.today)
                .validUntil(until)
                .expiryDate(plan.batch.getExpiryDate())
                .expiryDateType(plan.dateType)
                .stickerCode(code)
                .firstMarkdownId(first)
                .status("ACTIVE")
                .createdBy(performedBy)
                .createdAt(now)
                .build());

        return new MarkdownDtos.Created(view(saved, plan.batch, plan.article),
                warnings(plan, until));
    }

    // ----- свали намалението -----------------------------------------------------------------

    /** Приключва намаление. */
    @Transactional
    public MarkdownDtos.Markdown end(UUID id, String performedBy) {
        // An unknown id throws NoSuchElementException.
        BatchMarkdown markdown = markdownRepository.findById(id).orElseThrow(
                () -> new NoSuchElementException("Намалението не е намерено: " + id));
        // Ending is idempotent. An already ended markdown is returned unchanged, and its end time
        // and user are not overwritten.
        if (markdown.active()) {
            markdown.setStatus("ENDED");
            markdown.setEndedAt(Instant.now(clock));
            markdown.setEndedBy(performedBy);
            markdownRepository.save(markdown);
        }
        // A batch that is gone, or an article the product service no longer knows, gives null
        // fields in the view instead of an error.
        return view(markdown, batchRepository.findById(markdown.getBatchId()).orElse(null),
                article(markdown.getArticleId()));
    }

    // ----- какво е в сила ---------------------------------------------------------------------

    /** Какво е в сила - по обект, с валидността проверена СЕГА. */
    @Transactional(readOnly = true)
    public List<MarkdownDtos.Markdown> active(UUID locationId) {
        // A null location lists ACTIVE markdowns across all locations.
        List<BatchMarkdown> rows = locationId == null
                ? markdownRepository.findByStatus("ACTIVE")
                : markdownRepository.findByStatusAndLocationId("ACTIVE",
                        locationId);

        // Each distinct article is fetched once. Articles the product service reports as not found
        // are left out of the map, and their views get a null name.
        Map<UUID, ProductServiceClient.ProductView> articles = new HashMap<>();
        for (UUID articleId : rows.stream().map(BatchMarkdown::getArticleId)
                .filter(Objects::nonNull).distinct().toList()) {
            ProductServiceClient.ProductView view = article(articleId);
            if (view != null) {
                articles.put(articleId, view);
            }
        }

        Map<UUID, Batch> lots = new HashMap<>();
        // All referenced batches are loaded in one query, not one query per markdown.
        for (Batch lot : batchRepository.findAllById(rows.stream().map(BatchMarkdown::getBatchId)
                .filter(Objects::nonNull).distinct().toList())) {
            lots.put(lot.getId(), lot);
        }

        LocalDate today = LocalDate.now(clock);
        List<MarkdownDtos.Markdown> result = new ArrayList<>();
        for (BatchMarkdown row : rows) {
            Batch lot = lots.get(row.getBatchId());
            // A row is shown only if its batch exists, is ACTIVE, and its validity has not passed.
            // A markdown valid until today still appears, and one with no end date always does.
            if (lot != null && lot.getStatus() == BatchStatus.ACTIVE
                    && (row.getValidUntil() == null || !row.getValidUntil().isBefore(today))) {
                result.add(view(row, lot, articles.get(row.getArticleId())));
            }
        }
        // Earliest validity end first. Markdowns without an end date go last.
        result.sort(Comparator.comparing(MarkdownDtos.Markdown::validUntil,
                Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    // ----- търсене по стойността на етикета --------------------------------------------------

    /** Стикерът изяснен. */
    @Transactional(readOnly = true)
    public MarkdownDtos.Sticker byCode(String code) {
        // Same as resolving the sticker outside any sale, so no reserved quantity is added.
        return byCode(code, null);
    }

    /** Стикерът изяснен в рамките на продажба. */
    @Transactional(readOnly = true)
    public MarkdownDtos.Sticker byCode(String code, UUID saleId) {
        // Surrounding whitespace is stripped, and a null code is looked up as an empty string. If
        // several rows share a code, the first one the repository returns is used.
        BatchMarkdown own = markdownRepository.findFirstByStickerCode(
                        code == null ? "" : code.strip())
                .orElseThrow(() -> new NoSuchElementException("Няма намаление с код " + code));
        return sticker(own, saleId);
    }

    /** Стикерът по идентификатор. */
    @Transactional(readOnly = true)
    public MarkdownDtos.Sticker byId(UUID id) {
        return byId(id, null);
    }

    /** Стикерът по идентификатор в рамките на продажба. */
    @Transactional(readOnly = true)
    public MarkdownDtos.Sticker byId(UUID id, UUID saleId) {
        // An unknown id throws NoSuchElementException.
        BatchMarkdown own = markdownRepository.findById(id).orElseThrow(
                () -> new NoSuchElementException("Няма намаление " + id));
        return sticker(own, saleId);
    }

    /** Резервираните по продажба количества (по избор). */
    @Autowired(required = false)
    public void setReducedLots(bg.market.inventory.service.ReducedLots reducedLots) {
        // Without this bean, sticker() treats the held quantity as zero.
        this.reducedLots = reducedLots;
    }

    private MarkdownDtos.Sticker sticker(BatchMarkdown own, UUID saleId) {
        // The scanned code is kept for the response even when the decision is based on a later
        // markdown of the same chain.
        String code = own.getStickerCode();
        // за неактивен стикер - последното активно намаление от същата верига
        BatchMarkdown inForce = own;
        // For an ended sticker, the latest ACTIVE markdown whose firstMarkdownId equals this
        // sticker's chain id is used. The list is ordered by creation time, so reduce keeps the
        // newest. If none matches, the scanned markdown itself is judged.
        if (!own.active()) {
            UUID chain = own.getFirstMarkdownId() != null ? own.getFirstMarkdownId() : own.getId();
            inForce = markdownRepository.findByBatchIdOrderByCreatedAtAsc(own.getBatchId()).stream()
                    .filter(BatchMarkdown::active)
                    .filter(m -> chain.equals(m.getFirstMarkdownId()))
                    .reduce((a, b) -> b).orElse(own);
        }
        // The batch may be missing. A null batch later gives a null lot status and a refusal.
        Batch batch = batchRepository.findById(inForce.getBatchId()).orElse(null);
        MarkdownDtos.Markdown view = view(inForce, batch, article(inForce.getArticleId()));

        // резервираното от продажбата количество се добавя към остатъка
        BigDecimal held = saleId == null || batch == null || reducedLots == null
                ? java.math.BigDecimal.ZERO : reducedLots.heldBy(saleId, batch.getId());
        bg.market.inventory.domain.BatchStatus status =
                batch == null ? null : batch.getStatus();
        // Stock already reserved by this sale counts as still available. With remaining 0 and held
        // 2, the view shows 2 and a DEPLETED batch is judged as ACTIVE.
        if (held.signum() > 0) {
            view = withHeld(view, held);
            if (status == bg.market.inventory.domain.BatchStatus.DEPLETED) {
                status = bg.market.inventory.domain.BatchStatus.ACTIVE;
            }
        }
        return sticker(code, view, LocalDate.now(clock), status);
    }

    /** Остатъкът плюс резервираното от продажбата количество. */
    static MarkdownDtos.Markdown withHeld(MarkdownDtos.Markdown m, BigDecimal held) {
        // A negative or null remaining quantity counts as zero before the held amount is added.
        // For example, remaining -1 and held 3 gives 3.
        BigDecimal remaining = (m.remainingQuantity() == null
                ? java.math.BigDecimal.ZERO : m.remainingQuantity().max(java.math.BigDecimal.ZERO))
                .add(held);
        return new MarkdownDtos.Markdown(
                m.id(), m.batchId(), m.batchNumber(), m.articleId(), m.articleName(),
                m.locationId(), m.regularPrice(), m.previousPrice(), m.previousPriceRule(),
                m.newPrice(), m.percent(), m.unitPrice(), m.unit(), m.validFrom(), m.validUntil(),
                m.expiryDate(), m.expiryDateType(), m.stickerCode(), m.firstMarkdownId(),
                m.status(), m.createdBy(), m.createdAt(), remaining);
    }

    /** Решението за стикер: само активно намаление за жива партида се продава. */
    static MarkdownDtos.Sticker sticker(String code, MarkdownDtos.Markdown m, LocalDate today) {
        // Assumes the batch is ACTIVE, so only the expiry date, the markdown status and the
        // validity decide.
        return sticker(code, m, today, BatchStatus.ACTIVE);
    }

    /** Решението за стикер според състоянието на партидата, срока и валидността. */
    static MarkdownDtos.Sticker sticker(String code, MarkdownDtos.Markdown m, LocalDate today,
                                        BatchStatus lotStatus) {
        LocalDate expiry = m.expiryDate();
        // Past means strictly before today. A product expiring today is not past.
        boolean pastDate = expiry != null && expiry.isBefore(today);

        // The order of checks sets which reason wins: lot state first, then the use-by date, then
        // markdown status, then validity. A null status means the batch was not found.
        if (lotStatus != BatchStatus.ACTIVE) {
            String why = lotStatus == null
                    ? "Партидата на стикера не е в склада - стоката не се продава с намаление."
                    : lotStatus == BatchStatus.DEPLETED
                    ? "Партидата на стикера е продадена - по-нататък не се продава по цената от стикера. "
                    + "Маркирайте по редовния баркод и проверете наличността."
                    : "Партидата на стикера е бракувана - стоката не се продава. Отделете я.";
            return new MarkdownDtos.Sticker(code, m, false, why, pastDate, null);
        }
        // A past use-by date blocks the sale even for an active, valid markdown. The expired flag
        // is always true here.
        if (pastDate && "USE_BY".equals(m.expiryDateType())) {
            return new MarkdownDtos.Sticker(code, m, false,
                    "Срокът „Използвай до“ изтече на " + MarkdownPricing.DAY.format(expiry)
                            + " - продажбата е забранена дори с намаление (Рег. (ЕС) 1169/2011 "
                            + "чл. 24, Рег. (ЕО) 178/2002 чл. 14). Отделете стоката за брак.",
                    true, null);
        }
        // Reached only for an ACTIVE batch whose date does not forbid the sale. Any markdown
        // status other than ACTIVE refuses the sticker price.
        if (!"ACTIVE".equals(m.status())) {
            return new MarkdownDtos.Sticker(code, m, false,
                    "Намалението е прекратено - стоката не се продава по цената от стикера. "
                            + "Махнете стикера и маркирайте по редовния баркод (ако срокът позволява).",
                    pastDate, null);
        }
        // The validity end day itself still sells. Only days after it refuse.
        if (m.validUntil() != null && m.validUntil().isBefore(today)) {
            return new MarkdownDtos.Sticker(code, m, false,
                    "Намалението важеше до " + MarkdownPricing.DAY.format(m.validUntil())
                            + " - прегледайте стоката в Склад → „Изтичащи срокове“.",
                    pastDate, null);
        }
        // Any past date that is not use-by still sells but asks for confirmation. The wording is
        // for the batch date when the type is NONE and for best-before otherwise.
        String confirm = pastDate
                ? "Срокът " + ("NONE".equals(m.expiryDateType()) ? "на партидата" : "„Най-добър до“")
                + " изтече на " + MarkdownPricing.DAY.format(expiry) + ". Продава се само ако "
                + "стоката е безопасна, опаковката е цяла и е съхранявана според указанията. "
                + "Продавате ли?"
                : null;
        return new MarkdownDtos.Sticker(code, m, true, null, pastDate, confirm);
    }

    // ----- списъци за касите ------------------------------------------------------------------

    /** Стикерните кодове, които касите трябва да разпознават. */
    @Transactional(readOnly = true)
    public MarkdownDtos.LiveCodes liveCodes() {
        // The result merges three sources into a TreeSet, so codes come out sorted and without
        // duplicates.
        List<BatchMarkdown> inForce = markdownRepository.findByStatus("ACTIVE");

        TreeSet<String> codes = new TreeSet<>();
        // Null or blank sticker codes are skipped.
        Consumer<List<BatchMarkdown>> take = rows -> rows.stream()
                .map(BatchMarkdown::getStickerCode)
                .filter(c -> c != null && !c.isBlank())
                .forEach(codes::add);

        // Codes of markdowns in force.
        take.accept(inForce);
        // и всички стикери на партидите с активно намаление
        List<UUID> lots = inForce.stream().map(BatchMarkdown::getBatchId)
                .filter(Objects::nonNull).distinct().toList();
        // The batch query runs only when at least one batch has an active markdown.
        if (!lots.isEmpty()) {
            take.accept(markdownRepository.findByBatchIdIn(lots));
        }
        // и стикерите, създадени през последните LIVE_DAYS дни
        take.accept(markdownRepository.findByCreatedAtGreaterThanEqual(
                LocalDate.now(clock).minusDays(LIVE_DAYS)
                        .atStartOfDay(clock.getZone()).toInstant()));

        // An unmodifiable copy in the set's sorted order.
        return new MarkdownDtos.LiveCodes(List.copyOf(codes));
    }

    /** Колко активни стикера се четат като етикет с този тегловен PLU в дадения формат. */
    @Transactional(readOnly = true)
    public MarkdownDtos.Clash clash(int plu, String format) {
        // Only ACTIVE markdowns are counted. Ended ones do not make a clash.
        long count = markdownRepository.findByStatus("ACTIVE").stream()
                .map(BatchMarkdown::getStickerCode)
                .filter(code -> StickerCodes.readsAs(code, format, plu))
                .count();
        // No clash gives a null warning.
        String warning = count == 0 ? null
                : "PLU " + plu + " с този теглови формат съвпада с " + count
                + " активен стикер „Намаление“. Касата на CTRL36 (и уеб касата) пита за стикер "
                + "първо, затова етикет от везната със същите цифри ще се маркира като намалението. "
                + "Изберете друг PLU или прекратете намалението.";
        // The long count is narrowed to int for the response.
        return new MarkdownDtos.Clash(plu, format, (int) count, warning);
    }

    // ----- товарене ---------------------------------------------------------------------------

    private record Plan(Batch batch, ProductServiceClient.ProductView article,
                        MarkdownRules rules, String dateType, boolean perishable,
                        MarkdownPricing.Previous previous, BatchMarkdown active, LocalDate today) {

        /**
         * The price already in force for the batch, or null when it has no active markdown.
         * MarkdownPricing.quote receives this.
         */
        BigDecimal currentReduced() {
            return active == null ? null : active.getNewPrice();
        }
    }

    private Plan plan(UUID batchId) {
        Batch batch = batchRepository.findById(batchId).orElseThrow(
                () -> new NoSuchElementException("Партидата не е намерена: " + batchId));
        // A batch that is not ACTIVE, or whose remaining quantity is null, zero or negative,
        // cannot be marked down. This also stops quote() and create().
        if (batch.getStatus() != BatchStatus.ACTIVE
                || batch.getRemainingQuantity() == null
                || batch.getRemainingQuantity().signum() <= 0) {
            throw new IllegalArgumentException("Партида " + batch.getBatchNumber()
                    + " няма наличност - няма какво да се намали.");
        }

        // Only a not-found response becomes null here. Other product-service errors pass through
        // article().
        ProductServiceClient.ProductView article = article(batch.getArticleId());
        if (article == null) {
            throw new NoSuchElementException("Артикулът на партидата не е намерен.");
        }

        MarkdownRules rules = settings.rules();
        String dateType = ExpiryKinds.of(article.expiryDateTypeInEffect());
        ZoneId zone = clock.getZone();
        LocalDate today = LocalDate.now(clock);

        // The category combines the article's groups with the normalized date type, and it sets
        // whether the article counts as perishable.
        MarkdownRules.Category category = rules.categoryFor(article.groupNames(), dateType);
        boolean perishable = MarkdownPricing.perishable(dateType, article.shelfLifeDays(),
                category, rules);

        // Ascending creation order, so activeOf picks the newest active markdown.
        List<BatchMarkdown> chain = markdownRepository.findByBatchIdOrderByCreatedAtAsc(batch.getId());
        BatchMarkdown active = activeOf(chain);

        // предишната цена на първото намаление от веригата; ако то не е намерено - тази на активното
        BigDecimal firstPrevious = null;
        // The chain keeps the previous price of its opening markdown. If that row is not among
        // this batch's markdowns, the active markdown's own previous price is used.
        if (active != null) {
            UUID firstId = active.getFirstMarkdownId() != null
                    ? active.getFirstMarkdownId() : active.getId();
            firstPrevious = chain.stream()
                    .filter(m -> firstId.equals(m.getId()))
                    .map(BatchMarkdown::getPreviousPrice)
                    .findFirst()
                    .orElse(active.getPreviousPrice());
        }

        // May be null when no batch of the article at this location has a delivery or creation
        // time.
        Long onMarket = daysOnMarket(batch, zone, today);
        MarkdownPricing.Previous previous = MarkdownPricing.previousPrice(
                article.salePrice(), history(article.id()), promotions(article.id()),
                appliedMarkdowns(batch),
                Instant.now(clock), today, perishable, rules, firstPrevious, onMarket);

        return new Plan(batch, article, rules, dateType, perishable, previous, active, today);
    }

    /**
     * Promotions are matched through the article's groups, which are collected from every storage
     * view.
     */
    private List<MarkdownPricing.Promotion> promotions(UUID articleId) {
        List<ProductServiceClient.StorageView> storage = productServiceClient.storage(List.of(articleId));
        Set<UUID> groups = new HashSet<>();
        for (ProductServiceClient.StorageView s : storage == null ? List.<ProductServiceClient.StorageView>of() : storage) {
            if (s.groupIds() != null) {
                groups.addAll(s.groupIds());
            }
        }
        List<MarkdownPricing.Promotion> result = new ArrayList<>();
        // With no groups, no promotion can match, so the promotion list is not fetched.
        if (groups.isEmpty()) {
            return result;
        }
        List<ProductServiceClient.PromotionView> all = productServiceClient.promotions();
        for (ProductServiceClient.PromotionView p : all == null ? List.<ProductServiceClient.PromotionView>of() : all) {
            // Only active promotions on one of the article's groups count.
            if (p.active() && p.articleGroupId() != null && groups.contains(p.articleGroupId())) {
                result.add(new MarkdownPricing.Promotion(p.discountPercent(), p.startDate(), p.endDate()));
            }
        }
        return result;
    }

    /** Приложените намаления на артикула в обекта, с периода им на действие. */
    private List<MarkdownPricing.Applied> appliedMarkdowns(Batch batch) {
        // Covers every markdown of the article at the location, across all of its batches and
        // including ended ones.
        List<MarkdownPricing.Applied> result = new ArrayList<>();
        for (BatchMarkdown m : markdownRepository.findByArticleIdAndLocationId(
                batch.getArticleId(), Locations.resolve(batch.getLocationId()))) {
            // The start is validFrom, or else the creation day in the shop zone. It is null if
            // both are missing.
            LocalDate from = m.getValidFrom() != null ? m.getValidFrom()
                    : m.getCreatedAt() == null ? null
                    : m.getCreatedAt().atZone(DocumentCodes.SHOP_ZONE).toLocalDate();
            // краят е датата на прекратяване, но не по-късно от валидността
            LocalDate to = m.getEndedAt() != null
                    ? m.getEndedAt().atZone(DocumentCodes.SHOP_ZONE).toLocalDate() : m.getValidUntil();
            // The end is capped at validUntil. A markdown ended after its validity ran out counts
            // only until validUntil. An active one uses validUntil, which may be null.
            if (m.getValidUntil() != null && to != null && m.getValidUntil().isBefore(to)) {
                to = m.getValidUntil();
            }
            result.add(new MarkdownPricing.Applied(m.getNewPrice(), from, to));
        }
        return result;
    }

    /**
     * The last active markdown in list order, or null for a null list or when none is active.
     */
    private static BatchMarkdown activeOf(List<BatchMarkdown> markdowns) {
        return markdowns == null ? null : markdowns.stream()
                .filter(BatchMarkdown::active).reduce((a, b) -> b).orElse(null);
    }

    /** Предложеният процент според оставащите дни до срока. */
    private Integer suggestedFor(Plan plan, MarkdownRules.Category category) {
        // Long.MAX_VALUE marks a batch without an expiry date, which gets no suggestion.
        long daysLeft = plan.batch.getExpiryDate() == null ? Long.MAX_VALUE
                : ChronoUnit.DAYS.between(plan.today, plan.batch.getExpiryDate());
        if (daysLeft == Long.MAX_VALUE) {
            return null;
        }
        // Already expired batches get the category's deepest step.
        if (daysLeft < 0) {
            MarkdownRules.Step deepest = MarkdownRules.deepest(category);
            return deepest == null ? null : deepest.percent();
        }
        // Days left are counted from today. For expiry in 3 days the step for 3 is used, and for
        // expiry today the step for 0.
        MarkdownRules.Step step = MarkdownRules.stepFor(category, daysLeft);
        return step == null ? null : step.percent();
    }

    /** Всички предупреждения за екрана, веднъж на мястото си. */
    private List<String> warnings(Plan plan, LocalDate until) {
        // A copy, so the plan's previous-price warnings are not changed.
        List<String> warnings = new ArrayList<>(plan.previous.warnings());

        // Added only when the resolved validity ends on the plan's today.
        if (until != null && until.equals(plan.today)) {
            warnings.add("Намалението важи само днес. ЗЗП чл. 66 иска поне 1 работен ден "
                    + "(по сайта на КЗП не се прилага за бързо развалящи се храни) - потвърдете "
                    + "с КЗП/счетоводителя.");
        }
        LocalDate expiry = plan.batch.getExpiryDate();
        // Added only for a best-before date already passed.
        if (expiry != null && expiry.isBefore(plan.today) && "BEST_BEFORE".equals(plan.dateType)) {
            warnings.add("Срокът „Най-добър до“ е минал: продавайте само ако стоката е безопасна, "
                    + "с цяла опаковка и съхранявана правилно (Рег. 1169/2011 чл. 7) - потвърдете "
                    + "с КЗП/счетоводителя.");
        }
        // Always added, so the list is never empty.
        warnings.add("Намалените бройки се слагат на отделно, обозначено място „Намалени цени“, "
                + "с предварително обявяване (ЗЗП чл. 6 т. 4); на етикета - нова цена в €, "
                + "зачертана предишна цена, %, срок и цена за кг/л (ЗЗП чл. 63-65).");
        return warnings;
    }

    /** Дни от най-ранната доставка или създаване на партида на артикула в обекта. */
    private Long daysOnMarket(Batch batch, ZoneId zone, LocalDate today) {
        // Every batch of the article at the location is scanned, so the ordering does not affect
        // the result.
        List<Batch> lots = batchRepository.findByArticleIdAndLocationIdOrderByDeliveryDateDesc(
                batch.getArticleId(), Locations.resolve(batch.getLocationId()));
        Instant first = null;
        for (Batch lot : lots == null ? List.<Batch>of() : lots) {
            // For each batch, the earlier of its delivery and creation time is used. A batch
            // delivered on day 5 but created on day 3 counts from day 3.
            Instant at = lot.getDeliveryDate();
            if (lot.getCreatedAt() != null
                    && (at == null || lot.getCreatedAt().isBefore(at))) {
                at = lot.getCreatedAt();
            }
            if (at != null && (first == null || at.isBefore(first))) {
                first = at;
            }
        }
        // Whole days between the first day at the location and today, in the clock's zone. It is
        // null when no batch has either time.
        return first == null ? null : ChronoUnit.DAYS.between(first.atZone(zone).toLocalDate(), today);
    }

    private List<MarkdownPricing.PriceChange> history(UUID articleId) {
        List<MarkdownPricing.PriceChange> changes = new ArrayList<>();
        List<ProductServiceClient.PriceChangeView> rows = productServiceClient.priceHistory(articleId);
        // A null history is treated as empty.
        for (ProductServiceClient.PriceChangeView row : rows == null ? List.<ProductServiceClient.PriceChangeView>of() : rows) {
            changes.add(new MarkdownPricing.PriceChange(row.changedAt(), row.oldPrice(), row.newPrice()));
        }
        return changes;
    }

    /**
     * Only a not-found response becomes null. Any other product-service failure propagates and
     * ends the call.
     */
    private ProductServiceClient.ProductView article(UUID articleId) {
        try {
            return productServiceClient.getById(articleId);
        } catch (FeignException.NotFound e) {
            return null;
        }
    }

    /** Дали кодът е баркод на съществуващ артикул. */
    private boolean isArticleBarcode(String code) {
        // Not found means the code is free. Other errors propagate and abort sticker generation,
        // and with it create().
        try {
            return productServiceClient.getByBarcode(code) != null;
        } catch (FeignException.NotFound none) {
            return false;
        }
    }

    /** Тегловният формат на PLU-то в product-service; празно, ако не е известен. */
    private String scaleFormatOfPlu(int plu) {
        // An unknown PLU, a not-found response and a rejected request all give an empty string,
        // which the cache in create() then stores.
        try {
            ProductServiceClient.ProductView view = productServiceClient.getByPlu(plu);
            return view == null || view.scaleBarcodeFormat() == null ? "" : view.scaleBarcodeFormat();
        } catch (FeignException.NotFound none) {
            return "";
        } catch (FeignException.BadRequest tooLong) {
            return "";
        }
    }

    static MarkdownDtos.Markdown view(BatchMarkdown m, Batch batch,
                                      ProductServiceClient.ProductView article) {
        // цената на единица: за тегловни артикули - новата цена; иначе - цената за кг/л,
        // намалена в същото съотношение като продажната
        BigDecimal unitPrice = null;
        // For weighted articles the marked-down price is already the per-unit price.
        if (article != null && article.weighted()) {
            unitPrice = m.getNewPrice();
        } else if (article != null && article.pricePerKg() != null && article.salePrice() != null
                && article.salePrice().signum() > 0 && m.getNewPrice() != null) {
            // Otherwise the price per kg/l falls in proportion to the sale price, rounded to 2
            // decimals half up. For example, per kg 10.00, new 1.50 and sale 2.00 gives 7.50. It
            // stays null when the sale price is missing or not positive.
            unitPrice = article.pricePerKg().multiply(m.getNewPrice())
                    .divide(article.salePrice(), 2, RoundingMode.HALF_UP);
        }
        // The remaining quantity comes from the batch and is null when the batch is unknown.
        return new MarkdownDtos.Markdown(
                m.getId(), m.getBatchId(), batch == null ? null : batch.getBatchNumber(),
                m.getArticleId(), article == null ? null : article.name(),
                m.getLocationId(), m.getRegularPrice(), m.getPreviousPrice(),
                m.getPreviousPriceRule(), m.getNewPrice(), m.getPercent(), unitPrice,
                article == null ? null : article.unitLabel(),
                m.getValidFrom(), m.getValidUntil(), m.getExpiryDate(), m.getExpiryDateType(),
                m.getStickerCode(), m.getFirstMarkdownId(), m.getStatus(), m.getCreatedBy(),
                m.getCreatedAt(), batch == null ? null : batch.getRemainingQuantity());
    }

    /**
     * Null passes through. Longer text is cut to exactly max characters.
     */
    private static String truncate(String text, int max) {
        return text != null && text.length() > max ? text.substring(0, max) : text;
    }
}
