/*
 * Resolves exported-method arguments from the request. For POST and PUT, the whole body is decoded
 * once into an array through JsonCallSerializUtils and cached as a request attribute, and each
 * parameter takes its slot by index. For any other method, or an unrecognised one, each parameter
 * is looked up by name among request parameters, then among URI template variables, and converted
 * to the parameter type with a data binder. Parameters annotated with @RequestParam are left to
 * other resolvers.
 */
package com.calvatro.soa.cloud.mvc.resolver;

import com.calvatro.soa.client.util.JsonCallSerializUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerMapping;

/**
 * POST/PUT: 参数取自请求体的 JSON 数组; GET/DELETE: 取自同名的请求参数或路径变量
 */
public class CloudHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    /**
     * Key for the cached argument array; the class-name prefix keeps it apart from other request
     * attributes.
     */
    private static final String ARGS_ATTRIBUTE = CloudHandlerMethodArgumentResolver.class.getName() + ".args";

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return !parameter.hasParameterAnnotation(RequestParam.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        HttpMethod method = HttpMethod.resolve(request.getMethod());
        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            // The body stream can be read only once, so later parameters of the same call reuse
            // the array that the first parameter decoded.
            Object[] args = (Object[]) request.getAttribute(ARGS_ATTRIBUTE);
            if (args == null) {
                byte[] body = StreamUtils.copyToByteArray(request.getInputStream());
                args = JsonCallSerializUtils.decodeParams(body, parameter.getMethod().getGenericParameterTypes());
                request.setAttribute(ARGS_ATTRIBUTE, args);
            }
            int index = parameter.getParameterIndex();
            // A body with fewer elements than parameters leaves the rest null; for example, ["a"]
            // for two parameters gives "a" and null.
            return index < args.length ? args[index] : null;
        }
        String name = parameter.getParameterName();
        Object value = request.getParameter(name);
        // A request parameter wins over a same-named path variable, such as {name} in hi/{name}.
        if (value == null) {
            Map<String, String> uriVariables = (Map<String, String>) webRequest.getAttribute(
                    HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
            value = uriVariables == null ? null : uriVariables.get(name);
        }
        // convertIfNecessary turns the string into the declared type; for example, "3" becomes int
        // 3 for an int parameter.
        return binderFactory.createBinder(webRequest, null, name)
                .convertIfNecessary(value, parameter.getParameterType(), parameter);
    }
}
