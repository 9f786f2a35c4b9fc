package bg.market.inventory.config;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Прилага service-to-service Bearer токена към Feign заявките: към всички GET заявки за четене от
 * product-service и към заявките извън HTTP заявка (напр. фонови задачи), когато токенът е активен.
 */
@Component
public class FeignServiceTokenInterceptor implements RequestInterceptor {

    /** Името на Feign клиента на product-service. */
    static final String PRODUCT_SERVICE = "product-service";

    private final ServiceCallToken serviceToken;

    public FeignServiceTokenInterceptor(ServiceCallToken serviceToken) {
        this.serviceToken = serviceToken;
    }

    @Override
    public void apply(RequestTemplate template) {
        // Product-service reads always carry the token. Any other call carries it only when no
        // HTTP request is bound to the thread and the token is active, so such calls made while
        // serving a request get no Authorization header here.
        if (readsProducts(template)
                || (RequestContextHolder.getRequestAttributes() == null && ServiceCallToken.active())) {
            template.header(HttpHeaders.AUTHORIZATION, serviceToken.bearer());
        }
    }

    static boolean readsProducts(RequestTemplate template) {
        // The target name must equal the @FeignClient name exactly. A template with no target is
        // never treated as a product read.
        return "GET".equalsIgnoreCase(template.method())
                && template.feignTarget() != null
                && PRODUCT_SERVICE.equals(template.feignTarget().name());
    }
}
