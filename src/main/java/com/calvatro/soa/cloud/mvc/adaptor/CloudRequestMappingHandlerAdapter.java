/*
 * RequestMappingHandlerAdapter restricted to CloudHandlerMethod handlers.
 */
package com.calvatro.soa.cloud.mvc.adaptor;

import com.calvatro.soa.cloud.mvc.handler.CloudHandlerMethod;

import org.springframework.core.Ordered;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * 只处理 CloudHandlerMethod, 排在 spring mvc 自带的 adapter 之前
 */
public class CloudRequestMappingHandlerAdapter extends RequestMappingHandlerAdapter {

    /**
     * Highest precedence makes DispatcherServlet ask this adapter first, so CloudHandlerMethod
     * instances are handled here before the default adapter sees them.
     */
    public CloudRequestMappingHandlerAdapter() {
        setOrder(Ordered.HIGHEST_PRECEDENCE);
    }

    @Override
    protected boolean supportsInternal(HandlerMethod handlerMethod) {
        // Any other HandlerMethod returns false and falls through to the next adapter.
        return handlerMethod instanceof CloudHandlerMethod;
    }
}
