package bg.market.inventory.service;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

/**
 * Номерата на документите се датират по часовата зона на магазина
 * (Europe/Sofia), независимо от часовата зона на сървъра.
 */
public final class DocumentCodes {

    public static final ZoneId SHOP_ZONE = ZoneId.of("Europe/Sofia");

    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("yyyyMMdd").withZone(SHOP_ZONE);

    private DocumentCodes() {
    }

    /** Номерът на документа: {префикс}-{дата по часа на магазина}-{4 знака от UUID}. */
    public static String of(String prefix, UUID id, Instant at) {
        // The date is taken in shop time, so an instant late in the UTC evening can carry the next
        // day. The suffix comes from the first four hex characters of the id, giving 16^4 possible
        // values per prefix and day.
        return prefix + "-" + DAY.format(at) + "-" + id.toString().substring(0, 4).toUpperCase(Locale.ROOT);
    }
}
