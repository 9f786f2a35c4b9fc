package bg.market.inventory.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Нулира ценовите полета ({@link CostVisibility#strip}) в JSON отговорите под
 * {@code /api/inventory}, когато текущият потребител не вижда цени. PDF, CSV и HTML не се пипат.
 */
@RestControllerAdvice
public class CostHidingAdvice implements ResponseBodyAdvice<Object> {

    private static final String INVENTORY = "/api/inventory/";
    private static final String STOCK_TAKES = "/api/inventory/stock-takes";

    private final ObjectMapper json;

    public CostHidingAdvice(ObjectMapper json) {
        // Amounts keep their scale (10.000, not 1E+1) when they pass through the tree.
        this.json = json.copy().configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);
    }

    @Override
    public boolean supports(MethodParameter returnType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        // byte[] (PDF, CSV) and String (HTML) bodies go through other converters.
        return MappingJackson2HttpMessageConverter.class.isAssignableFrom(converterType);
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType contentType,
                                  Class<? extends HttpMessageConverter<?>> converterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        if (body == null || !isJson(contentType) || CostVisibility.seesCost()) {
            return body;
        }
        // Context path stripped as in SecurityConfig; /api/replication/** is left alone.
        HttpServletRequest servlet = ((ServletServerHttpRequest) request).getServletRequest();
        String path = servlet.getRequestURI().substring(servlet.getContextPath().length());
        if (!path.startsWith(INVENTORY)) {
            return body;
        }
        JsonNode tree = json.valueToTree(body);
        CostVisibility.strip(tree,
                path.equals(STOCK_TAKES) || path.startsWith(STOCK_TAKES + "/"));
        return tree;
    }

    private static boolean isJson(MediaType type) {
        // application/json as well as suffixed types such as application/problem+json.
        return "json".equals(type.getSubtype()) || "json".equals(type.getSubtypeSuffix());
    }
}
