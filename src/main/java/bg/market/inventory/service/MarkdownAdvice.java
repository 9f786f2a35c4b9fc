package bg.market.inventory.service;

/**
 * Advisory markdown planner for one product: renders a verdict from the position (remaining
 * stock vs. expected sales) and the expiry state, with a suggested percent and a textual note.
 *
 * <p>Pure computation: it does not touch stock, write movements or change prices.
 */
public final class MarkdownAdvice {

    // Verdicts: whether the remaining stock is expected to sell.
    public static final String YES = "YES";
    public static final String BORDERLINE = "BORDERLINE";
    public static final String NO = "NO";

    // Product status.
    public static final String REGULAR = "REGULAR";
    public static final String REDUCED = "REDUCED";
    /** Past "best before" and calls for a human check. */
    public static final String REVIEW = "REVIEW";

    /** Past "use by", or too long past "best before". */
    public static final String TO_SCRAP = "TO_SCRAP";

    /** Expiry levels (thresholds from {@link MarkdownRules.Category}). */
    public static final String OK = "OK";
    public static final String WARN = "WARN";
    public static final String RED = "RED";
    public static final String EXPIRED = "EXPIRED";

    private MarkdownAdvice() {
    }

    /**
     * @param suggestedPercent a value ONLY when it really should be applied now; otherwise null
     */
    public record Advice(String verdict, String status, Integer suggestedPercent, String level,
                         String note) {
    }

    /** Advice for one product under the given rules and category. */
    public static Advice advise(MarkdownRules rules,
                                MarkdownRules.Category category, String dateType,
                                long daysLeft, double remaining, double expected,
                                Integer activePercent) {
        // The 1e-6 margin absorbs double rounding, so remaining 10 against expected 9.9999999
        // still counts as YES. Borderline means expected covers at least borderlineShare of the
        // stock. With a share of 0.8 and 100 remaining, 85 expected gives BORDERLINE and 70 gives
        // NO.
        String verdict = remaining <= expected + 1e-6
                ? YES
                : expected >= remaining * rules.borderlineShare().doubleValue()
                ? BORDERLINE : NO;
        // BORDERLINE counts as surplus, just like NO.
        boolean surplus = !verdict.equals(YES);

        // Red is checked before warn, so with red 2 and warn 5 the levels run: 2 days RED, 4 WARN,
        // 6 OK, -1 EXPIRED.
        String level = daysLeft < 0 ? EXPIRED : daysLeft <= category.redDays()
                ? RED : daysLeft <= category.warnDays() ? WARN : OK;

        // An expired "use by" date is never sold, not even reduced.
        if (daysLeft < 0 && "USE_BY".equals(dateType)) {
            // The scrap checks come before the manual/undated branch, so an expired lot is
            // scrapped even in a manual category.
            return new Advice(verdict, TO_SCRAP, null, level,
                    "„Използвай до“ е изтекъл - не се продава дори намалено; бракувайте "
                            + "(животински продукти - СЖП категория 3).");
        }

        // Too many days past "best before" goes to scrap.
        if (daysLeft < 0 && -daysLeft > rules.bestBeforeReviewMaxDays()) {
            return new Advice(verdict, TO_SCRAP, null, level,
                    "Над " + rules.bestBeforeReviewMaxDays()
                            + " дни след „Най-добър до“ - за брак (или дарение само на оператор "
                            + "на хранителна банка).");
        }

        // Manual categories and undated goods get no suggested step.
        String status = daysLeft < 0 ? REVIEW
                : activePercent != null ? REDUCED : REGULAR;
        // A lot past "best before" still reports REVIEW status here. It gets no percent.
        if (category.manual() || "NONE".equals(dateType)) {
            return new Advice(verdict, status, null, level,
                    "По състоянието на стоката - намаление само на ръка.");
        }

        // Past "best before": suggest the deepest step unless already reduced that far.
        if (daysLeft < 0) {
            MarkdownRules.Step deepest = MarkdownRules.deepest(category);
            // With no deepest step, or with an active percent already at or above it, no percent
            // is suggested.
            Integer percent = deepest != null && (activePercent == null
                    || activePercent < deepest.percent())
                    ? deepest.percent() : null;
            return new Advice(verdict, status, percent, level,
                    "След „Най-добър до“ - само след преглед: безопасна, с цяла опаковка, "
                            + "съхранявана правилно.");
        }

        // Past-date lots were handled above regardless of verdict. From here on, only surplus
        // stock gets a step.
        if (!surplus) {
            return new Advice(verdict, status, null, level, "Очаква се да се продаде до срока.");
        }

        MarkdownRules.Step step = MarkdownRules.stepFor(category, daysLeft);
        // Steps apply only within the warning window.
        if (step == null || daysLeft > category.warnDays()) {
            return new Advice(verdict, status, null, level, "Още е рано за намаление.");
        }

        // A step is suggested only when it is deeper than the active markdown.
        if (activePercent != null && activePercent >= step.percent()) {
            return new Advice(verdict, status, null, level, "Вече е намалена с " + activePercent + " %.");
        }
        return new Advice(verdict, status, step.percent(), level,
                "Стъпка „" + category.title() + "“: " + step.percent() + " % при " + step.daysLeft()
                        + " и по-малко дни до срока.");
    }
}
