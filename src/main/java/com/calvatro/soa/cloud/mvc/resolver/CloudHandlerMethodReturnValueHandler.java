/*
 * Writes any return value straight to the servlet response in the JsonCallSerializUtils result
 * format.
 */
package com.calvatro.soa.cloud.mvc.resolver;

import com.calvatro.soa.client.util.JsonCallSerializUtils;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 按 JsonCallSerializUtils 的格式写出结果
 */
public class CloudHandlerMethodReturnValueHandler implements HandlerMethodReturnValueHandler {

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        // Accepts every return type, including void, whose null value becomes an empty body.
        return true;
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType,
                                  ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws Exception {
        // Marking the request as handled stops Spring MVC from resolving a view after the body is
        // written.
        mavContainer.setRequestHandled(true);
        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
        // The content type is set before writing, because writing to the output stream can commit
        // the response headers.
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(JsonCallSerializUtils.encodeResult(returnValue));
    }
}
