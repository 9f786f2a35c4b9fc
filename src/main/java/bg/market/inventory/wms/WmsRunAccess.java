package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.security.UserRole;

import java.util.NoSuchElementException;

import org.springframework.stereotype.Component;

/**
 * Проверява дали шофьорът има достъп до курса.
 */
@Component
public class WmsRunAccess {

    /** Всеки, който не е шофьор, вижда всички курсове; шофьорът - само своите. */
    public boolean his(WmsRun run, AuthenticatedUser user) {
        return user == null
                || user.role() != UserRole.DRIVER
                || user.userId() != null && user.userId().equals(run.getDriverUserId());
    }

    /** Хвърля {@link NoSuchElementException}, ако курсът не е достъпен за потребителя. */
    public WmsRun checkOwn(WmsRun run, AuthenticatedUser user) {
        if (!his(run, user)) {
            throw new NoSuchElementException("Няма такъв курс: " + run.getId());
        }
        return run;
    }
}
