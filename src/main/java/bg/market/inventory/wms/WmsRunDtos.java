package bg.market.inventory.wms;

import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Заявки и отговори за камиони, курсове, спирки и товарене.
 */
public final class WmsRunDtos {

    private WmsRunDtos() {}

    public record TruckRequest(
            @Size(max = 20) String plate,
            @Size(max = 80) String name,
            Boolean active) { }

    public record TruckResponse(UUID id, String plate, String name, boolean active) { }

    /**
     * {@code id} - ключ за идемпотентно създаване.
     * {@code driverUserId} - шофьорът на курса.
     */
    public record RunRequest(
            UUID id,
            LocalDate date,
            UUID truckId,
            UUID driverUserId,
            Boolean international) { }

    /**
     * Спирка: магазин и пореден номер.
     */
    public record StopRequest(UUID storeId, Integer sequence) { }

    /**
     * Товарен палет на спирка.
     * {@code loadWarning} - предупреждение при товаренето.
     */
    public record LoadedPallet(UUID palletId, int number, Instant loadedAt,
                               String loadedBy, String loadWarning) { }

    /**
     * Спирка с товарените на нея палети, товаренето, разтоварването
     * и потвърждението от магазина.
     */
    public record StopResponse(UUID id, UUID storeId, String storeCode, String storeName,
                               int sequence, BigDecimal temperatureAtLoad,
                               Instant loadedAt, List<LoadedPallet> pallets,
                               Instant unloadedAt, BigDecimal temperatureAtUnload,
                               Instant storeConfirmedAt, String storeConfirmedBy,
                               String unloadWarning) { }

    /**
     * Курсът със спирките му.
     * {@code ownNode} - дали курсът се води на този възел.
     * {@code completedAt} - кога курсът е завършен.
     */
    public record RunResponse(UUID id, LocalDate deliveryDate, UUID truckId, UUID driverUserId,
                              String status, String nodeId, boolean ownNode, boolean international,
                              Instant createdAt, Instant completedAt, List<StopResponse> stops) { }

    /**
     * Поетият курс и съобщение за поемането.
     */
    public record TakeOverResponse(RunResponse run, String message) { }

    /**
     * {@code temperatureAtLoad} - температура при товарене, по желание.
     */
    public record LoadRequest(UUID palletId, BigDecimal temperatureAtLoad) { }

    /**
     * Товарен палет и спирката, на която е товарен.
     * {@code laneReleased} - дали лентата е освободена.
     */
    public record LoadResponse(UUID id, UUID stopId, UUID palletId, Instant loadedAt,
                               String loadedBy, boolean laneReleased) { }

    /**
     * Проверка на един артикул в палета.
     * {@code difference} - разликата.
     */
    public record ArticleCheck(UUID articleId, BigDecimal target,
                               BigDecimal net, BigDecimal difference) { }

    /**
     * Проверка на палет.
     * {@code doubled} - дали палетът е товарен двойно.
     * {@code articles} - проверката по артикули.
     */
    public record LoadCheck(UUID palletId, boolean doubled,
                            String message, List<ArticleCheck> articles) { }
}
